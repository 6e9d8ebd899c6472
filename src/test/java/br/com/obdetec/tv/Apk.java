/*
 * Test helper that writes a temporary zip with one small entry and, when pairs are given, inserts
 * an APK Signing Block between the entries and the central directory. It reads the central
 * directory offset from the 22-byte end-of-central-directory record, splices the block in, and
 * moves that offset by the block size so zip readers still find the directory.
 */
package br.com.obdetec.tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Monta um APK mínimo (zip) com um APK Signing Block dos pares dados (id, valor). */
final class Apk {

    /**
     * pares alternates Integer ids and byte[] values; with no pairs the zip is written unchanged.
     */
    static File with(File dir, Object... pares) throws Exception {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (ZipOutputStream zo = new ZipOutputStream(z)) {
            zo.putNextEntry(new ZipEntry("classes.dex"));
            zo.write(new byte[] { 1, 2, 3 });
        }
        byte[] zip = z.toByteArray();
        // The zip has no comment, so its last 22 bytes are the end record; offset 16 there holds
        // the central directory start.
        ByteBuffer eocd = ByteBuffer.wrap(zip, zip.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
        int cd = eocd.getInt(16);
        byte[] block = new byte[0];
        if (pares.length > 0) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            for (int i = 0; i < pares.length; i += 2) {
                byte[] v = (byte[]) pares[i + 1];
                // Each pair is a uint64 length covering the 4-byte id plus the value, then the id,
                // then the value; a 10-byte value gives length 14.
                p.write(le(8, 4 + v.length));
                p.write(le(4, (Integer) pares[i]));
                p.write(v);
            }
            // Size counts everything after the leading size field: the pairs, the trailing 8-byte
            // size and the 16-byte magic, hence +24.
            long size = p.size() + 24;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(le(8, size));
            b.write(p.toByteArray());
            b.write(le(8, size));
            b.write("APK Sig Block 42".getBytes("US-ASCII"));
            block = b.toByteArray();
        }
        eocd.putInt(16, cd + block.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(zip, 0, cd);
        out.write(block);
        out.write(zip, cd, zip.length - cd);
        File f = File.createTempFile("app", ".apk", dir);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    /**
     * Writes v as n little-endian bytes, dropping higher bytes; le(4, 0x01020304) gives 04 03 02
     * 01.
     */
    private static byte[] le(int n, long v) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * i));
        return b;
    }
}
