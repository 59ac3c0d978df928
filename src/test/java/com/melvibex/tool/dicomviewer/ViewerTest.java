/*
 * Tests the viewer's rendering, corner texts and tools against known pixel values. setUp writes
 * six files into the storage root and starts MainActivity. Each test opens a file by tapping it,
 * drives the activity's handlers directly, and reads the displayed bitmap by reflection. Window
 * values are checked both in MyApplication's static fields and in grey levels from the standard
 * window formula. Series tests rely on the folder holding exactly these six files.
 */
package com.melvibex.tool.dicomviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.melvibex.tool.dicomviewer.Util.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening images and the viewer's tools, on files written under the storage root. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private MainActivity activity;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = DicomFiles.root();
        // Stored 1024 is 0 HU: 1024, 824, 1324 and 1064 give grey 102, 0, 255 and 128 at 40/400.
        DicomFiles.image(DicomFiles.EXPLICIT, "CT", "MONOCHROME2", 2, 2, 1, 16)
                .text(0x281050, "DS", "40\\80").text(0x281051, "DS", "400\\800")
                .text(0x281052, "DS", "-1024").text(0x281053, "DS", "1")
                .text(0x100010, "PN", "Doe^John").text(0x80020, "DA", "20240310").text(0x80030, "TM", "101500")
                .text(0x81030, "LO", "Head").text(0x80080, "LO", "Hospital").text(0x100020, "LO", "P1")
                .text(0x100040, "CS", "M").text(0x100030, "DA", "19800315")
                .text(0x81090, "LO", "Scan1").text(0x80070, "LO", "Acme")
                .pixels(16, 1024, 824, 1324, 1064).write(root, "ct.dcm");
        // An implicit-VR MR file, which gets the MR preset list.
        DicomFiles.image(DicomFiles.IMPLICIT, "MR", "MONOCHROME2", 1, 2, 1, 16)
                .pixels(16, 100, 300).write(root, "mr.dcm");
        // A single RGB pixel with samples 10, 20 and 30, shown unwindowed as 0xFF0A141E.
        DicomFiles.image(DicomFiles.EXPLICIT, "OT", "RGB", 1, 1, 1, 8)
                .pixels(8, 10, 20, 30).write(root, "rgb.dcm");
        // A MONOCHROME1 file: stored 0 must show white.
        DicomFiles.image(DicomFiles.EXPLICIT, "CR", "MONOCHROME1", 1, 2, 1, 8)
                .pixels(8, 0, 255).write(root, "mono1.dcm");
        // Three frames with a Frame Time of 100 ms and a 128/256 window, which drives the play
        // test.
        DicomFiles.image(DicomFiles.EXPLICIT, "XA", "MONOCHROME2", 1, 1, 3, 8)
                .text(0x181063, "DS", "100").text(0x281050, "DS", "128").text(0x281051, "DS", "256")
                .pixels(8, 10, 20, 30).write(root, "multi.dcm");
        // text.dcm is sixth in name order and is not DICOM, so series stepping reaches an error
        // entry.
        try (FileOutputStream out = new FileOutputStream(new File(root, "text.dcm"))) {
            out.write("not a DICOM file".getBytes());
        }
        activity = DicomFiles.start();
    }

    private Bitmap shown() {
        SubsamplingScaleImageView view = activity.findViewById(R.id.renderImage);
        // Reads the view's private "bitmap" field; this depends on the library's internal field
        // name.
        return ReflectionHelpers.getField(view, "bitmap");
    }

    /** The grey level (red channel) of a shown pixel. */
    private int grey(int x, int y) {
        // The images are grey, so the red channel equals the grey level.
        return shown().getPixel(x, y) >> 16 & 0xFF;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void openShowsImageInFileWindowWithCornerTexts() {
        DicomFiles.tap(activity, "ct.dcm");
        assertEquals(View.VISIBLE, visibility(R.id.viewer));
        // 0x66 is 102: the 0 HU pixel at 40/400, fully opaque.
        assertEquals(0xFF666666, shown().getPixel(0, 0));
        assertEquals(0, grey(1, 0));
        assertEquals(255, grey(0, 1));
        assertEquals(128, grey(1, 1));
        // A single-frame file hides the play controls.
        assertEquals(View.GONE, visibility(R.id.playBox));
        assertEquals("Head\n2024-03-10 10:15", text(R.id.cornerRightTop));
        // Age is 43: the study date 20240310 is before the birthday on 0315.
        assertEquals("Hospital\nDoe^John\nP1\nM 43", text(R.id.cornerLeftTop));
        assertEquals("Scan1\nAcme\nL: 40.00\nW: 400.00", text(R.id.cornerRightBottom));
        assertEquals("\n2 x 2", text(R.id.cornerLeftBottom));
    }

    @Test
    public void fileThatIsNotDicomToastsAndKeepsImage() {
        DicomFiles.tap(activity, "ct.dcm");
        Bitmap before = shown();
        DicomFiles.tap(activity, "text.dcm");
        assertEquals("Sorry, failed to open file.\nNot Supported...", ShadowToast.getTextOfLatestToast());
        // A failed open keeps the same Bitmap instance; nothing is re-rendered.
        assertSame(before, shown());
    }

    @Test
    public void infoToggleHidesAndShowsCornerTexts() {
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetDicomInfo(null);
        assertEquals(View.GONE, visibility(R.id.cornerLeftTop));
        assertEquals(View.GONE, visibility(R.id.a_info));
        activity.SetDicomInfo(null);
        assertEquals(View.VISIBLE, visibility(R.id.cornerRightBottom));
        assertEquals(View.VISIBLE, visibility(R.id.a_info));
    }

    /**
     * xy holds x,y pairs: the first pair is the down point, the last pair the up point, and the
     * middle pairs are moves 20 ms apart.
     */
    private void drag(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    @Test
    public void windowLevelDragChangesCenterAndWidthThenPanReturns() {
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetWindowLevel(null);
        assertEquals(View.VISIBLE, visibility(R.id.a_wwcc));
        SubsamplingScaleImageView view = activity.findViewById(R.id.renderImage);
        assertFalse(view.isPanEnabled());

        // A net drag of 100 px right and 60 px down moves the window from 40/400 to 90/460.
        drag(view, 100, 100, 150, 100, 200, 100, 200, 160);
        assertEquals(90, MyApplication.windowCenter, 0.001);
        assertEquals(460, MyApplication.windowWidth, 0.001);
        // The window's lower edge is 90 - 230 = -140, so 0 HU gives 140/460*255, which is 78.
        assertEquals(Math.round(140 / 460.0 * 255), grey(0, 0));
        assertTrue(text(R.id.cornerRightBottom).endsWith("L: 90.00\nW: 460.00"));

        activity.SetPan(null);
        assertTrue(view.isPanEnabled());
        assertEquals(View.VISIBLE, visibility(R.id.a_pan));
        assertEquals(View.GONE, visibility(R.id.a_wwcc));
    }

    @Test
    public void presetsListByModalityAndApplyTheirWindow() {
        DicomFiles.tap(activity, "mr.dcm");
        activity.SetPreset(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // MR lists 12 presets, starting with the one asserted below.
        assertEquals(12, dialog.getListView().getCount());
        assertEquals("Abdomen (W:258.0 L:114.0)", dialog.getListView().getItemAtPosition(0));

        activity.SetFinder(null);
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetPreset(null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(12, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        idle();
        // CT preset 0 sets 20/350. The lower edge is -155, so 0 HU gives 155/350*255, which is
        // 113.
        assertEquals(20, MyApplication.windowCenter, 0.001);
        assertEquals(350, MyApplication.windowWidth, 0.001);
        assertEquals(Math.round(155 / 350.0 * 255), grey(0, 0));

        activity.SetFinder(null);
        DicomFiles.tap(activity, "rgb.dcm");
        activity.SetPreset(null);
        // Presets are refused for modalities other than CT and MR.
        assertEquals("Not supported modality. Supported type is [CT,MR].", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualWindowAppliesNumbersAndKeepsDialogOnEmptyField() {
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetManualPreset(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText center = dialog.findViewById(R.id.wwc);
        EditText width = dialog.findViewById(R.id.www);
        // The dialog is prefilled with the current window.
        assertEquals("40.0", center.getText().toString());
        assertEquals("400.0", width.getText().toString());

        center.setText("100");
        width.setText("");
        dialog.findViewById(R.id.btn_apply).performClick();
        // An empty field keeps the dialog open and leaves the window unchanged.
        assertTrue(dialog.isShowing());
        assertEquals(40, MyApplication.windowCenter, 0.001);

        width.setText("200");
        dialog.findViewById(R.id.btn_apply).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(100, MyApplication.windowCenter, 0.001);
        assertEquals(200, MyApplication.windowWidth, 0.001);
        // At 100/200, the lower edge is 0 HU, so the 0 HU pixel is black. Pixel (1,1), at 40 HU,
        // gives 40/200*255, which is 51.
        assertEquals(0, grey(0, 0));
        assertEquals(Math.round(40 / 200.0 * 255), grey(1, 1));
    }

    @Test
    public void invertFlipsImageAndLabelAndRgbIsRefused() {
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetInvert(null);
        // Invert is a toggle: 255-102, and back to 102 on the second call.
        assertEquals(255 - 102, grey(0, 0));
        assertEquals(View.VISIBLE, visibility(R.id.a_invert));
        activity.SetInvert(null);
        assertEquals(102, grey(0, 0));
        assertEquals(View.GONE, visibility(R.id.a_invert));

        activity.SetFinder(null);
        DicomFiles.tap(activity, "mono1.dcm");
        // MONOCHROME1 displays inverted by default, and the invert label is shown for it.
        assertEquals(255, grey(0, 0));
        assertEquals(0, grey(1, 0));
        assertEquals(View.VISIBLE, visibility(R.id.a_invert));

        activity.SetFinder(null);
        DicomFiles.tap(activity, "rgb.dcm");
        assertEquals(0xFF0A141E, shown().getPixel(0, 0));
        activity.SetInvert(null);
        // Inverting RGB only toasts and leaves the image as is.
        assertEquals("Not yet supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetRestoresZoomInPanModeAndFileWindowInWindowMode() throws Exception {
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetWindowLevel(null);
        // At 1000/500, the lower edge is 750, so 0 HU is black.
        activity.renderWithWindow(1000, 500);
        idle();
        assertEquals(0, grey(0, 0));
        // In window mode, both resets restore the file's own 40/400.
        activity.SetReset(null);
        assertEquals(40, MyApplication.windowCenter, 0.001);
        assertEquals(102, grey(0, 0));

        activity.renderWithWindow(1000, 500);
        idle();
        activity.SetResetAll(null);
        assertEquals(400, MyApplication.windowWidth, 0.001);
        assertEquals(102, grey(0, 0));

        DicomFiles.image(DicomFiles.EXPLICIT, "CT", "MONOCHROME2", 100, 100, 1, 8)
                .pixels(8, new int[10000]).write(root, "big.dcm");
        activity.SetFinder(null);
        // big.dcm was written after the list loaded, so the root is listed again before tapping
        // it.
        activity.goRoot(null);
        DicomFiles.tap(activity, "big.dcm");
        SubsamplingScaleImageView view = activity.findViewById(R.id.renderImage);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        float scale = view.getScale();
        view.setScaleAndCenter(scale * 2, view.getCenter());
        view.draw(canvas);
        assertEquals(scale * 2, view.getScale(), 0.001);
        // In pan mode, SetReset returns the zoom to the scale first shown.
        activity.SetReset(null);
        view.draw(canvas);
        assertEquals(scale, view.getScale(), 0.001);
    }

    @Test
    public void seriesModeStepsThroughFolderAndWraps() {
        DicomFiles.tap(activity, "ct.dcm");
        activity.SetMakeOneSeries(null);
        assertEquals(View.VISIBLE, visibility(R.id.btn_NextImage));
        assertEquals(View.VISIBLE, visibility(R.id.a_isOne));
        // Files are ordered by name (ct, mono1, mr, multi, rgb, text), so ct.dcm is 1 of 6.
        assertEquals("IM: 1 / 6\n2 x 2", text(R.id.cornerLeftBottom));
        activity.onPrevImage(null);
        assertEquals("text.dcm", activity.currentFile.getName());
        // Stepping back from 1 wraps to 6. text.dcm becomes current even though it fails to open,
        // and its position is marked as an error.
        assertTrue(text(R.id.cornerLeftBottom).startsWith("IM: Error-> 6 / 6"));
        activity.onPrevImage(null);
        assertEquals("rgb.dcm", activity.currentFile.getName());
        assertEquals("IM: 5 / 6\n1 x 1", text(R.id.cornerLeftBottom));
        // Stepping forward from 5 goes to 6 and then wraps to 1.
        activity.onNextImage(null);
        activity.onNextImage(null);
        assertEquals("ct.dcm", activity.currentFile.getName());
        activity.onNextImage(null);
        assertEquals("mono1.dcm", activity.currentFile.getName());
        assertEquals("IM: 2 / 6\n2 x 1", text(R.id.cornerLeftBottom));
    }

    @Test
    public void playAdvancesOneFramePerFrameTimeAndPauses() {
        DicomFiles.tap(activity, "multi.dcm");
        // More than one frame makes the play controls visible.
        assertEquals(View.VISIBLE, visibility(R.id.playBox));
        assertEquals("Images : 1/3", text(R.id.txt_frame_play));
        activity.PlayImage(null);
        assertEquals("Pause", text(R.id.btn_Play));
        int first = grey(0, 0);
        // With a Frame Time of 100 ms, each 100 ms of idle time advances one frame.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Images : 2/3", text(R.id.txt_frame_play));
        // Frames 10, 20 and 30 at 128/256 map to about value*255/256, hence the step of 10 with a
        // tolerance of 1.
        assertEquals(first + 10, grey(0, 0), 1);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Two more steps wrap from frame 3 back to frame 1.
        assertEquals("Images : 1/3", text(R.id.txt_frame_play));

        activity.PlayImage(null);
        assertEquals("Play", text(R.id.btn_Play));
        // While paused, 300 ms passes with no advance.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Images : 1/3", text(R.id.txt_frame_play));
    }
}
