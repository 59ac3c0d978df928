// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** Maps the window center - width/2 .. center + width/2 linearly onto 0-255, clamping outside. */
public class VOILUT extends Transform {
    private final double center;
    private final double width;

    /** Creates the transform for the given window. */
    public VOILUT(VOIDescription voi) {
        center = voi.getCenter();
        width = voi.getWidth();
    }

    /**
     * Returns the window that spans the lowest to the highest value in the given area (clipped to
     * the image), with a width of at least 1; throws when the area holds no pixel.
     */
    public static VOIDescription getOptimalVOI(Image image, long topLeftX, long topLeftY,
                                               long width, long height) {
        long x0 = Math.max(0, topLeftX);
        long y0 = Math.max(0, topLeftY);
        long x1 = Math.min(image.width, topLeftX + width);
        long y1 = Math.min(image.height, topLeftY + height);
        if (x0 >= x1 || y0 >= y1) {
            throw new RuntimeException("The area holds no pixel");
        }
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (long y = y0; y < y1; y++) {
            for (long x = x0; x < x1; x++) {
                int first = (int) (y * image.width + x) * image.channels;
                for (int i = first; i < first + image.channels; i++) {
                    min = Math.min(min, image.values[i]);
                    max = Math.max(max, image.values[i]);
                }
            }
        }
        return new VOIDescription((min + max) / 2, Math.max(max - min, 1));
    }

    @Override
    double apply(double value) {
        double bottom = center - width / 2;
        if (value <= bottom) {
            return 0;
        }
        if (value >= center + width / 2) {
            return 255;
        }
        return (value - bottom) / width * 255;
    }
}
