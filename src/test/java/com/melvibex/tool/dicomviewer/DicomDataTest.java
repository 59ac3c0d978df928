/*
 * Tests that DICOM files are read, listed and re-written correctly. Each test builds small files
 * with DicomFiles under the emulated storage root. It then either parses them directly with
 * DicomReader or opens them in MainActivity by tapping their list entries. The tests share static
 * state: MyApplication.currentFilePath, read by the tags screen, and the charset preference in
 * PrefStore, which outlives a single activity.
 */
package com.melvibex.tool.dicomviewer;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvibex.tool.dicomviewer.DicomTags.DicomTagsActivity;
import com.melvibex.tool.dicomviewer.Util.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dicomdata.DicomData;
import dicomio.DicomReader;
import prefs.PrefStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Reading and re-writing DICOM data: tags screen, character sets, reencodeDicom, reader branches. */
@RunWith(RobolectricTestRunner.class)
public class DicomDataTest {
    /**
     * Storage root for the test; DicomFiles.root() sets it up again before every test.
     */
    private File root;

    @Before
    public void setUp() {
        root = DicomFiles.root();
    }

    /**
     * Builds a 2-row, 1-column, single-frame, 16-bit CT with Patient's Name and Slice Thickness.
     * Pixel data is left out, so callers must end it with pixels() or an undefined-length pixel
     * element.
     */
    private static DicomFiles ct(String syntax) {
        return DicomFiles.image(syntax, "CT", "MONOCHROME2", 2, 1, 1, 16)
                .text(0x100010, "PN", "Doe^John").text(0x180050, "DS", "1.5");
    }

    /**
     * Parses the whole stream as one data set, and the stream is closed even when the reader
     * throws.
     */
    private static DicomData read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return new DicomReader(in).readDataSet(-1, -1);
        }
    }

    @Test
    public void tagsScreenListsEveryElementOfOpenedFile() throws Exception {
        // With no current file path, the tags screen has nothing to show and lists zero rows.
        MyApplication.currentFilePath = null;
        Intent none = new Intent();
        ListView empty = Robolectric.buildActivity(DicomTagsActivity.class, none).setup().get().findViewById(R.id.tag_list);
        assertEquals(0, empty.getCount());

        ct(DicomFiles.EXPLICIT).pixels(16, 1, 2).write(root, "ct.dcm");
        MainActivity activity = DicomFiles.start();
        DicomFiles.tap(activity, "ct.dcm");
        // The tags screen is reached through the intent MainActivity starts, so the test builds
        // the screen from that captured intent.
        activity.SetDicomTags(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DicomTagsActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(DicomTagsActivity.class, intent).setup().get().findViewById(R.id.tag_list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        // There are 2 meta elements, the 9 image-module elements, the name, the slice thickness
        // and the pixel data. Rows keep file order, not tag order, so (0010,0010) comes at index
        // 11, after the 0028 group.
        assertEquals(14, rows.size());
        // Group length 28 is the one transfer-syntax element: 8 header bytes plus the 19-character
        // UID padded to 20.
        assertEquals("(0002,0000) UL 28", rows.get(0));
        assertEquals("(0002,0010) UI 1.2.840.10008.1.2.1", rows.get(1));
        assertEquals("(0028,0010) US 2", rows.get(5));
        assertEquals("(0010,0010) PN Doe^John", rows.get(11));
        // Pixel data is 2 values of 16 bits, which is 4 bytes.
        assertEquals("(7FE0,0010) OW (4 bytes)", rows.get(13));
    }

    @Test
    public void defaultCharacterSetDecodesNamesAndIsStored() throws Exception {
        String name = "\uD64D\uAE38\uB3D9";
        // The name is outside ISO-8859-1, so it is stored as raw EUC-KR bytes and depends on the
        // chosen character set to display.
        DicomFiles.image(DicomFiles.EXPLICIT, "MR", "MONOCHROME2", 1, 1, 1, 8)
                .bytes(0x100010, "PN", name.getBytes(Charset.forName("EUC-KR"))).pixels(8, 0).write(root, "kr.dcm");
        MainActivity activity = DicomFiles.start();
        // With charset index 0, the bytes do not decode to the name, as the assertion below shows.
        activity.setCharacterSet(0);
        DicomFiles.tap(activity, "kr.dcm");
        TextView corner = activity.findViewById(R.id.cornerLeftTop);
        assertNotEquals(name, corner.getText().toString());

        activity.SetCharset(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 14 and confirming stores 14 under the key "DeafultCharset" and redraws the
        // open file with the name decoded.
        shadowOf(dialog.getListView()).performItemClick(14);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(14, PrefStore.getInt("DeafultCharset", activity));
        assertEquals(name, corner.getText().toString());

        // Even after setCharacterSet(0), a freshly started activity still decodes the name, so
        // startup reads the stored preference.
        activity.setCharacterSet(0);
        activity = DicomFiles.start();
        DicomFiles.tap(activity, "kr.dcm");
        assertEquals(name, ((TextView) activity.findViewById(R.id.cornerLeftTop)).getText().toString());
    }

    @Test
    public void reencodeKeepsElementsInExplicitAndImplicitVr() throws Exception {
        for (String syntax : new String[]{DicomFiles.EXPLICIT, DicomFiles.IMPLICIT}) {
            // 70000 does not fit in 16 bits, and pixels() keeps only the low bits: 0x11170 becomes
            // 0x1170, which is 4464. The same in.dcm and out.dcm are overwritten on each pass.
            File in = ct(syntax).pixels(16, 300, 70000).write(root, "in.dcm");
            File out = new File(root, "out.dcm");
            MainActivity.reencodeDicom(in, out);
            DicomData before = read(in);
            DicomData after = read(out);
            // Elements are compared in order, by tag and raw value bytes, so any reordering or
            // re-padding fails.
            assertEquals(before.getElements().size(), after.getElements().size());
            for (int i = 0; i < before.getElements().size(); i++) {
                assertEquals(before.getElements().get(i).tag, after.getElements().get(i).tag);
                assertArrayEquals(before.getElements().get(i).value, after.getElements().get(i).value);
            }
            assertEquals("2", after.getString(0x280010));
            assertEquals("Doe^John", after.getString(0x100010));
            assertEquals("1.5", after.getString(0x180050));
            // An absent tag reads as null.
            assertEquals(null, after.getString(0x100020));
        }
    }

    @Test
    public void calculateAgeCountsCompletedYears() {
        // Only completed years count: the birthday on 0315 gives 44, and the day before gives 43.
        // A value that is not a date, or null, gives an empty string.
        assertEquals("44", MainActivity.calculateAge("20240315", "19800315"));
        assertEquals("43", MainActivity.calculateAge("20240314", "19800315"));
        assertEquals("43", MainActivity.calculateAge("20240228", "19800315"));
        assertEquals("", MainActivity.calculateAge("unknown", "19800315"));
        assertEquals("", MainActivity.calculateAge(null, "19800315"));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    @Test
    public void readerWalksSequencesKeepsFragmentsAndRefusesNonDicom() throws Exception {
        // A zero-length (FFFE,E0DD) delimiter closes both the nested and the outer sequence.
        byte[] end = DicomFiles.item(0xE0DD, 0, new byte[0]);
        byte[] nested = new DicomFiles(DicomFiles.EXPLICIT).text(0x81150, "UI", "1.2")
                .undefined(0x81199, "SQ", end).body();
        // There is one item of undefined length, closed by (FFFE,E00D). Its empty inner sequence
        // ends with a delimiter before the outer one does.
        byte[] sequence = concat(DicomFiles.item(0xE000, -1, concat(nested, DicomFiles.item(0xE00D, 0, new byte[0]))), end);
        ct(DicomFiles.EXPLICIT).undefined(0x81140, "SQ", sequence).pixels(16, 5, 6).write(root, "seq.dcm");
        // An empty offset-table item, one 4-byte fragment and the delimiter, under the JPEG
        // baseline transfer syntax.
        byte[] fragments = concat(DicomFiles.item(0xE000, 0, new byte[0]),
                DicomFiles.item(0xE000, 4, new byte[]{1, 2, 3, 4}), end);
        ct("1.2.840.10008.1.2.4.50").undefined(0x7FE00010, "OB", fragments).write(root, "jpeg.dcm");
        File text = new File(root, "text.dcm");
        // 200 zero bytes lack "DICM" after the preamble, so the reader must throw IOException.
        Files.write(text.toPath(), new byte[200]);

        List<DicomData.Element> elements = read(new File(root, "seq.dcm")).getElements();
        // The outer sequence's value is its raw content up to and including its own delimiter. The
        // inner delimiter must not end it early.
        assertArrayEquals(sequence, elements.get(elements.size() - 2).value);
        // Pixel data after the sequence still parses to 4 bytes, so reading resumed at the right
        // offset.
        assertEquals(4, elements.get(elements.size() - 1).value.length);
        elements = read(new File(root, "jpeg.dcm")).getElements();
        assertArrayEquals(fragments, elements.get(elements.size() - 1).value);
        try {
            read(text);
            fail();
        } catch (IOException expected) {
        }

        MainActivity activity = DicomFiles.start();
        DicomFiles.tap(activity, "seq.dcm");
        // Width x height: ct() has 1 column and 2 rows. The first line stays empty outside series
        // mode.
        assertEquals("\n1 x 2", ((TextView) activity.findViewById(R.id.cornerLeftBottom)).getText().toString());
        DicomFiles.tap(activity, "jpeg.dcm");
        assertEquals("Sorry, failed to open file.\nNot Supported...", ShadowToast.getTextOfLatestToast());
    }
}
