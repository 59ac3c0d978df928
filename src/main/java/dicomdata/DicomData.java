/*
 * Holds parsed elements as an unmodifiable copy and turns one element's raw bytes back into text
 * on request. getString chooses the decoding from the VR. Fixed-size binary numbers are read
 * little endian and joined with backslashes. Every other VR is decoded as text with the charset
 * taken from this same data set's (0008,0005) element.
 */
package dicomdata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A DICOM data set or file meta information: its top-level elements in file order. */
public class DicomData {

    /**
     * One element as read: tag as 0xGGGGEEEE, VR, raw value bytes, and whether its length was
     * undefined (then the value holds the content up to and including the closing delimitation
     * item).
     */
    public static final class Element {
        public final int tag;
        public final String vr;
        public final byte[] value;
        public final boolean undefinedLength;

        /** Creates an element from its parts as read. */
        public Element(int tag, String vr, byte[] value, boolean undefinedLength) {
            this.tag = tag;
            this.vr = vr;
            this.value = value;
            this.undefinedLength = undefinedLength;
        }
    }

    private final List<Element> elements;

    /** Creates a data set holding the given elements in the given order. */
    public DicomData(List<Element> elements) {
        // The list is copied, so later changes to the caller's list are not seen here.
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    /** Returns the elements in file order. */
    public List<Element> getElements() {
        return elements;
    }

    /**
     * Returns the value of the element with the given tag (0xGGGGEEEE) as text, or null if it is
     * absent. Numbers print as decimals and several values are joined with '\'; text is decoded
     * with the data set's Specific Character Set, else the active {@link CharsetConfig}, and
     * trimmed of its padding.
     */
    public String getString(int tag) {
        Element e = find(tag);
        if (e == null) return null;
        // Bytes per value; only the VRs listed below are read as numbers.
        int size;
        switch (e.vr) {
            case "US":
            case "SS":
                size = 2;
                break;
            case "UL":
            case "SL":
            case "FL":
                size = 4;
                break;
            case "FD":
                size = 8;
                break;
            default:
                // Every other VR, OB and OW included, falls through to text decoding.
                Element cs = find(0x00080005);
                byte[] terms = cs == null ? null : cs.value;
                // trim also drops the trailing space or NUL that pads odd-length values.
                return new String(e.value, CharsetConfig.forSpecificCharacterSet(terms)).trim();
        }
        ByteBuffer buf = ByteBuffer.wrap(e.value).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder sb = new StringBuilder();
        // Trailing bytes too few for a whole value are ignored, so a 5-byte UL value yields one
        // number.
        while (buf.remaining() >= size) {
            // The separator goes before every value except the first. For example, US bytes 01 00
            // 02 00 give 1\2.
            if (buf.position() > 0) sb.append('\\');
            switch (e.vr) {
                case "US":
                    // The mask keeps US unsigned, so bytes FF FF give 65535 rather than -1; the UL
                    // mask does the same for 32 bits.
                    sb.append(buf.getShort() & 0xFFFF);
                    break;
                case "SS":
                    sb.append(buf.getShort());
                    break;
                case "UL":
                    sb.append(buf.getInt() & 0xFFFFFFFFL);
                    break;
                case "SL":
                    sb.append(buf.getInt());
                    break;
                case "FL":
                    sb.append(buf.getFloat());
                    break;
                default:
                    sb.append(buf.getDouble());
            }
        }
        return sb.toString();
    }

    private Element find(int tag) {
        // Linear scan; when tags repeat, the first one in file order is returned.
        for (Element e : elements) {
            if (e.tag == tag) return e;
        }
        return null;
    }
}
