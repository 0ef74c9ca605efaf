package io.github.miterel.pvzportable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = app.getExternalFilesDir(null);

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static void makeReady(File dir) throws IOException {
        write(new File(dir, "properties/resources.xml"), "<resources/>");
        write(new File(dir, "main.pak"), "pak");
    }

    /** Starts the launcher as the home screen does, waits until it settles and prints what it shows. */
    private ViewGroup launch(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(ResourceBootstrapActivity.class, intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> activity.isFinishing() || screen.getChildAt(2).isShown());
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            if (view.isShown() && view instanceof TextView) System.out.println("屏幕：" + ((TextView) view).getText());
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("下一屏：" + (next == null ? "无" : next.getComponent().getClassName()));
        return screen;
    }

    @Test
    public void launcherStartsGameWithExtrasWhenResourcesAreReady() throws Exception {
        makeReady(ext);
        ViewGroup screen = launch(new Intent(Intent.ACTION_MAIN).putExtra("level", 3));
        Intent next = shadowOf((Activity) screen.getContext()).getNextStartedActivity();
        assertEquals(PvZPortableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("level", 0));
        assertTrue(Files.readString(new File(ext, "diagnostics/resource-bootstrap.txt").toPath())
                .contains("result=resources_ready_no_extraction\nresource_dir=" + ext + "\n"));
    }

    @Test
    public void launcherWithoutResourcesShowsFailureAndRetries() throws Exception {
        ViewGroup screen = launch(new Intent(Intent.ACTION_MAIN));
        View progress = screen.getChildAt(1), retry = screen.getChildAt(2);
        assertTrue(((TextView) screen.getChildAt(0)).getText().toString().startsWith("资源准备失败："));
        assertFalse(progress.isShown());
        File diagnostics = new File(ext, "diagnostics/resource-bootstrap.txt");
        assertTrue(Files.readString(diagnostics.toPath()).contains("result=resource_preparation_failed\nresource_dir=null\njava.io."));
        diagnostics.delete();
        retry.performClick();
        assertTrue(progress.isShown() && !retry.isShown());
        await(() -> retry.isShown() && diagnostics.isFile());
        assertNull(shadowOf((Activity) screen.getContext()).getNextStartedActivity());
    }

    @Test
    public void gameScreenHandsEngineResourceAndSaveFolders() throws Exception {
        makeReady(ext);
        Activity game = Robolectric.buildActivity(PvZPortableActivity.class).setup().get();
        TextView shown = (TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("SDL_main -resdir " + ext + " -savedir " + ext + "/userdata", shown.getText().toString());
    }

    private Activity dataScreen() {
        return Robolectric.buildActivity(ResourceImportActivity.class).setup().get();
    }

    /** Clicks a button, answers the picker it opens with uri, waits for the job and returns its message. */
    private String pick(Activity activity, int button, Uri uri) throws InterruptedException {
        activity.findViewById(button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        View progress = activity.findViewById(R.id.progress_bar);
        assertTrue(progress.isShown() && !activity.findViewById(button).isEnabled());
        await(() -> !progress.isShown());
        return ShadowToast.getTextOfLatestToast();
    }

    private Uri zipFile(String... names) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), RulesTest.zip(names));
        return Uri.fromFile(file);
    }

    @Test
    public void dataScreenImportsResourcesFromFolderThenStartsGame() throws Exception {
        Activity activity = dataScreen();
        TextView status = activity.findViewById(R.id.status_text);
        View launch = activity.findViewById(R.id.btn_launch_game);
        assertEquals(app.getString(R.string.status_missing), status.getText().toString());
        assertFalse(launch.isEnabled());
        File picked = tmp.newFolder();
        makeReady(new File(picked, "pvz"));
        assertEquals(app.getString(R.string.import_success), pick(activity, R.id.btn_pick_dir, TreeProvider.tree(picked)));
        assertEquals("pak", Files.readString(new File(ext, "main.pak").toPath()));
        assertEquals(app.getString(R.string.status_ready), status.getText().toString());
        launch.performClick();
        assertEquals(PvZPortableActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataScreenImportsResourcesFromZipAndRefusesOneWithout() throws Exception {
        Activity activity = dataScreen();
        assertEquals(app.getString(R.string.import_failed, "所选内容中没有完整的游戏资源"), pick(activity, R.id.btn_pick_zip, zipFile("a.txt")));
        assertEquals(app.getString(R.string.import_success),
                pick(activity, R.id.btn_pick_zip, zipFile("pvz/properties/resources.xml", "pvz/main.pak")));
        assertTrue(GameResources.isReady(ext));
    }

    @Test
    public void dataScreenExportsSaveAndImportsItBackFromZipAndFolder() throws Exception {
        Activity activity = dataScreen();
        activity.findViewById(R.id.btn_export_save).performClick();
        assertEquals(app.getString(R.string.no_save_data), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        File save = new File(ext, "userdata/slot/game1.dat"), exported = tmp.newFile(), folder = tmp.newFolder();
        write(save, "save");
        assertEquals(app.getString(R.string.export_success), pick(activity, R.id.btn_export_save, Uri.fromFile(exported)));
        save.delete();
        assertEquals(app.getString(R.string.import_success), pick(activity, R.id.btn_import_save_zip, Uri.fromFile(exported)));
        assertEquals("save", Files.readString(save.toPath()));
        write(new File(folder, "user1.dat"), "user");
        assertEquals(app.getString(R.string.import_success), pick(activity, R.id.btn_import_save_dir, TreeProvider.tree(folder)));
        assertEquals("user", Files.readString(new File(ext, "userdata/user1.dat").toPath()));
    }

    @Test
    public void dataScreenExportsDiagnostics() throws Exception {
        write(new File(ext, "diagnostics/resource-bootstrap.txt"), "result=x");
        File exported = tmp.newFile();
        assertEquals(app.getString(R.string.diagnostics_export_success),
                pick(dataScreen(), R.id.btn_export_diagnostics, Uri.fromFile(exported)));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(exported))) {
            assertEquals("resource-bootstrap.txt", zip.getNextEntry().getName());
            assertEquals("result=x", new String(zip.readAllBytes()));
        }
    }

    @Test
    public void launcherShortcutOpensDataScreen() throws Exception {
        ComponentName launcher = new ComponentName(app, ResourceBootstrapActivity.class);
        assertEquals(R.xml.shortcuts, app.getPackageManager().getActivityInfo(launcher, PackageManager.GET_META_DATA)
                .metaData.getInt("android.app.shortcuts"));
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(xml.getName())) xml.next();
        String android = "http://schemas.android.com/apk/res/android";
        assertEquals(app.getPackageName(), xml.getAttributeValue(android, "targetPackage"));
        assertEquals(ResourceImportActivity.class.getName(), xml.getAttributeValue(android, "targetClass"));
    }
}
