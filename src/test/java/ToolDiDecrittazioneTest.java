/*
 * Tests that uploading a protected update file returns the same lines as its plain sample, and
 * that signature checking refuses tampered input. A protected file is three length-prefixed
 * chunks, read in order with loadChunk and written with writeData: signature, public key, then
 * encrypted data.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolDiDecrittazioneTest {

    @TempDir
    Path tmp;

    @Test
    void uploadGivesBackTheLinesOfThePlainFile() throws Exception {
        assertEquals(Files.readAllLines(Path.of("samples/update.upg")),
                ToolDiDecrittazione.upload(new File("samples/update_protected.upg")).lines().collect(Collectors.toList()));
    }

    @Test
    void alteredOrTruncatedFileIsRefused() throws Exception {
        byte[] data = Files.readAllBytes(Path.of("samples/update_protected.upg"));
        byte[] altered = data.clone();
        // Flipping a single bit near the end alters the encrypted data, so the signature no longer
        // matches.
        altered[data.length - 5] ^= 1;
        File f = Files.write(tmp.resolve("altered.upg"), altered).toFile();
        Exception e = assertThrows(ToolDiDecrittazione.SecurityException.class, () -> ToolDiDecrittazione.upload(f));
        assertTrue(e.getMessage().contains("invalid signature"), e.getMessage());

        // Dropping the last 5 bytes leaves the final chunk short, so reading fails, and the test
        // expects the IOException as the cause.
        File cut = Files.write(tmp.resolve("cut.upg"), Arrays.copyOf(data, data.length - 5)).toFile();
        e = assertThrows(ToolDiDecrittazione.SecurityException.class, () -> ToolDiDecrittazione.upload(cut));
        assertTrue(e.getCause() instanceof IOException, e.toString());

        ByteArrayInputStream is = new ByteArrayInputStream(data);
        ToolDiDecrittazione.loadChunk(is, "signature");
        ToolDiDecrittazione.loadChunk(is, "public key");
        byte[] encdata = ToolDiDecrittazione.loadChunk(is, "encrypted data");
        // Re-signs the unchanged encrypted data with a fresh DSA key and bundles that key. The
        // test expects refusal, so a signature that only matches the key inside the file is not
        // accepted.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(1024);
        KeyPair other = kpg.generateKeyPair();
        Signature sig = Signature.getInstance("SHA1withDSA");
        sig.initSign(other.getPrivate());
        sig.update(encdata);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ToolDiDecrittazione.writeData(os, sig.sign());
        ToolDiDecrittazione.writeData(os, other.getPublic().getEncoded());
        ToolDiDecrittazione.writeData(os, encdata);
        File resigned = Files.write(tmp.resolve("resigned.upg"), os.toByteArray()).toFile();
        e = assertThrows(ToolDiDecrittazione.SecurityException.class, () -> ToolDiDecrittazione.upload(resigned));
        assertTrue(e.getMessage().contains("invalid signature"), e.getMessage());
    }
}
