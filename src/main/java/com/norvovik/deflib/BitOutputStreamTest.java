package com.norvovik.deflib;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import alberix.framework.cldc10.TestCase;

import unnamed.BitOutputStream;
import unnamed.AssertionFailedException;

public class BitOutputStreamTest extends TestCase {

    public BitOutputStream bitOutput;

    /**
     * Opens a file connection for the output stream.
     */
    public BitOutputStreamTest() {
        // The count 2 sets how many ids test(int) receives, so it must match the cases dispatched
        // below, ids 0 and 1.
        super(2, "BitOutputStreamTest");

        try {
            String url = "file:///c:/other/bos.test";
            FileConnection connection = (FileConnection) Connector.open(url);
            // A file left by an earlier run is removed first, because create() fails on a file
            // that already exists.
            if (connection.exists())
                connection.delete();
            connection.create();

            this.bitOutput = new BitOutputStream(connection.openOutputStream());
            // The open stream keeps the file open; the connection itself is no longer needed.
            connection.close();
        } catch (IOException e) {
            // If opening fails, bitOutput stays null and each case then throws when it runs.
            e.printStackTrace();
        }
    }

    /**
     * Writes out the bits a case left pending, so that each case's byte reaches the file. The
     * stream stays open for the next run of the cases.
     */
    @Override /* TestCase */
    public void tearDown() {
        try {
            if (this.bitOutput != null)
                this.bitOutput.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override /* TestCase */
    public void test(int id) throws Throwable {
        // Any other id falls through and runs nothing.
        switch (id) {
            case 0: testWriteCode(); break;
            case 1: testWriteReversedCode(); break;
        }
    }

    /**
     * Test writing the bit pattern 0xAA as an 8-bit code.
     */
    public void testWriteCode() throws AssertionFailedException, Exception {
        this.bitOutput.writeBits(0xAA, 8);
    }

    /**
     * Test writing the bit pattern 0x55 as an 8-bit reversed code.
     */
    public void testWriteReversedCode() throws AssertionFailedException, Exception {
        this.bitOutput.writeBitsReversed(0x55, 8);
    }
}
