// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

/** Draws images into RGBA bytes through a transforms chain. */
public class DrawBitmap {
    private final TransformsChain chain;

    /** Creates a drawer that applies chain to every pixel value. */
    public DrawBitmap(TransformsChain chain) {
        this.chain = chain;
    }

    /**
     * Returns 4 bytes per pixel (R, G, B, alpha 255), each row padded with zeros to a multiple of
     * rowAlignBytes. With an empty chain, values map from the image's stored range to 0-255.
     * MONOCHROME1 images draw low values bright.
     */
    public Memory getBitmap(Image image, drawBitmapType_t type, long rowAlignBytes) {
        // type is ignored and every bitmap comes out as RGBA, while Imebra can also draw RGB, BGR
        // and BGRA.
        long rowBytes = image.width * 4L;
        if (rowAlignBytes > 1) {
            rowBytes = (rowBytes + rowAlignBytes - 1) / rowAlignBytes * rowAlignBytes;
        }
        byte[] out = new byte[(int) (rowBytes * image.height)];
        boolean inverted = "MONOCHROME1".equals(image.colorSpace);
        int channels = image.channels;
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int in = (y * image.width + x) * channels;
                int at = (int) (y * rowBytes) + x * 4;
                int red = level(image, image.values[in]);
                out[at] = (byte) (inverted ? 255 - red : red);
                // Three-channel values go straight to red, green and blue whatever the color
                // space, so YBR images are not converted to RGB as Imebra's drawing does.
                out[at + 1] = channels == 1 ? out[at] : (byte) level(image, image.values[in + 1]);
                out[at + 2] = channels == 1 ? out[at] : (byte) level(image, image.values[in + 2]);
                out[at + 3] = (byte) 255;
            }
        }
        return new Memory(out);
    }

    private int level(Image image, double value) {
        double mapped = chain.isEmpty()
                ? Math.floor((value - image.low) * 256 / image.span)
                : Math.round(chain.apply(value));
        return (int) Math.max(0, Math.min(255, mapped));
    }
}
