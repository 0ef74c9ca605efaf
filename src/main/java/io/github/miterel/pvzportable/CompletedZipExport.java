/*
 * Streams a ZIP built by a caller-supplied writer into a given output stream. Both streams are
 * closed even if the writer throws, and closing the ZipOutputStream finishes the archive.
 */
package io.github.miterel.pvzportable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/** 将写入器生成的 ZIP 内容写入已打开的输出流，完成后关闭该流。 */
final class CompletedZipExport {
    interface Writer { void write(ZipOutputStream zip) throws IOException; }

    private CompletedZipExport() {}

    static void write(OutputStream destination, Writer writer) throws IOException {
        if (destination == null) throw new IOException("无法打开导出文件，请重新选择保存位置。");
        try (OutputStream output = destination; ZipOutputStream zip = new ZipOutputStream(output)) {
            writer.write(zip);
        }
    }
}
