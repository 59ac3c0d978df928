/*
 * Writes a file in one pass through a buffered stream. It writes 128 zero bytes, the magic, a
 * freshly computed group length element and the other meta elements in explicit VR. Then it writes
 * the data set elements with headers that match the transfer syntax. Values are written back byte
 * for byte, so undefined-length content still carries its own delimiters.
 */
package dicomio;

import dicomdata.DicomData;
import dicomdata.DicomData.Element;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a DICOM Part 10 file: preamble, "DICM", the file meta information in explicit VR little
 * endian, then the data set in the transfer syntax that the meta names.
 */
public class DicomWriter {
    private final OutputStream out;

    /** Opens the file for writing. */
    public DicomWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Writes the file meta information, with its (0002,0000) group length recomputed, and the data
     * set, both with their elements, values and undefined lengths as read.
     */
    public void write(DicomData meta, DicomData dataSet) throws IOException {
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
        int groupLength = 0;
        for (Element e : meta.getElements()) {
            if (e.tag == 0x00020000) continue;
            // Header size plus value for every meta element except the group length itself. For
            // example, a UI element with a 26-byte value adds 34.
            groupLength += (DicomReader.LONG_VRS.contains(e.vr) ? 12 : 8) + e.value.length;
        }
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        value.putInt(groupLength);
        // Written first, and any (0002,0000) that was read is skipped below, so the file holds
        // exactly one.
        writeElement(new Element(0x00020000, "UL", value.array(), false), false);
        for (Element e : meta.getElements()) {
            if (e.tag != 0x00020000) writeElement(e, false);
        }
        // The same test DicomReader uses, so a file that was read is written back in its own
        // encoding.
        boolean implicit = DicomReader.IMPLICIT_VR_LE.equals(meta.getString(0x00020010));
        for (Element e : dataSet.getElements()) {
            writeElement(e, implicit);
        }
    }

    /** Closes the file. */
    public void close() throws IOException {
        out.close();
    }

    private void writeElement(Element e, boolean implicit) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) (e.tag >>> 16)).putShort((short) e.tag);
        // -1 written as an unsigned 32-bit value is the undefined-length marker.
        int length = e.undefinedLength ? -1 : e.value.length;
        if (implicit) {
            header.putInt(length);
        } else {
            header.put(e.vr.getBytes(StandardCharsets.ISO_8859_1));
            if (DicomReader.LONG_VRS.contains(e.vr)) {
                header.putShort((short) 0).putInt(length);
            } else {
                header.putShort((short) length);
            }
        }
        // Only the bytes put are written: 8 for implicit and short explicit headers, 12 for long
        // ones.
        out.write(header.array(), 0, header.position());
        out.write(e.value);
    }
}
