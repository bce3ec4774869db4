/*
 * Starts the bit-stream test MIDlet on a freshly reset phone and waits for its result screen, by
 * which time the output file exists. It then chooses Test and waits until TestResults counts two
 * runs. It checks passes, failures, errors and the total that TestResults.start leaves uncleared,
 * then reads the file's final bytes and exits to the launcher.
 */
package com.norvovik.deflib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import phone.Phone;
import unnamed.TestResults;
import unnamed.ResultCanvas;

public class BitOutputStreamMIDletTest {

    @Test
    public void testCommandRunsBothCasesAndWritesTheFile() throws Exception {
        Phone.reset();
        Phone.start("com.norvovik.deflib.BitOutputStreamTest");
        Phone.screen(ResultCanvas.class);
        assertTrue(Phone.file("c:/other/bos.test").exists());
        Phone.command("Test");
        Phone.await("both cases", () -> TestResults.getRunCount() == 2);
        assertEquals(2, TestResults.getPasses());
        assertEquals(0, TestResults.getFailures());
        assertEquals(0, TestResults.getErrors());
        assertEquals(2, TestResults.getTotal());
        // each case's 8 bits are flushed when it ends
        assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xAA }, Files.readAllBytes(Phone.file("c:/other/bos.test").toPath()));
        Phone.command("Exit");
        Phone.await("exit", Phone::exited);
    }
}
