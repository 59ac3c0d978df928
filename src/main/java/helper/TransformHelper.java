/*
 * Chooses a window for a monochrome image and wraps it in a VOI LUT transform chain, then renders
 * the chain's output through imebra into an Android bitmap. buildChain records the window it chose
 * in MyApplication as the starting values for later buildWindowedChain calls. Non-monochrome
 * colour spaces get an empty chain, so the image is drawn without windowing.
 */
package helper;

import android.graphics.Bitmap;

import com.imebra.DataSet;
import com.imebra.DrawBitmap;
import com.imebra.Image;
import com.imebra.Memory;
import com.imebra.TagId;
import com.imebra.TransformsChain;
import com.imebra.VOIDescription;
import com.imebra.VOILUT;
import com.imebra.drawBitmapType_t;
import com.melvibex.tool.dicomviewer.Util.MyApplication;

import checker.SupportChecker;

/**
 * Builds the transforms that turn an image into display values and draws them into bitmaps.
 * Only monochrome images get a window.
 */
public class TransformHelper {
    /**
     * Uses the file's first Window Center/Width, else a window computed from the pixels, and
     * leaves it in MyApplication.windowCenter and windowWidth.
     */
    public static TransformsChain buildChain(String colorSpace, DataSet dataSet, Image image,
                                             long width, long height) {
        if (!SupportChecker.isSupported(colorSpace)) return new TransformsChain();

        VOIDescription voi;
        // Any exception while reading or parsing either value switches to a window computed from
        // the pixels.
        try {
            voi = new VOIDescription(
                    Double.parseDouble(dataSet.getString(new TagId(0x28, 0x1050), 0)),
                    Double.parseDouble(dataSet.getString(new TagId(0x28, 0x1051), 0)));
        } catch (Exception ex) {
            // The region from 0,0 to width,height covers the whole frame.
            voi = VOILUT.getOptimalVOI(image, 0, 0, width, height);
        }

        MyApplication.windowCenter = voi.getCenter();
        MyApplication.windowWidth = voi.getWidth();
        // Width is passed before center here, the reverse of VOIDescription's order.
        return buildWindowedChain(colorSpace, dataSet, image, width, height,
                voi.getWidth(), voi.getCenter());
    }

    /** Uses the given window. */
    public static TransformsChain buildWindowedChain(String colorSpace, DataSet dataSet, Image image,
                                                     long width, long height,
                                                     double windowWidth, double windowCenter) {
        TransformsChain chain = new TransformsChain();
        if (SupportChecker.isSupported(colorSpace)) {
            chain.addTransform(new VOILUT(new VOIDescription(windowCenter, windowWidth)));
        }
        return chain;
    }

    public static Bitmap renderBitmap(TransformsChain chain, Image image) {
        return render(chain, image, 0);
    }

    /** Draws the image with each colour inverted. */
    public static Bitmap renderInvertedBitmap(TransformsChain chain, Image image) {
        return render(chain, image, 0xFFFFFF);
    }

    private static Bitmap render(TransformsChain chain, Image image, int invertMask) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        // The loop below reads pixel i at byte 4*i in R, G, B, A order and ignores the alpha byte.
        Memory memory = new DrawBitmap(chain).getBitmap(image, drawBitmapType_t.drawBitmapRGBA, 4);
        byte[] rgba = new byte[(int) memory.size()];
        memory.data(rgba);

        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int r = rgba[4 * i] & 0xFF;
            int g = rgba[4 * i + 1] & 0xFF;
            int b = rgba[4 * i + 2] & 0xFF;
            // Alpha is forced opaque, then the mask flips only the colour bits. With mask 0xFFFFFF
            // a red of 0x10 becomes 0xEF while alpha stays 0xFF.
            argb[i] = (0xFF000000 | (r << 16) | (g << 8) | b) ^ invertMask;
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
