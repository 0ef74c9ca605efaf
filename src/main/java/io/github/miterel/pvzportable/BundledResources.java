/*
 * Installs the bundled game-resource ZIP into a directory under appFiles/bundled-resources named
 * by its SHA-256 hash. prepare first hashes the whole stream from Source and stops on a mismatch.
 * It then opens the source again and extracts into a sibling ".staging" directory, limiting entry
 * count, sizes and paths. It writes a ".complete" marker, deletes any old destination and renames
 * the staging directory into place. ready requires both that marker and GameResources.isReady, and
 * prepare is synchronized so only one install runs at a time.
 */
package io.github.miterel.pvzportable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 安装包内资源的复制、校验、提交与自有目录清理。 */
final class BundledResources {
    /**
     * Total cap of 512 MiB across all extracted entries; each entry is separately capped at 128
     * MiB.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;

    /**
     * prepare calls open twice, once to hash and once to extract, so each call must return a new
     * stream that starts at the beginning.
     */
    interface Source { InputStream open() throws IOException; }
    /**
     * Receives the number of ZIP entries processed so far.
     */
    interface Progress { void update(int count); }

    static File directory(File appFiles, String hash) {
        // Exactly 64 lowercase hex characters, so the hash cannot add separators or ".." to the
        // path.
        if (!hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("资源校验值无效");
        return new File(new File(appFiles, "bundled-resources"), hash);
    }

    static boolean ready(File dir) {
        // The marker is written last, so a directory left by an interrupted install is not treated
        // as ready.
        return new File(dir, ".complete").isFile() && GameResources.isReady(dir);
    }

    static synchronized File prepare(File appFiles, String hash, Source source, Progress progress) throws IOException {
        File dest = directory(appFiles, hash);
        if (ready(dest)) return dest;
        File stage = new File(dest.getParentFile(), hash + ".staging");
        // mkdirs returns false when the directory already exists, so staging left from an earlier
        // failed run must be removed first.
        deleteOwnedTree(stage, dest.getParentFile());
        if (!stage.mkdirs()) throw new IOException("无法创建资源目录：" + stage);
        final MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = source.open()) {
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder actual = new StringBuilder();
        // Masking with 0xff gives 0 to 255, so each byte prints as exactly two digits; a byte of
        // -1 becomes "ff".
        for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!hash.equals(actual.toString())) throw new IOException("内置资源校验失败，请重新安装完整安装包");
        long total = 0; int count = 0; HashSet<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(source.open()))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++count > 20000) throw new IOException("资源文件数量超出限制");
                String name = entry.getName();
                // The name must come back from resourcePath unchanged, so names with a leading
                // folder fail here: "pack/main.pak" maps to "main.pak" and is rejected. Repeated
                // names are rejected too.
                if (!name.equals(GameResources.resourcePath(name)) || !names.add(name)) throw new IOException("内置资源路径无效或重复：" + name);
                File out = new File(stage, name);
                // The trailing separator also rejects a sibling path such as "<hash>.staging-x"
                // that shares the prefix.
                if (!out.getCanonicalPath().startsWith(stage.getCanonicalPath() + File.separator)) throw new IOException("资源路径越界：" + name);
                if (entry.isDirectory()) { zip.closeEntry(); continue; }
                File parent = out.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建目录：" + parent);
                long entrySize = 0;
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    int n;
                    while ((n = zip.read(buffer)) != -1) {
                        total += n; entrySize += n;
                        // The limit is checked before the chunk is written, so a chunk that goes
                        // over it never reaches disk.
                        if (total > MAX_BYTES || entrySize > 128L * 1024L * 1024L) throw new IOException("资源大小超出限制");
                        os.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
                // Reports only every 32nd entry. The call after the rename reports the final
                // count.
                if (count % 32 == 0) progress.update(count);
            }
        }
        if (!GameResources.isReady(stage)) throw new IOException("内置资源不完整，缺少主资源或中文文本");
        try (FileOutputStream marker = new FileOutputStream(new File(stage, ".complete"))) {
            marker.write(hash.getBytes(StandardCharsets.US_ASCII));
            // Syncs the marker to disk before the rename commits the directory.
            marker.getFD().sync();
        }
        // Clears an existing, incomplete destination so that renameTo has a free target.
        deleteOwnedTree(dest, dest.getParentFile());
        if (!stage.renameTo(dest)) throw new IOException("无法完成资源安装，请检查剩余空间后重试");
        progress.update(count);
        return dest;
    }

    /**
     * Deletes depth-first, children before their directory. Refuses any path that is not strictly
     * inside owner, so owner itself can never be deleted. A missing file returns without error.
     */
    private static void deleteOwnedTree(File file, File owner) throws IOException {
        if (!file.getCanonicalPath().startsWith(owner.getCanonicalPath() + File.separator)) throw new IOException("拒绝清理资源目录之外的文件");
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("无法读取资源临时目录：" + file);
            for (File child : children) deleteOwnedTree(child, owner);
        }
        if (!file.delete()) throw new IOException("无法清理资源临时文件：" + file);
    }
}
