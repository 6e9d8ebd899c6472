/*
 * Checks MigToken.read against APK files whose path is put in the application's sourceDir, one
 * file per case. A token stored under ID among other id/value pairs must come back unchanged.
 * Short values, values with spaces or accents, 300 zero bytes, a missing file and a pair whose
 * length overruns its block must all give an empty string rather than an exception.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigTokenTest {

    static final int ID = 0x4D415850;
    static final String TOKEN = "Tk_0123456789abcdef-XYZ";

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private String read(File apk) {
        Application app = RuntimeEnvironment.getApplication();
        // MigToken.read locates the APK through sourceDir, so each case points it at a freshly
        // written file.
        app.getApplicationInfo().sourceDir = apk.getPath();
        return MigToken.read(app);
    }

    @Test
    public void achaOTokenEntreOutrosPares() throws Exception {
        assertEquals(TOKEN, read(Apk.with(dir.getRoot(), 0x7109871a, new byte[40], ID, TOKEN.getBytes())));
    }

    @Test
    public void semTokenOuInvalidoDaVazio() throws Exception {
        assertEquals("", read(Apk.with(dir.getRoot())));
        assertEquals("", read(Apk.with(dir.getRoot(), 0x7109871a, new byte[40])));
        assertEquals("", read(Apk.with(dir.getRoot(), ID, "curto".getBytes())));
        assertEquals("", read(Apk.with(dir.getRoot(), ID, "tem espaço e acento!!".getBytes())));
        assertEquals("", read(Apk.with(dir.getRoot(), ID, new byte[300])));
        assertEquals("", read(new File(dir.getRoot(), "nao-existe.apk")));
        // par cujo tamanho passa do fim do bloco
        File apk = Apk.with(dir.getRoot(), ID, TOKEN.getBytes());
        byte[] b = Files.readAllBytes(apk.toPath());
        // By the APK signing block layout, the 16-byte magic comes right after a little-endian
        // 8-byte block size. That size counts from the start of the pairs up to the end of the
        // magic.
        int magic = new String(b, "ISO-8859-1").indexOf("APK Sig Block 42");
        // Only the low byte of the size is read, so this holds while the block stays under 256
        // bytes. For example, with the magic at 1000 and a size of 60, the pairs start at 1016 -
        // 60 = 956.
        int pares = magic + 16 - (b[magic - 8] & 0xFF);
        // This is the low byte of the first pair's 8-byte length, now 200, which runs past the end
        // of the block.
        b[pares] = (byte) 200;
        Files.write(apk.toPath(), b);
        assertEquals("", read(apk));
    }
}
