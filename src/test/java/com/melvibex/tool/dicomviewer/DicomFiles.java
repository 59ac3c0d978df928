/*
 * Test helper that writes DICOM Part 10 files element by element. Each instance buffers body
 * elements in call order. write() then prefixes them with a preamble, the "DICM" marker and an
 * explicit-VR meta group naming the instance's transfer syntax. The static helpers build items and
 * delimiters, provide the storage root, start MainActivity and tap list entries.
 */
package com.melvibex.tool.dicomviewer;

import android.os.Environment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import model.FileEntry;

import static org.robolectric.Shadows.shadowOf;

/**
 * Writes DICOM Part 10 test files, element by element, in explicit or implicit VR little endian,
 * under the storage root, and starts MainActivity on them.
 */
class DicomFiles {
    /**
     * The explicit VR little endian transfer syntax UID. Any syntax other than IMPLICIT is also
     * written with explicit VRs.
     */
    static final String EXPLICIT = "1.2.840.10008.1.2.1";
    static final String IMPLICIT = "1.2.840.10008.1.2";
    /**
     * In explicit VR, these VRs take 2 reserved bytes and a 4-byte length; odd binary values among
     * them are padded with a zero byte.
     */
    private static final List<String> LONG_VRS = Arrays.asList("OB", "OW", "SQ", "UN", "UT");

    /**
     * Elements are written exactly in call order, and nothing sorts them by tag.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final String syntax;

    DicomFiles(String syntax) {
        this.syntax = syntax;
    }

    DicomFiles text(int tag, String vr, String value) {
        return bytes(tag, vr, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    DicomFiles us(int tag, int value) {
        return bytes(tag, "US", new byte[]{(byte) value, (byte) (value >> 8)});
    }

    /** Pads odd values with a space (text) or a zero byte (binary). */
    DicomFiles bytes(int tag, String vr, byte[] value) {
        // Worked: "1.5" has 3 bytes and becomes 4, and the last byte is set to a space.
        // Arrays.copyOf zero-fills, so long VRs keep a zero pad byte.
        byte[] even = Arrays.copyOf(value, value.length + value.length % 2);
        if (even.length > value.length && !LONG_VRS.contains(vr)) even[value.length] = ' ';
        header(body, tag, vr, even.length, !syntax.equals(IMPLICIT));
        body.writeBytes(even);
        return this;
    }

    /** An element of undefined length whose content, delimiter included, is given as is. */
    DicomFiles undefined(int tag, String vr, byte[] content) {
        // -1 is written as FFFFFFFF, the undefined-length marker; this fits only long VRs, since
        // short VRs keep 2 length bytes.
        header(body, tag, vr, -1, !syntax.equals(IMPLICIT));
        body.writeBytes(content);
        return this;
    }

    /** Item or delimiter header: (FFFE,eeee) and a length. */
    static byte[] item(int element, int length, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Items and delimiters never carry a VR, even in explicit files: 0xFFFE0000 | 0xE000 gives
        // (FFFE,E000).
        header(out, 0xFFFE0000 | element, null, length, false);
        out.writeBytes(content);
        return out.toByteArray();
    }

    private static void header(ByteArrayOutputStream out, int tag, String vr, int length, boolean explicit) {
        // Group first, then element, each as 2 little-endian bytes: 0x00100010 becomes 10 00 10
        // 00.
        int[] shorts = {tag >>> 16, tag & 0xFFFF};
        for (int s : shorts) out.write(new byte[]{(byte) s, (byte) (s >> 8)}, 0, 2);
        if (explicit) {
            out.writeBytes(vr.getBytes(StandardCharsets.US_ASCII));
            if (!LONG_VRS.contains(vr)) {
                out.write(new byte[]{(byte) length, (byte) (length >> 8)}, 0, 2);
                return;
            }
            out.write(new byte[2], 0, 2);
        }
        // Implicit headers, and explicit long-VR headers, end with a 4-byte little-endian length.
        out.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)}, 0, 4);
    }

    byte[] body() {
        return body.toByteArray();
    }

    File write(File dir, String name) throws IOException {
        // The UID is padded with NUL to an even length before text() sees it, so no space is
        // added. IMPLICIT's 17 characters become 18.
        DicomFiles meta = new DicomFiles(EXPLICIT).text(0x20010, "UI", syntax + (syntax.length() % 2 == 1 ? "\0" : ""));
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 128-byte zero preamble followed by "DICM" is what a Part 10 reader looks for.
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            // The meta group length counts only the meta body after this element. Only the low
            // byte is written, so the meta must stay under 256 bytes.
            new DicomFiles(EXPLICIT).bytes(0x20000, "UL", new byte[]{(byte) meta.body.size(), 0, 0, 0}).body.writeTo(out);
            meta.body.writeTo(out);
            body.writeTo(out);
        }
        return file;
    }

    /** The image pixel module of a monochrome or RGB image, unsigned; pixels() ends it. */
    static DicomFiles image(String syntax, String modality, String photometric, int rows, int cols,
                            int frames, int bits) {
        // Samples per pixel is 3 for RGB and 1 otherwise. Number of Frames is written only when
        // frames > 1.
        DicomFiles file = new DicomFiles(syntax).text(0x80060, "CS", modality)
                .us(0x280002, photometric.equals("RGB") ? 3 : 1).text(0x280004, "CS", photometric);
        if (frames > 1) file.text(0x280008, "IS", String.valueOf(frames));
        // Bits allocated and bits stored are both `bits`, high bit is bits-1, and pixel
        // representation 0 means unsigned.
        return file.us(0x280010, rows).us(0x280011, cols).us(0x280100, bits).us(0x280101, bits)
                .us(0x280102, bits - 1).us(0x280103, 0);
    }

    /** Pixel data: the values in frame order, 8 or 16 bits each. */
    DicomFiles pixels(int bits, int... values) {
        // Worked: 4 values of 16 bits give 8 bytes. RGB samples are passed already interleaved.
        byte[] data = new byte[values.length * bits / 8];
        for (int i = 0; i < values.length; i++) {
            if (bits == 8) data[i] = (byte) values[i];
            else {
                data[2 * i] = (byte) values[i];
                data[2 * i + 1] = (byte) (values[i] >> 8);
            }
        }
        return bytes(0x7FE00010, bits == 8 ? "OB" : "OW", data);
    }

    /** The storage root, with all-files access granted as the settings screen grants it. */
    static File root() {
        // The root returned below is the emulated external storage directory, where the tests
        // write their files.
        ShadowEnvironment.addExternalDir("x");
        return Environment.getExternalStorageDirectory();
    }

    /** Starts MainActivity as Android does; AsyncTasks run inline. */
    static MainActivity start() {
        // With AsyncTasks run inline, background loading finishes inside start() and tap().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the list entry with the given name. */
    static void tap(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.pathlist);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).name.equals(name)) {
                shadowOf(list).performItemClick(i);
                // Runs the work the click posted, so the caller can assert right after tap()
                // returns.
                shadowOf(activity.getMainLooper()).idle();
                return;
            }
        }
        // A name missing from the list fails the test at once.
        throw new AssertionError(name + " is not listed");
    }
}
