/*
 * Gets the game's resources ready before handing off to the game. It shows a status, progress and
 * retry screen, then runs a background thread that unpacks the bundled archive into external
 * storage when no usable resource directory is found. The worker posts file counts to the UI,
 * writes a diagnostics file, and then marks the activity as prepared. Launch needs both the
 * prepared and resumed flags, so whichever of the worker or onResume finishes last starts the next
 * activity.
 */
package io.github.miterel.pvzportable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class ResourceBootstrapActivity extends Activity {
    private TextView status;
    private ProgressBar progress;
    private Button retry;
    /**
     * Set only on the UI thread after the worker succeeds, so it is read and written on one thread
     * alongside resumed.
     */
    private boolean prepared;
    private boolean resumed;

    // Prefers resources in the external files directory, then the extracted bundled archive.
    static File resolveResources(Context context) {
        File external = context.getExternalFilesDir(null);
        if (GameResources.isReady(external)) {
            return external;
        }
        // Returns null when there is no external storage or the build carries no archive hash,
        // which means there is nothing bundled to fall back on.
        if (external == null || BuildConfig.BUNDLED_RESOURCE_SHA256.isEmpty()) {
            return null;
        }
        File bundled = BundledResources.directory(external,
                BuildConfig.BUNDLED_RESOURCE_SHA256);
        return BundledResources.ready(bundled) ? bundled : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 24dp to pixels; for example, at density 2.0 the padding is 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        status.setTextSize(20);
        status.setGravity(Gravity.CENTER);
        progress = new ProgressBar(this);
        retry = new Button(this);
        retry.setText("重新准备资源");
        // Retry just calls prepare again, which hides this button until the next failure.
        retry.setOnClickListener(v -> prepare());
        root.addView(status);
        root.addView(progress);
        root.addView(retry);
        setContentView(root);
        prepare();
    }

    private void prepare() {
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        status.setText("正在准备内置中文资源，首次启动需要片刻…\n无需另外下载或导入，请稍候。");
        new Thread(() -> {
            try {
                // Missing storage is raised as a failure so the user sees a message and the retry
                // button, rather than being sent on with no resources.
                if (getExternalFilesDir(null) == null) {
                    throw new IOException("手机存储暂不可用，请稍后重试");
                }
                // Unpacks only when nothing usable exists and an archive hash is set. Otherwise it
                // goes straight to launch, which may pick the import screen.
                if (resolveResources(this) == null
                        && !BuildConfig.BUNDLED_RESOURCE_SHA256.isEmpty()) {
                    long started = SystemClock.elapsedRealtime();
                    BundledResources.prepare(getExternalFilesDir(null),
                            BuildConfig.BUNDLED_RESOURCE_SHA256,
                            () -> getAssets().open("game-resources.zip"),
                            count -> runOnUiThread(() -> {
                                if (!isDestroyed()) {
                                    status.setText("正在准备内置中文资源：已处理 " + count + " 个文件…");
                                }
                            }));
                    recordPreparation("bundled_resources_prepared_ms="
                            + (SystemClock.elapsedRealtime() - started), null);
                } else {
                    recordPreparation("resources_ready_no_extraction", null);
                }
                // Sets the flag on the UI thread so it never races with onResume and onPause.
                runOnUiThread(() -> {
                    prepared = true;
                    launchIfReady();
                });
            } catch (Exception e) {
                Log.e("PvZBootstrap", "资源准备失败", e);
                recordPreparation("resource_preparation_failed", e);
                runOnUiThread(() -> {
                    // The worker can outlive the activity, so a dead or finishing screen is not
                    // updated.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    status.setText("资源准备失败：" + e.getMessage()
                            + "\n请确认剩余空间充足。存档不会被删除。");
                    progress.setVisibility(View.GONE);
                    retry.setVisibility(View.VISIBLE);
                });
            }
        }, "pvzp-bundled-resources").start();
    }

    private void recordPreparation(String result, Exception failure) {
        Log.i("PvZBootstrap", result);
        File base = getExternalFilesDir(null);
        if (base == null) {
            return;
        }
        File diagnostics = new File(base, "diagnostics");
        try {
            // Any failure here is caught below and only logged, so diagnostics never block the
            // launch.
            if (!diagnostics.isDirectory() && !diagnostics.mkdirs()) {
                throw new IOException("无法创建诊断目录");
            }
            // The stream is opened without append, so the file keeps only the latest run.
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(diagnostics, "resource-bootstrap.txt")),
                    StandardCharsets.UTF_8))) {
                writer.println("version=" + BuildConfig.VERSION_NAME);
                writer.println("archive_sha256=" + BuildConfig.BUNDLED_RESOURCE_SHA256);
                writer.println("result=" + result);
                File resources = resolveResources(this);
                writer.println("resource_dir=" + resources);
                if (failure != null) {
                    failure.printStackTrace(writer);
                }
                // PrintWriter hides write errors, so checkError is the only way to detect one.
                if (writer.checkError()) {
                    throw new IOException("诊断写入失败");
                }
            }
        } catch (Exception e) {
            Log.w("PvZBootstrap", "无法保存资源准备诊断", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        launchIfReady();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private void launchIfReady() {
        // If the worker finishes while paused, the later onResume launches. If resumed first, the
        // worker's callback launches.
        if (!resumed || !prepared || isFinishing() || isDestroyed()) {
            return;
        }
        Log.i("PvZBootstrap", "launch_resource_dir=" + resolveResources(this));
        // Resolves again, so a run that produced no usable directory goes to the import screen.
        // Incoming extras are forwarded.
        Intent next = new Intent(this, resolveResources(this) == null
                ? ResourceImportActivity.class : PvZPortableActivity.class);
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        // Finishes so that Back does not return to this screen.
        finish();
    }
}
