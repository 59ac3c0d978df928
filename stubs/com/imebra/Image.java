// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** One frame of pixel values, one or three values per pixel. */
public class Image {
    final String colorSpace;
    final int width;
    final int height;
    final int channels;
    /** Values in row order, channels interleaved. */
    final double[] values;
    /** Lowest value of the stored range and the range's size (2^Bits Stored, rescaled). */
    final double low;
    final double span;

    Image(String colorSpace, int width, int height, int channels, double[] values,
          double low, double span) {
        this.colorSpace = colorSpace;
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.values = values;
        this.low = low;
        this.span = span;
    }

    /** Returns the photometric interpretation, such as "MONOCHROME2" or "RGB". */
    public String getColorSpace() {
        return colorSpace;
    }

    /** Returns the width in pixels. */
    public long getWidth() {
        return width;
    }

    /** Returns the height in pixels. */
    public long getHeight() {
        return height;
    }
}
