// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** A window: center and width of the value range shown from black to white. */
public class VOIDescription {
    private final double center;
    private final double width;

    /** Creates a window with the given center and width. */
    public VOIDescription(double center, double width) {
        this.center = center;
        this.width = width;
    }

    /** Returns the window center. */
    public double getCenter() {
        return center;
    }

    /** Returns the window width. */
    public double getWidth() {
        return width;
    }
}
