// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** A block of bytes, such as a drawn bitmap. */
public class Memory {
    private final byte[] bytes;

    Memory(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Returns the number of bytes held. */
    public long size() {
        return bytes.length;
    }

    /** Copies the bytes into destination. */
    public void data(byte[] destination) {
        System.arraycopy(bytes, 0, destination, 0, bytes.length);
    }
}
