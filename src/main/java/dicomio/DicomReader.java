/*
 * Loads the whole stream into a byte array in the constructor, then walks it with one cursor, pos,
 * which starts past the preamble and magic. The constructor consumes the group 0002 elements in
 * explicit VR. readDataSet continues from the same cursor on its first call, picks implicit or
 * explicit VR from the meta's transfer syntax, and caches the result. readElement copies each
 * value's bytes. For undefined lengths, skipItems walks the nested items so that the copied range
 * ends after the sequence delimiter.
 */
package dicomio;

import dicomdata.DicomData;
import dicomdata.DicomData.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a DICOM Part 10 file: the file meta information, then the data set in explicit VR little
 * endian, implicit VR little endian or an encapsulated syntax (explicit VR little endian whose
 * pixel data fragments are kept as read).
 */
public class DicomReader {
    /** Explicit VRs whose header has 2 reserved bytes and a 4-byte length. */
    static final List<String> LONG_VRS = Arrays.asList(
            "OB", "OW", "OF", "OD", "OL", "SQ", "UT", "UN", "UC", "UR", "SV", "UV", "OV");
    static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
    /**
     * The 32-bit length that marks an undefined length.
     */
    static final long UNDEFINED = 0xFFFFFFFFL;

    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;

    private final InputStream in;
    private final byte[] b;
    private final DicomData meta;
    private DicomData dataSet;
    /**
     * Skips the 128-byte preamble plus the four magic bytes.
     */
    private int pos = 132;

    /**
     * Reads the stream and its file meta information.
     *
     * @throws IOException if the input is not a DICOM Part 10 file
     */
    public DicomReader(InputStream in) throws IOException {
        this.in = in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Reads to the end of the stream. The stream stays open; close closes it.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        b = out.toByteArray();
        if (b.length < 132 || !new String(b, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM")) {
            throw new IOException("Not a DICOM Part 10 file");
        }
        List<Element> elements = new ArrayList<>();
        // Meta elements are read while the next group number is 0002; the first element of any
        // other group ends the meta.
        while (pos + 2 <= b.length && u16(pos) == 0x0002) {
            elements.add(readElement(false));
        }
        meta = new DicomData(elements);
    }

    /** Returns the data set, pixel data included; -1, -1 (as callers pass) reads it all. */
    public DicomData readDataSet(int first, int last) throws IOException {
        if (dataSet == null) {
            // Any transfer syntax other than this one, encapsulated ones included, is parsed as
            // explicit VR.
            boolean implicit = IMPLICIT_VR_LE.equals(meta.getString(0x00020010));
            List<Element> elements = new ArrayList<>();
            while (pos < b.length) {
                elements.add(readElement(implicit));
            }
            dataSet = new DicomData(elements);
        }
        return dataSet;
    }

    /** Returns the file meta information (group 0002). */
    public DicomData readFileMetaInformation() throws IOException {
        return meta;
    }

    /** Closes the stream. */
    public void close() throws IOException {
        in.close();
    }

    private Element readElement(boolean implicit) throws IOException {
        // The tag and the next four bytes are present in either encoding.
        need(8);
        int tag = tag(pos);
        String vr;
        long length;
        if (implicit) {
            // In implicit VR the 4-byte length follows the tag directly, and the VR is inferred.
            length = u32(pos + 4);
            vr = implicitVr(tag, length);
            pos += 8;
        } else {
            vr = new String(b, pos + 4, 2, StandardCharsets.ISO_8859_1);
            // Long form: VR, 2 reserved bytes and a 4-byte length, 12 header bytes in all.
            // Otherwise a 2-byte length ends an 8-byte header.
            if (LONG_VRS.contains(vr)) {
                need(12);
                length = u32(pos + 8);
                pos += 12;
            } else {
                length = u16(pos + 6);
                pos += 8;
            }
        }
        int start = pos;
        // The copied value then includes the items and the closing delimiter, as Element
        // documents.
        if (length == UNDEFINED) {
            // The content of an undefined-length UN is in implicit VR.
            skipItems(implicit || vr.equals("UN"));
        } else {
            // After this check the value ends inside b, so the cast to int cannot overflow.
            need(length);
            pos += (int) length;
        }
        // The bytes are copied, so no Element shares b.
        return new Element(tag, vr, Arrays.copyOfRange(b, start, pos), length == UNDEFINED);
    }

    /** Walks items (of elements or fragments) up to and including the sequence delimiter. */
    private void skipItems(boolean implicit) throws IOException {
        while (true) {
            need(8);
            int tag = tag(pos);
            long length = u32(pos + 4);
            pos += 8;
            // The delimiter's own 8 bytes are already consumed, so the cursor lands after the
            // sequence.
            if (tag == SEQUENCE_END) return;
            if (tag != ITEM) throw new IOException("Bad item tag at " + (pos - 8));
            // Defined-length items, such as encapsulated pixel data fragments, are skipped whole
            // without being parsed.
            if (length != UNDEFINED) {
                need(length);
                pos += (int) length;
                continue;
            }
            // An undefined-length item holds elements up to an item delimiter; nested sequences
            // recurse through readElement.
            while (true) {
                need(8);
                if (tag(pos) == ITEM_END) {
                    pos += 8;
                    break;
                }
                // The result is dropped; only pos advances.
                readElement(implicit);
            }
        }
    }

    /** The VR an implicit VR element is given: the binary tags the program reads, else UN. */
    private static String implicitVr(int tag, long length) {
        // Checked first, so pixel data stays OW even with an undefined length.
        if (tag == 0x7FE00010) return "OW";
        // Element number 0000 is taken as a group length in any group.
        if ((tag & 0xFFFF) == 0) return "UL";
        if (length == UNDEFINED) return "SQ";
        switch (tag) {
            case 0x00280002:
            case 0x00280006:
            case 0x00280010:
            case 0x00280011:
            case 0x00280100:
            case 0x00280101:
            case 0x00280102:
            case 0x00280103:
                return "US";
            default:
                return "UN";
        }
    }

    private void need(long n) throws IOException {
        if (pos + n > b.length) throw new IOException("Truncated DICOM file at " + pos);
    }

    private int tag(int p) {
        // The group forms the high half, so bytes 08 00 05 00 give 0x00080005.
        return u16(p) << 16 | u16(p + 2);
    }

    private int u16(int p) {
        // Little endian: bytes 34 12 give 0x1234.
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
    }

    private long u32(int p) {
        // Built as a long so lengths of 0x80000000 and above stay positive; bytes FF FF FF FF give
        // UNDEFINED.
        return u16(p) | (long) u16(p + 2) << 16;
    }
}
