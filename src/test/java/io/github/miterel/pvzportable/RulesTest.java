package io.github.miterel.pvzportable;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An archive whose entries hold their own names. */
    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    public void bundledArchiveIsExtractedOnceThenReused() throws Exception {
        byte[] archive = zip("properties/resources.xml", "main.pak");
        String hash = sha256(archive);
        List<Integer> progress = new ArrayList<>();
        File dir = BundledResources.prepare(tmp.getRoot(), hash, () -> new ByteArrayInputStream(archive), progress::add);
        assertEquals(List.of(2), progress);
        assertTrue(BundledResources.ready(dir));
        assertEquals(dir, BundledResources.prepare(tmp.getRoot(), hash, () -> {
            throw new IOException("read again");
        }, progress::add));
    }

    @Test
    public void bundledArchiveRefusals() throws Exception {
        refused(zip("properties/resources.xml", "main.pak"), sha256(new byte[0]));
        refused(zip("properties/resources.xml", "main.pak", "images/../main.pak"), null);
        byte[] twice = zip("properties/resources.xml", "main.pak", "main.paX");
        refused(new String(twice, ISO_8859_1).replace("main.paX", "main.pak").getBytes(ISO_8859_1), null);
        refused(zip("main.pak", "images/a.png"), null);
    }

    private void refused(byte[] archive, String hash) throws Exception {
        String name = hash == null ? sha256(archive) : hash;
        assertThrows(IOException.class, () -> BundledResources.prepare(tmp.getRoot(), name,
                () -> new ByteArrayInputStream(archive), count -> {}));
        assertFalse(BundledResources.ready(BundledResources.directory(tmp.getRoot(), name)));
    }

    @Test
    public void resourcePathDropsOneFolderAndRefusesUnsafeNames() {
        assertEquals("main.pak", GameResources.resourcePath("pvz\\main.pak"));
        for (String bad : new String[] {"a/pvz/main.pak", "images/../main.pak", "./main.pak", "/main.pak", "C:main.pak", "Images/a.png"}) {
            assertNull(bad, GameResources.resourcePath(bad));
        }
    }

    @Test
    public void isReadyNeedsManifestAndMainPakOrTextWithFolders() throws IOException {
        File dir = tmp.getRoot();
        assertFalse(GameResources.isReady(null));
        tmp.newFolder("properties");
        tmp.newFile("properties/LawnStrings.txt");
        tmp.newFolder("images");
        tmp.newFolder("reanim");
        tmp.newFolder("sounds");
        assertFalse(GameResources.isReady(dir));
        tmp.newFile("properties/resources.xml");
        assertTrue(GameResources.isReady(dir));
        new File(dir, "sounds").delete();
        assertFalse(GameResources.isReady(dir));
        tmp.newFile("main.pak");
        assertTrue(GameResources.isReady(dir));
    }

    @Test
    public void completedZipExportRefusesNullAndAlwaysCloses() {
        assertThrows(IOException.class, () -> CompletedZipExport.write(null, zip -> {}));
        boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertThrows(IOException.class, () -> CompletedZipExport.write(out, zip -> {
            throw new IOException("writer failed");
        }));
        assertTrue(closed[0]);
    }
}
