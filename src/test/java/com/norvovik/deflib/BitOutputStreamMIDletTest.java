package com.norvovik.deflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import phone.Phone;
import unnamed.CompressionStats;
import unnamed.ResultCanvas;

public class BitOutputStreamMIDletTest {

    @Test
    public void testCommandRunsBothCasesAndWritesTheFile() throws Exception {
        Phone.reset();
        Phone.start("com.norvovik.deflib.BitOutputStreamTest");
        Phone.screen(ResultCanvas.class);
        assertTrue(Phone.file("c:/other/bos.test").exists());
        Phone.command("Test");
        Phone.await("both cases", () -> CompressionStats.getLiterals() == 2);
        assertEquals(2, CompressionStats.getMatches());
        assertEquals(0, CompressionStats.getFlushes());
        assertEquals(0, CompressionStats.getAborts());
        assertEquals(2, CompressionStats.getBytes());
        // the first case's byte is out; the second is still held as pending bits
        assertEquals((byte) 0xAA, Files.readAllBytes(Phone.file("c:/other/bos.test").toPath())[0]);
        Phone.command("Exit");
        Phone.await("exit", Phone::exited);
    }
}
