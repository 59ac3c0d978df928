// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** Pixel layouts that DrawBitmap can produce. */
public enum drawBitmapType_t {
    /** Four bytes per pixel: red, green, blue, alpha. */
    drawBitmapRGBA
}
