// Stand-in for Imebra written for this project: it loads uncompressed DICOM Part 10 files in pure
// Java and has no codecs.
package com.imebra;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The top-level elements of a loaded file, with their values and images. */
public class DataSet {
    private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;
    private static final int PIXEL_DATA = 0x7FE00010;
    private static final long UNDEFINED = 0xFFFFFFFFL;
    private static final String LONG_LENGTH_VRS = " OB OD OF OL OV OW SQ SV UC UN UR UT UV ";
    private static final String NOT_TEXT_VRS = " AT OB OD OF OL OV OW SQ SV UN UV ";
    private static final String SINGLE_VALUE_VRS = " LT ST UR UT ";

    /** A value's place in the file; encapsulated pixel data keeps no bytes. */
    private static final class Element {
        final String vr;
        final int offset;
        final int length;
        final boolean encapsulated;

        Element(String vr, int offset, int length, boolean encapsulated) {
            this.vr = vr;
            this.offset = offset;
            this.length = length;
            this.encapsulated = encapsulated;
        }
    }

    private final byte[] data;
    private final Map<Integer, Element> elements = new HashMap<>();
    private final String transferSyntax;
    private final boolean implicit;
    private Charset charset = StandardCharsets.ISO_8859_1;

    DataSet(byte[] data) {
        this.data = data;
        if (data.length < 132 || data[128] != 'D' || data[129] != 'I' || data[130] != 'C'
                || data[131] != 'M') {
            throw new RuntimeException("Not a DICOM Part 10 file");
        }
        int pos = read(132, false, true, true);
        if (!elements.containsKey(0x00020010)) {
            throw new RuntimeException("The file meta information has no transfer syntax");
        }
        transferSyntax = string(0x00020010, 0);
        implicit = transferSyntax.equals(IMPLICIT_LE);
        read(pos, implicit, false, true);
        // Only ISO_IR 192 switches text decoding to UTF-8, and every other Specific Character Set
        // stays ISO-8859-1, whereas Imebra also converts the other DICOM character sets.
        if (elements.containsKey(0x00080005) && string(0x00080005, 0).contains("ISO_IR 192")) {
            charset = StandardCharsets.UTF_8;
        }
    }

    /**
     * Returns value number index of the tag as text: text values split at backslashes and trimmed,
     * binary numbers in decimal. Throws a RuntimeException when the tag or the value is absent.
     */
    public String getString(TagId tagId, long index) {
        return string(tagId.key(), index);
    }

    /** Returns the stored values of frame number frame; throws when it cannot be decoded. */
    public Image getImage(long frame) {
        return image(frame, false);
    }

    /** Returns frame number frame with Rescale Slope and Intercept applied to monochrome values. */
    public Image getImageApplyModalityTransform(long frame) {
        return image(frame, true);
    }

    /**
     * Reads elements from pos until the end of the data, an item delimiter (returning the position
     * after it) or, for the meta group, the first element of another group. Stores them when asked.
     */
    private int read(int pos, boolean implicit, boolean meta, boolean store) {
        while (pos + 8 <= data.length) {
            int tag = (u16(pos) << 16) | u16(pos + 2);
            if (meta && (tag >>> 16) != 2) {
                break;
            }
            if (tag == ITEM_END) {
                return pos + 8;
            }
            String vr;
            long length;
            if (implicit || (tag >>> 16) == 0xFFFE) {
                vr = implicitVr(tag);
                length = u32(pos + 4);
                pos += 8;
            } else {
                vr = new String(data, pos + 4, 2, StandardCharsets.ISO_8859_1);
                if (LONG_LENGTH_VRS.contains(" " + vr + " ")) {
                    need(pos, 12);
                    length = u32(pos + 8);
                    pos += 12;
                } else {
                    length = u16(pos + 6);
                    pos += 8;
                }
            }
            if (length == UNDEFINED) {
                int start = pos;
                // Sequence items are walked here but never stored, and defined-length SQ values
                // are kept only as raw bytes that string() rejects, so nested elements cannot be
                // read, while Imebra exposes them as sequence items.
                pos = skipItems(pos, implicit || vr.equals("UN"));
                if (store && tag == PIXEL_DATA) {
                    elements.put(tag, new Element(vr, start, 0, true));
                }
                continue;
            }
            need(pos, length);
            if (store && !elements.containsKey(tag)) {
                elements.put(tag, new Element(vr, pos, (int) length, false));
            }
            pos += (int) length;
        }
        return pos;
    }

    /** Walks the items of an undefined-length value; returns the position after its delimiter. */
    private int skipItems(int pos, boolean implicit) {
        while (true) {
            need(pos, 8);
            int tag = (u16(pos) << 16) | u16(pos + 2);
            long length = u32(pos + 4);
            pos += 8;
            if (tag == SEQUENCE_END) {
                return pos;
            }
            if (tag != ITEM) {
                throw new RuntimeException("Bad item tag " + hex(tag));
            }
            if (length == UNDEFINED) {
                pos = read(pos, implicit, false, false);
            } else {
                need(pos, length);
                pos += (int) length;
            }
        }
    }

    /**
     * Implicit VRs come from this short table, not from a full dictionary as in Imebra: an
     * unlisted tag that is not a group length is read as LO text, so a binary value such as FD
     * comes back as raw characters.
     */
    private static String implicitVr(int tag) {
        switch (tag) {
            case 0x00280002: case 0x00280006: case 0x00280010: case 0x00280011:
            case 0x00280100: case 0x00280101: case 0x00280102: case 0x00280103:
                return "US";
            case PIXEL_DATA:
                return "OW";
            default:
                return (tag & 0xFFFF) == 0 ? "UL" : "LO";
        }
    }

    private String string(int tag, long index) {
        Element e = elements.get(tag);
        if (e == null) {
            throw new RuntimeException("Tag " + hex(tag) + " not found");
        }
        String vr = " " + e.vr + " ";
        int size = " US SS ".contains(vr) ? 2
                : " UL SL FL ".contains(vr) ? 4 : " FD ".equals(vr) ? 8 : 0;
        if (size > 0) {
            if (index < 0 || index >= e.length / size) {
                throw new RuntimeException("Tag " + hex(tag) + " has no value " + index);
            }
            int at = e.offset + (int) index * size;
            switch (e.vr) {
                case "US": return Integer.toString(u16(at));
                case "SS": return Integer.toString((short) u16(at));
                case "UL": return Long.toString(u32(at));
                case "SL": return Integer.toString((int) u32(at));
                case "FL": return Float.toString(Float.intBitsToFloat((int) u32(at)));
                default: return Double.toString(
                        Double.longBitsToDouble(u32(at) | u32(at + 4) << 32));
            }
        }
        if (e.encapsulated || NOT_TEXT_VRS.contains(vr)) {
            throw new RuntimeException("Tag " + hex(tag) + " holds no text");
        }
        String text = new String(data, e.offset, e.length, charset);
        String[] values = SINGLE_VALUE_VRS.contains(vr)
                ? new String[] {text} : text.split("\\\\", -1);
        if (e.length == 0 || index < 0 || index >= values.length) {
            throw new RuntimeException("Tag " + hex(tag) + " has no value " + index);
        }
        return values[(int) index].trim();
    }

    /** Returns the first value of the tag as a number, or def when it is absent or not a number. */
    private double number(int tag, double def) {
        try {
            return elements.containsKey(tag) ? Double.parseDouble(string(tag, 0)) : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private Image image(long frame, boolean modality) {
        // Only implicit and explicit little endian pixels are decoded, whereas Imebra also reads
        // big endian and compressed transfer syntaxes such as JPEG and RLE.
        if (!implicit && !transferSyntax.equals(EXPLICIT_LE)) {
            throw new RuntimeException("Transfer syntax " + transferSyntax + " is not supported");
        }
        Element pixels = elements.get(PIXEL_DATA);
        if (pixels == null || pixels.encapsulated) {
            throw new RuntimeException(pixels == null ? "No pixel data" : "Encapsulated pixels");
        }
        long width = (long) number(0x00280011, 0);
        long height = (long) number(0x00280010, 0);
        int bitsAllocated = (int) number(0x00280100, 0);
        int bitsStored = (int) Math.min(number(0x00280101, bitsAllocated), bitsAllocated);
        boolean signed = number(0x00280103, 0) == 1;
        int samples = (int) number(0x00280002, 1);
        boolean planar = number(0x00280006, 0) == 1;
        long frames = Math.max(1, (long) number(0x00280008, 1));
        String colorSpace = elements.containsKey(0x00280004) ? string(0x00280004, 0)
                : samples == 3 ? "RGB" : "MONOCHROME2";
        if (width < 1 || height < 1
                || width > CodecFactory.maxWidth || height > CodecFactory.maxHeight) {
            throw new RuntimeException("Image size " + width + " x " + height + " not accepted");
        }
        if (bitsAllocated != 8 && bitsAllocated != 16 || bitsStored < 1
                || samples != 1 && samples != 3) {
            throw new RuntimeException("Unsupported pixel format");
        }
        if (frame < 0 || frame >= frames) {
            throw new RuntimeException("No frame " + frame);
        }
        int bytes = bitsAllocated / 8;
        long count = width * height;
        long frameBytes = count * samples * bytes;
        if ((frame + 1) * frameBytes > pixels.length) {
            throw new RuntimeException("Pixel data too short for frame " + frame);
        }
        // Only Rescale Slope and Intercept make up the modality transform here, and a Modality LUT
        // Sequence is ignored, while Imebra's modality transform also applies such a LUT.
        double slope = modality && samples == 1 ? number(0x00281053, 1) : 1;
        double intercept = modality && samples == 1 ? number(0x00281052, 0) : 0;
        if (slope == 0 || Double.isNaN(slope) || Double.isNaN(intercept)) {
            throw new RuntimeException("Bad rescale values");
        }
        long start = pixels.offset + frame * frameBytes;
        int mask = (1 << bitsStored) - 1;
        double[] values = new double[(int) (count * samples)];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < samples; c++) {
                long sample = planar ? c * count + i : (long) i * samples + c;
                int at = (int) (start + sample * bytes);
                int raw = (bytes == 1 ? data[at] & 0xFF : u16(at)) & mask;
                if (signed && raw >= 1 << (bitsStored - 1)) {
                    raw -= 1 << bitsStored;
                }
                values[i * samples + c] = raw * slope + intercept;
            }
        }
        double low = signed ? -(1 << (bitsStored - 1)) : 0;
        double a = low * slope + intercept;
        double b = (low + (1 << bitsStored)) * slope + intercept;
        return new Image(colorSpace, (int) width, (int) height, samples, values,
                Math.min(a, b), Math.abs(b - a));
    }

    private void need(int pos, long length) {
        if (pos + length > data.length) {
            throw new RuntimeException("The file is truncated");
        }
    }

    private static String hex(int tag) {
        return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    }

    private int u16(int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private long u32(int at) {
        return u16(at) | (long) u16(at + 2) << 16;
    }
}
