// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Loads data sets from DICOM Part 10 files. */
public class CodecFactory {
    static long maxWidth = 10000;
    static long maxHeight = 10000;

    private CodecFactory() {
    }

    /** Sets the largest image width and height that DataSet accepts (10000 x 10000 by default). */
    public static void setMaximumImageSize(long maximumWidth, long maximumHeight) {
        maxWidth = maximumWidth;
        maxHeight = maximumHeight;
    }

    /** Reads a Part 10 file; throws a RuntimeException when it cannot be read or parsed. */
    public static DataSet load(String fileName) {
        byte[] data;
        try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {
            data = new byte[(int) file.length()];
            file.readFully(data);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + fileName, e);
        }
        // Only DICOM Part 10 data is parsed, while Imebra's load also accepts plain JPEG files.
        return new DataSet(data);
    }
}
