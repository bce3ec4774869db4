/*
 * Covers two edge cases of the tar code. TarReader, with its flag set either way, must turn a
 * stream that fails after the first header into a DeflateException carrying the original message.
 * TarWriter must split a path longer than the header's 100-byte name field at a separator, placing
 * the folder in the prefix field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class TarTest {

    @Test(timeout = 20000)
    public void aReadErrorEndsBothReadsWithAnError() throws IOException {
        byte[] tar;
        try (InputStream in = TarTest.class.getResourceAsStream("/theme.tar")) {
            tar = in.readAllBytes();
        }
        for (boolean shock : new boolean[] { false, true }) {
            // the first header, then a removed memory card
            InputStream failing = new SequenceInputStream(new ByteArrayInputStream(tar, 0, 512), new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("card removed");
                }
            });
            try {
                // Only the constructor is called; it must end with DeflateException.
                new TarReader(new DataInputStream(failing), shock);
                fail(shock ? "shock reading" : "reading");
            } catch (DeflateException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("card removed"));
            }
        }
    }

    @Test
    public void aLongNameIsCutAfterASeparator() throws IOException {
        // The folder is 48 chars and the name 94, so the 142-char path cannot fit in the 100-byte
        // name field but splits after the last slash.
        String folder = "themes/" + "a".repeat(40) + "/", name = "b".repeat(90) + ".xml";
        Vector<TarEntry> entries = new Vector<>();
        entries.addElement(new TarEntry(folder + name, 1, new Date(), "user", new byte[1]));
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        new TarWriter(new DataOutputStream(tar), entries).writeArchive();
        String header = new String(tar.toByteArray(), 0, 512, StandardCharsets.ISO_8859_1);
        assertEquals(name, header.substring(0, 100).trim());
        // Header bytes 345 to 499 are the ustar prefix field; trim also drops the NUL padding,
        // since NUL is below space.
        assertEquals(folder, header.substring(345, 500).trim());
    }
}
