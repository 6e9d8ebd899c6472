package br.com.obdetec.tv;

import android.content.Context;

import java.io.RandomAccessFile;

/**
 * Lê o token de migração gravado no APK Signing Block do próprio APK,
 * num par id/value com id 0x4D415850.
 *
 * Formato do bloco:
 *   [uint64 le block_len] [pares: uint64 le len + uint32 le id + valor] [uint64 le block_len] ["APK Sig Block 42"]
 *
 * Passos:
 * (1) lê a EOCD do ZIP pra achar o offset do Central Directory
 * (2) o Signing Block termina logo antes (offset-24): lê block_len+magic
 * (3) percorre os pares id/value procurando o id do token
 *
 * Sem token ou token inválido = "".
 */
final class MigToken {

    private MigToken() {}

    private static final byte[] MAGIC = "APK Sig Block 42".getBytes();
    private static final int ID_MAXP = 0x4D415850;

    static String read(Context c) {
        RandomAccessFile raf = null;
        try {
            String src = c.getApplicationInfo().sourceDir;
            raf = new RandomAccessFile(src, "r");
            long len = raf.length();

            // (1) EOCD: "PK\x05\x06" no fim, comentário até 64KB
            int tail = (int) Math.min(len, 65535 + 22);
            byte[] b = new byte[tail];
            raf.seek(len - tail);
            raf.readFully(b);
            int eocd = -1;
            // Searches backwards so the last signature in the file wins.
            for (int i = b.length - 22; i >= 0; i--) {
                if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 5 && b[i + 3] == 6) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) return "";
            // The Central Directory offset sits 16 bytes into the EOCD.
            long cdOffset = u32(b, eocd + 16);
            if (cdOffset < 32) return "";

            // (2) bloco: termina em cdOffset-24, 8B + "APK Sig Block 42"
            byte[] foot = new byte[24];
            raf.seek(cdOffset - 24);
            raf.readFully(foot);
            for (int i = 0; i < 16; i++) {
                if (foot[8 + i] != MAGIC[i]) return "";
            }
            // blockSize excludes its own leading 8 bytes. Example: cdOffset 1000 and blockSize 200
            // put the pairs between 800 and 976.
            long blockSize = u64(foot, 0);
            // Sizes above 16 MiB or past the file start are rejected.
            if (blockSize < 32 || blockSize > (1 << 24) || blockSize + 8 > cdOffset) return "";

            // (3) percorre id/value: [uint64 valorLen][uint32 idLE][valor…]
            long at = cdOffset - blockSize;       // primeiro par
            long bodyEnd = cdOffset - 24;         // fim dos pares (antes do trailer)
            byte[] hdr = new byte[12];
            while (at + 12 <= bodyEnd) {
                raf.seek(at);
                raf.readFully(hdr);
                long vl = u64(hdr, 0);
                int id = (int) u32(hdr, 8);       // id 32-bit LE em [8..11]
                // vl counts the 4-byte id plus the value, so the next pair starts 8 + vl bytes
                // later.
                if (vl < 4 || at + 8 + vl > bodyEnd) return "";
                if (id == ID_MAXP) {
                    long v = vl - 4;              // tamanho do valor sem o id
                    if (v > 256) return "";
                    byte[] val = new byte[(int) v];
                    // Reads right after the 12-byte header, where the value begins.
                    raf.readFully(val);
                    // Só aceita o formato esperado do token
                    String tok = new String(val, "US-ASCII");
                    // Anything outside 16 to 128 characters of [A-Za-z0-9_-] yields "".
                    if (!tok.matches("^[A-Za-z0-9_-]{16,128}$")) return "";
                    return tok;
                }
                at += 8 + vl;
            }
            return "";
        } catch (Throwable t) {
            return "";
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
        }
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8)
            | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }

    private static long u64(byte[] b, int o) {
        return u32(b, o) | (u32(b, o + 4) << 32);
    }
}
