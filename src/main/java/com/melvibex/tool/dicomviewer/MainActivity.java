/*
 * Browses device storage for DICOM files and shows them in a zoomable viewer with window/level,
 * inversion, presets, multi-frame playback and series stepping. Storage access (a runtime
 * permission below Android 11, all-files access from 11 on) leads to initStorage, which lists the
 * root folder, and list clicks either descend into a folder or call loadImage. loadImage copies
 * the file into the cache, decodes it with imebra, reads the header for the corner overlays and
 * renders a TransformsChain from TransformHelper into the view. Window values, viewport scale and
 * centre, and the invert state live in static MyApplication fields that every render path reads
 * and writes.
 */
package com.melvibex.tool.dicomviewer;

import com.gun0912.tedpermission.PermissionListener;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.gun0912.tedpermission.normal.TedPermission;
import com.imebra.CodecFactory;
import com.imebra.DataSet;
import com.imebra.Image;
import com.imebra.TagId;
import com.imebra.TransformsChain;
import com.melvibex.tool.dicomviewer.DicomTags.DicomTagsActivity;
import com.melvibex.tool.dicomviewer.Util.MyApplication;

import checker.SupportChecker;
import dicomdata.CharsetConfig;
import dicomdata.DicomData;
import dicomio.DicomReader;
import dicomio.DicomWriter;
import helper.FileListAdapter;
import helper.StorageAdapter;
import helper.TransformHelper;
import model.FileEntry;
import model.Preset;
import prefs.PrefStore;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Top of the browsing tree: the back marker is left out whenever currentDir equals it, and
     * onBackPressed treats it as the point where Back starts counting toward exit. It is set by
     * initStorage only while still null, and otherwise by the storage picker.
     */
    String rootPath;
    String externalRoot;
    /**
     * Folder that the series file names are resolved against in onNextImage and onPrevImage. It is
     * captured when a file is picked, so browsing elsewhere afterwards does not change which
     * folder next/prev read from.
     */
    File imageDir;
    private File currentDir;
    /**
     * Backing list of fileAdapter. The adapter was built around this exact instance in onCreate,
     * so every listing clears and refills it rather than assigning a new list; a new list would
     * not reach the adapter.
     */
    private ArrayList<FileEntry> displayEntries;
    /**
     * Folders and files are collected into separate sorted lists and then appended folders first,
     * so the listing shows the back marker, then sorted folders, then sorted files.
     */
    ArrayList<FileEntry> folderEntries;
    ArrayList<FileEntry> fileEntries;
    /**
     * Snapshot of fileEntries taken when a file is opened. It fixes the order used by next/prev
     * and the "IM: n / total" counter, and it holds files only, so stepping never lands on a
     * folder.
     */
    ArrayList<FileEntry> seriesFiles;
    private ListView pathList;
    private TextView pathText;
    LinearLayout listBox;
    LinearLayout viewerBox;
    /**
     * currentFile and keepView remember the last loadImage arguments so reloadCurrent can decode
     * the same file again with the same preserve flag after the character set changes.
     */
    File currentFile;
    boolean keepView;
    SubsamplingScaleImageView imageView;
    Image image = null;
    /**
     * 1 means one-finger drags pan and pinch zooms; 2 means drags change window centre and width
     * through the gesture listener. SetReset, updateModeLabels and onScroll branch on these two
     * values.
     */
    int touchMode = 1;
    boolean showInfo = true;
    /**
     * True while a window drag is in progress. The first scroll event only records the anchor
     * point and sets this; later events adjust the window. ACTION_UP, single taps and the mode
     * buttons clear it so the next drag re-anchors instead of jumping.
     */
    static boolean gestureActive = false;
    int seriesIndex = 0;
    /**
     * Tells loadImage, when it preserves the view, whether the window values in MyApplication
     * replace the file's own defaults. Picking a new file from the list clears it; presets, manual
     * entry and every renderWithWindow call set it.
     */
    boolean presetApplied = false;
    /**
     * Pending choice in the character set dialog; it only takes effect, and is only stored, when
     * Apply is pressed.
     */
    int charsetIndex = 0;
    int defaultMode = 1;
    /**
     * Most recent render task, cancelled before a new one starts so only the latest window values
     * are drawn.
     */
    ImageLoadTask loadTask;
    /**
     * Kept so that a repeated permission check cancels the earlier dialog before showing another,
     * instead of stacking them.
     */
    AlertDialog permissionDialog;
    private AdView adView;
    List<Preset> mrPresets;
    List<Preset> ctPresets;
    /**
     * showToast cancels this before showing a new one, so quick successive messages replace each
     * other rather than queue.
     */
    Toast toast;
    public int counter = 0;

    DicomData dicomData;
    DataSet dataSet;
    /**
     * Collator-based, so names sort by the device locale's rules rather than by raw character
     * codes.
     */
    Comparator nameComparator;
    GestureDetector.SimpleOnGestureListener gestureListener;
    GestureDetector gestureDetector;
    FileListAdapter fileAdapter;
    LinearLayout adContainer;

    /**
     * Only registered below Android 11 by requestStoragePermission; a grant goes through
     * onStorageReady to initStorage, which lists the root folder.
     */
    PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            onStorageReady("4");
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            showToast("Permissions are required for File search.", Toast.LENGTH_SHORT);
        }
    };

    /**
     * initStorage lists the root only while this is true and then sets it back to true. onResume
     * sets it false when a listing already exists, so returning to the app keeps the current
     * folder instead of jumping back to the root.
     */
    boolean firstLoad = true;
    /**
     * Registered during field initialisation because registerForActivityResult must be called
     * before the activity reaches STARTED; results go to onManageStorageResult.
     */
    ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onManageStorageResult(result));

    // Reads the dataset and file meta information and writes them into a new file
    public static void reencodeDicom(File inFile, File outFile) throws IOException {
        DicomData dataSet;
        DicomData meta;
        try (FileInputStream fis = new FileInputStream(inFile)) {
            DicomReader reader = new DicomReader(fis);

            // The data set is read before the file meta information, so the reader must be
            // positioned accordingly; the writer at 161 takes them in the other order.
            dataSet = reader.readDataSet(-1, -1);
            meta = reader.readFileMetaInformation();
            reader.close();
        }

        // Created outside the try so close in the finally only runs on a writer that was actually
        // constructed; loadImage passes the same cache path each time, so each call overwrites the
        // previous copy.
        DicomWriter writer = new DicomWriter(outFile);

        // The writer takes the file meta information first and the data set second, the reverse of
        // the read order.
        try {
            writer.write(meta, dataSet);
        } finally {
            writer.close();
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts physical pixels to density-independent pixels, which the adaptive banner API
        // expects; for example 1080 px at density 2.75 gives 392 dp after truncation.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Returns whole years between two yyyyMMdd strings, taking one year off when the birthday has
     * not yet come in the study year. Birth 19800615 and study 20240614: 2024-1980 = 44, months
     * equal, day 15 > 14, so 43. With study 20240701 the study month is later, so 44 stays. Any
     * parse failure, including null input, returns an empty string, which updateCornerTexts then
     * shows as nothing.
     */
    public static String calculateAge(String studyDate, String birthdate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        try {
            Date studyDt = sdf.parse(studyDate);
            Date birthdayDt = sdf.parse(birthdate);

            Calendar studyCal = Calendar.getInstance();
            Calendar birthCal = Calendar.getInstance();
            studyCal.setTime(studyDt);
            birthCal.setTime(birthdayDt);

            int age = studyCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);

            int studyM = studyCal.get(Calendar.MONTH);
            int birthM = birthCal.get(Calendar.MONTH);
            if (birthM <= studyM) {
                if (studyM == birthM) {
                    int studyD = studyCal.get(Calendar.DAY_OF_MONTH);
                    int birthD = birthCal.get(Calendar.DAY_OF_MONTH);
                    if (birthD > studyD) {
                        age--;
                    }
                }
            } else {
                age--;
            }
            return "" + age;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Throwable is caught so a device where the call fails reports no access;
     * checkStoragePermission then shows the settings dialog instead of crashing.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private boolean hasAllFilesAccess(Context context) { // Android 11～: MANAGE_EXTERNAL_STORAGE
        // 모든 기기에서 API가 존재하진 않으므로 안전하게 체크
        try {
            return Environment.isExternalStorageManager();
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean onViewerTouch(View view, MotionEvent event) {
        // Lifting the finger ends a window drag so the next drag records a fresh anchor; the
        // detector's result is returned as whether the event was consumed.
        if (event.getAction() == MotionEvent.ACTION_UP)
            gestureActive = false;
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Runs after each frame delay. Pause, Finder, Back, next/prev and onPause clear playing, which
     * ends the chain here. The next frame number may pass the last frame; showFrame wraps it to 0.
     */
    private void onFrameTimer(int snapshotFrame) {
        if (playing) {
            showFrame(snapshotFrame + 1);
        }
    }

    private void onCharsetSelected(DialogInterface dialog, int which) {
        charsetIndex = which;
    }

    private void applyCharset(DialogInterface dialog, int which) {
        setCharacterSet(charsetIndex);
        // The key spelling must match the reads in SetCharset and onCreate, or the saved choice
        // would not be found.
        PrefStore.putInt("DeafultCharset", charsetIndex, this);
        // Redecodes the open file so header strings are reread under the new character set.
        reloadCurrent();
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
    }

    private void applyManualPreset(EditText wwwEdit,
                                   EditText wwcEdit,
                                   AlertDialog dialog,
                                   View view) {
        // Both fields are parsed before any state changes; an empty or non-numeric entry sets
        // error, which leaves the window values alone and keeps the dialog open for correction.
        double ww = 0d;
        double wc = 0d;
        boolean error = false;

        try {
            ww = Double.parseDouble(wwwEdit.getText().toString());
            wc = Double.parseDouble(wwcEdit.getText().toString());
        } catch (Exception ex) {
            error = true;
        }

        if (!error) {
            MyApplication.windowWidth = ww;
            MyApplication.windowCenter = wc;
            renderWithWindow(MyApplication.windowWidth, MyApplication.windowCenter);
            presetApplied = true;
            dialog.dismiss();
        }
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void selectPreset(String modality,
                              DialogInterface dialog,
                              int which) {
        // The viewport is saved first because the asynchronous render restores
        // MyApplication.viewScale and viewCenter after it sets the new bitmap.
        MyApplication.viewCenter = imageView.getCenter();
        MyApplication.viewScale = imageView.getScale();

        // which indexes the same list SetPreset built for this modality, so the list order and the
        // dialog item order must stay aligned.
        if (modality.equals("MR")) {
            MyApplication.windowWidth = mrPresets.get(which).width;
            MyApplication.windowCenter = mrPresets.get(which).level;
            renderWithWindow(MyApplication.windowWidth, MyApplication.windowCenter);
        } else if (modality.equals("CT")) {
            MyApplication.windowWidth = ctPresets.get(which).width;
            MyApplication.windowCenter = ctPresets.get(which).level;
            renderWithWindow(MyApplication.windowWidth, MyApplication.windowCenter);
        }

        presetApplied = true;
        dialog.dismiss();
    }

    private void onFileItemClick(AdapterView<?> parent,
                                 View view,
                                 int position,
                                 long id) {
        String backMarker = "...";

        // Tapping the "..." entry behaves exactly like the Back button, moving one folder up.
        if (displayEntries.get(position).name.equals(backMarker)) {
            onBackPressed();
            return;
        }

        File selected = new File(
                currentDir,
                displayEntries.get(position).name
        );

        // Anything that is not a regular file is treated as a folder to open, including entries
        // that no longer exist.
        if (!selected.isFile()) {
            // フォルダを開く
            currentDir = new File(
                    currentDir,
                    displayEntries.get(position).name
            );

            // When listFiles returns null, currentDir has already moved and the two lists have
            // been cleared, but displayEntries and the path label keep their previous contents.
            File[] entries = currentDir.listFiles(
                    new FileListFilter()
            );

            folderEntries.clear();
            fileEntries.clear();

            if (entries != null) {
                for (File f : entries) {
                    String fileName = f.getName();
                    FileEntry entry = new FileEntry();
                    entry.name = fileName;

                    if (f.isDirectory()) {
                        entry.type = 0;
                        folderEntries.add(entry);
                        Collections.sort(folderEntries, nameComparator);
                    } else {
                        entry.type = 1;
                        fileEntries.add(entry);
                        Collections.sort(fileEntries, nameComparator);
                    }
                }

                displayEntries.clear();

                // The back marker is offered in every folder below rootPath, so the user cannot
                // climb above the selected storage root through the list.
                if (!rootPath.equals(currentDir.getAbsolutePath())) {
                    FileEntry back = new FileEntry();
                    back.type = 0;
                    back.name = backMarker;
                    displayEntries.add(back);
                }

                displayEntries.addAll(folderEntries);
                displayEntries.addAll(fileEntries);

                fileAdapter.notifyDataSetChanged();
                pathText.setText("PATH : " + currentDir.toString());
            }
        } else {
            // ファイル選択
            presetApplied = false;
            seriesFiles.clear();
            seriesFiles.addAll(fileEntries);
            imageDir = new File(currentDir.getAbsolutePath());
            playing = false;
            currentFrame = 0;
            // preserve=false makes loadImage switch to the viewer and reset zoom, touch mode and
            // inversion.
            loadImage(selected, false);
        }
    }

    private void onPermissionDialogClick(Context context,
                                         DialogInterface dialog,
                                         int which) {
        // Allow opens the system all-files access screen for this package; the outcome is picked
        // up when onResume checks again. Deny leaves the app, since browsing needs the permission.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                );
                intent.setData(
                        Uri.fromParts(
                                "package",
                                context.getPackageName(),
                                null
                        )
                );
                context.startActivity(intent);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                showToast(
                        getString(R.string.not_permit),
                        Toast.LENGTH_LONG
                );
                finish();
                break;
        }
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onStorageSelected(ArrayList<String> storageRoots,
                                   DialogInterface dialog,
                                   int which) {
        // Index 0 gets the phone icon and any later index the SD card icon, matching
        // getStorageRoots, which puts the primary storage first when it is mounted.
        if (storageRoots.size() > 0) {
            rootPath = storageRoots.get(which);
            ImageButton button =
                    findViewById(R.id.btn_device);

            button.setImageResource(
                    which > 0 ? R.drawable.sdcard : R.drawable.phone
            );

            showToast(
                    storageRoots.get(which),
                    Toast.LENGTH_SHORT
            );

            // Lists the newly chosen root; onResume does not override it because initStorage only
            // sets rootPath while null.
            loadRootDirectory();
        }
    }

    private void onManageStorageResult(ActivityResult result) {
        // Any result other than RESULT_OK leaves storage uninitialised until the next successful
        // check.
        if (result.getResultCode() == RESULT_OK) {
            initStorage();
        }
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
    }

    private void loadPortraitBanner() {
        loadBanner(false);
    }

    private void loadLandscapeBanner() {
        loadBanner(true);
    }

    /**
     * Builds a fresh ad view each call and replaces whatever the container held, so rotation never
     * leaves two banners. Landscape uses the fixed SMART_BANNER size and portrait the adaptive
     * width from getAdSize. Any failure is only logged, leaving the container with no ad.
     */
    private void loadBanner(boolean landscape) {
        try {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            adContainer.removeAllViews();
            adContainer.addView(adView);

            if (landscape) {
                adView.setAdSize(AdSize.SMART_BANNER);
            } else {
                AdSize currentSize = getAdSize();
                adView.setAdSize(currentSize);
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isImageLoaded() {
        // Uses the header object as the loaded marker; a file whose pixels decoded but whose
        // header read failed counts as not loaded for every button that checks this.
        if (dicomData == null) {
            showToast("Not loaded images.", Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    private void loadRootDirectory() {
        // currentDir is built from rootPath here, so the check at 498 only adds the back marker
        // when rootPath differs from its own absolute form; the roots set by initStorage and the
        // storage picker are already absolute.
        currentDir = new File(rootPath);
        // Unlike folder navigation, this listing passes no filter, and no extension filter is
        // applied anywhere, so every entry of the root is shown.
        File[] entries = currentDir.listFiles();

        folderEntries.clear();
        fileEntries.clear();

        if (entries != null) {
            for (File f : entries) {
                String name = f.getName();
                FileEntry entry = new FileEntry();
                entry.name = name;

                if (f.isDirectory()) {
                    entry.type = 0;
                    folderEntries.add(entry);
                    Collections.sort(folderEntries, nameComparator);
                } else {
                    entry.type = 1;
                    fileEntries.add(entry);
                    Collections.sort(fileEntries, nameComparator);
                }
            }
        }

        displayEntries.clear();

        if (!rootPath.equals(currentDir.getAbsolutePath())) {
            FileEntry back = new FileEntry();
            back.type = 0;
            back.name = "...";
            displayEntries.add(back);
        }

        displayEntries.addAll(folderEntries);
        displayEntries.addAll(fileEntries);
        fileAdapter.notifyDataSetChanged();
        pathText.setText("PATH : " + rootPath);

        // The toast appears only when the root has no entries at all.
        if (displayEntries.size() < 1) {
            showToast("No *.dcm file found.", Toast.LENGTH_SHORT);
        }
    }

    public void checkMonochromeInvert() {
        String photometric = "";

        try {
            // Reads the photometric interpretation; if the tag is missing or unreadable the empty
            // default leaves the flag false.
            photometric = dataSet.getString(new TagId(0x28, 0x4), 0);
        } catch (Exception ex) {
        }

        // MONOCHROME1 stores low values as bright, so such images start with the invert label
        // shown even though no inversion has been applied by the user.
        MyApplication.monochromeInverted = photometric.equals("MONOCHROME1");
    }

    public String getExtension(String fileName) {
        // The result includes the dot and takes only the last one: "scan.v2.dcm" gives ".dcm",
        // "README" gives "", and ".dcm" alone gives ".dcm".
        int lastIndex =
                fileName.lastIndexOf('.');
        return lastIndex == -1
                ? ""
                : fileName.substring(lastIndex);
    }

    public void PlayImage(View v) {
        TextView playBtn = findViewById(R.id.btn_Play);

        if (!playing) {
            // Saves the viewport before playback because every frame render restores it, keeping
            // zoom and position steady across frames.
            MyApplication.viewCenter = imageView.getCenter();
            MyApplication.viewScale = imageView.getScale();
            playing = true;
            // Starts from the current frame; showFrame schedules each following frame itself.
            showFrame(currentFrame);
            playBtn.setText("Pause");
        } else {
            playing = false;
            playBtn.setText("Play");
        }
    }

    public void SetCharset(View v) {
        // The array order must match the cases in setCharacterSet, because only the chosen index
        // is stored and later turned back into a charset.
        String[] charsets = new String[]{
                "ISO_646",
                "ISO_8859_1",
                "ISO_8859_2",
                "ISO_8859_3",
                "ISO_8859_4",
                "ISO_8859_5",
                "ISO_8859_6",
                "ISO_8859_7",
                "ISO_8859_8",
                "ISO_8859_9",
                "JIS_X_201",
                "TIS_620",
                "JIS_X_208",
                "JIS_X_212",
                "KS_X_1001",
                "GB2312",
                "UTF_8",
                "GB18030"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Default Character Set");

        // -1 is treated as no saved choice, which preselects the first entry.
        int savedIndex = PrefStore.getInt("DeafultCharset", this);
        if (savedIndex == -1) {
            savedIndex = 0;
        }

        builder.setSingleChoiceItems(charsets, savedIndex, (dialog, which) -> onCharsetSelected(dialog, which))
                .setPositiveButton("Apply", (dialog, which) -> applyCharset(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> onCancelClick(dialog, which));

        builder.show();
    }

    public void SetDicomInfo(View v) {
        // With no header loaded there is nothing to show, so the toggle is ignored.
        if (dicomData == null) return;

        showInfo = !showInfo;
        updateInfoOverlay();
    }

    public void SetDicomTags(View v) {
        Intent intent = new Intent(MainActivity.this, DicomTagsActivity.class);
        startActivity(intent);
    }

    public void SetFinder(View v) {
        // Going back to the list also stops playback so no frame timer keeps redrawing a hidden
        // viewer.
        listBox.setVisibility(View.VISIBLE);
        viewerBox.setVisibility(View.GONE);
        ImageButton btn_device = findViewById(R.id.btn_device);
        Button btn_root = findViewById(R.id.btn_goroot);
        btn_device.setVisibility(View.VISIBLE);
        btn_root.setVisibility(View.VISIBLE);
        TextView playBtn = findViewById(R.id.btn_Play);
        playing = false;
        playBtn.setText("Play");
    }

    public void SetInvert(View v) {
        if (!isImageLoaded()) return;

        // Only colour spaces accepted by SupportChecker can be inverted; others just get a toast
        // and keep their current rendering.
        String colorSpace = image.getColorSpace();

        if (SupportChecker.isSupported(colorSpace)) {
            // Both branches rebuild the bitmap from the current window values, so toggling
            // inversion never loses a window change; the viewport is saved and reapplied because
            // setImage resets zoom.
            if (MyApplication.invertApplied == false) {
                MyApplication.viewCenter = imageView.getCenter();
                MyApplication.viewScale = imageView.getScale();

                long imageWidth = image.getWidth();
                long imageHeight = image.getHeight();

                ImageSource ims;
                TransformsChain chain = TransformHelper.buildWindowedChain(
                        colorSpace, dataSet, image, imageWidth, imageHeight,
                        MyApplication.windowWidth, MyApplication.windowCenter);

                ims = ImageSource.bitmap(
                        TransformHelper.renderInvertedBitmap(chain, image)
                );

                imageView.setImage(ims);
                imageView.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
                MyApplication.invertApplied = true;
            } else {
                MyApplication.viewCenter = imageView.getCenter();
                MyApplication.viewScale = imageView.getScale();

                long imageWidth = image.getWidth();
                long imageHeight = image.getHeight();
                TransformsChain transforms = TransformHelper.buildWindowedChain(
                        colorSpace, dataSet, image, imageWidth, imageHeight,
                        MyApplication.windowWidth, MyApplication.windowCenter);
                imageView.setImage(
                        ImageSource.bitmap(
                                TransformHelper.renderBitmap(transforms, image)
                        )
                );

                imageView.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
                MyApplication.invertApplied = false;
            }

            // monochromeInverted drives only the label and starts from the photometric check, so
            // for a MONOCHROME1 file the label shows at load and disappears after the first
            // toggle.
            MyApplication.monochromeInverted = !MyApplication.monochromeInverted;

            if (MyApplication.monochromeInverted) {
                TextView invertLabel = findViewById(R.id.a_invert);
                invertLabel.setVisibility(View.VISIBLE);
                invertLabel.bringToFront();
            } else {
                TextView invertLabel = findViewById(R.id.a_invert);
                invertLabel.setVisibility(View.GONE);
            }
        } else {
            showToast("Not yet supported.", Toast.LENGTH_SHORT);
        }

        updateCornerTexts(this);
        gestureActive = false;
    }

    public void SetMakeOneSeries(View v) {
        // In series mode next/prev keep the viewport, window and inversion across files; otherwise
        // each step loads as if newly picked from the list.
        seriesMode = !seriesMode;

        ImageView prevBtn = findViewById(R.id.btn_PrevImage);
        ImageView nextBtn = findViewById(R.id.btn_NextImage);
        TextView seriesLabel = findViewById(R.id.a_isOne);

        if (seriesMode) {
            prevBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.VISIBLE);
            seriesLabel.setVisibility(View.VISIBLE);
            showToast("Assumed a list of files in the current path as one series.", Toast.LENGTH_LONG);
        } else {
            prevBtn.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
            seriesLabel.setVisibility(View.GONE);
        }

        updateCornerTexts(this);
    }

    public void SetManualPreset(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        EditText wwcEdit = dialogView.findViewById(R.id.wwc);
        EditText wwwEdit = dialogView.findViewById(R.id.www);
        Button apply_btn = dialogView.findViewById(R.id.btn_apply);
        Button cancel_btn = dialogView.findViewById(R.id.btn_cancel);

        // The fields are prefilled with the current values, so Apply without edits redraws the
        // same window.
        wwcEdit.setText("" + MyApplication.windowCenter);
        wwwEdit.setText("" + MyApplication.windowWidth);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        apply_btn.setOnClickListener(applyView -> applyManualPreset(wwwEdit, wwcEdit, dialog, applyView));
        cancel_btn.setOnClickListener(cancelView -> dismissDialog(dialog, cancelView));
        dialog.show();
    }

    /**
     * Restores pan and pinch zoom, which SetWindowLevel disabled, and ends any window drag.
     */
    public void SetPan(View v) {
        if (!isImageLoaded()) return;

        touchMode = 1;
        imageView.setPanEnabled(true);
        imageView.setZoomEnabled(true);
        gestureActive = false;
        updateModeLabels();
    }

    public void SetPreset(View v) {
        if (!isImageLoaded()) return;

        // Reads the modality; only MR and CT have preset tables, and any other value ends with a
        // toast before a dialog is built.
        String modality = dicomData.getString(0x80060);
        List<String> presetList = new ArrayList<>();

        if (modality.equals("MR")) {
            for (Preset preset : mrPresets) {
                // Labels show the values as doubles, so the CT Abdomen entry reads "Abdomen
                // (W:350.0 L:20.0)".
                presetList.add(preset.name + " (W:" + preset.width + " L:" + preset.level + ")");
            }
        } else if (modality.equals("CT")) {
            for (Preset preset : ctPresets) {
                presetList.add(preset.name + " (W:" + preset.width + " L:" + preset.level + ")");
            }
        } else {
            showToast("Not supported modality. Supported type is [CT,MR].", Toast.LENGTH_SHORT);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Preset Filter");
        builder.setItems(presetList.toArray(new String[presetList.size()]),
                (dialog, which) -> selectPreset(modality, dialog, which));
        builder.show();
    }

    /**
     * In pan mode only zoom and position reset. In window mode the file's default chain returns
     * and zoom is kept. buildChain stores the file's window values again, so the next drag starts
     * from them.
     */
    public void SetReset(View v) {
        if (!isImageLoaded()) return;

        String colorSpace = image.getColorSpace();
        long imageWidth = image.getWidth();
        long imageHeight = image.getHeight();

        // Pan mode resets only the viewport and stores the reset scale and centre so later renders
        // keep them.
        if (touchMode == 1) {
            imageView.resetScaleAndCenter();
            MyApplication.viewCenter = imageView.getCenter();
            MyApplication.viewScale = imageView.getScale();
        } else if (touchMode == 2) {
            // Window mode clears presetApplied so a preserved reload after this uses the file's
            // default window again.
            presetApplied = false;
            TransformsChain transforms1 = TransformHelper.buildChain(
                    colorSpace, dataSet, image, imageWidth, imageHeight);

            if (MyApplication.invertApplied) {
                imageView.setImage(ImageSource.bitmap(
                        TransformHelper.renderInvertedBitmap(transforms1, image)));
            } else {
                imageView.setImage(ImageSource.bitmap(
                        TransformHelper.renderBitmap(transforms1, image)));
            }

            imageView.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
            updateCornerTexts(this);
        }

        gestureActive = false;
    }

    /**
     * Unlike SetReset, this restores the file's default window whatever the touch mode, keeps the
     * current inversion, and stores the viewport the view has after the new bitmap is set.
     */
    public void SetResetAll(View v) {
        if (!isImageLoaded()) return;

        presetApplied = false;
        String colorSpace = image.getColorSpace();
        long imageWidth = image.getWidth();
        long imageHeight = image.getHeight();
        TransformsChain chain = TransformHelper.buildChain(
                colorSpace, dataSet, image, imageWidth, imageHeight);

        if (MyApplication.invertApplied) {
            imageView.setImage(ImageSource.bitmap(
                    TransformHelper.renderInvertedBitmap(chain, image)));
        } else {
            imageView.setImage(ImageSource.bitmap(
                    TransformHelper.renderBitmap(chain, image)));
        }

        MyApplication.viewCenter = imageView.getCenter();
        MyApplication.viewScale = imageView.getScale();
        updateCornerTexts(this);
    }

    public void SetViewer(View v) {
        listBox.setVisibility(View.GONE);
        viewerBox.setVisibility(View.VISIBLE);
        ImageButton btn_device = findViewById(R.id.btn_device);
        Button btn_root = findViewById(R.id.btn_goroot);
        btn_device.setVisibility(View.GONE);
        btn_root.setVisibility(View.GONE);
    }

    public void SetWindowLevel(View v) {
        if (!isImageLoaded()) return;

        String colorSpace = image.getColorSpace();

        // Only supported colour spaces can be windowed, so other images stay in pan mode.
        if (SupportChecker.isSupported(colorSpace)) {
            MyApplication.viewCenter = imageView.getCenter();
            MyApplication.viewScale = imageView.getScale();
            // Pan and zoom are switched off so one-finger drags reach the gesture detector as
            // window changes; the saved scale and centre are reapplied to keep the image where it
            // was.
            imageView.setPanEnabled(false);
            imageView.setZoomEnabled(false);
            imageView.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
            touchMode = 2;
        } else {
            showToast("Not yet supported.", Toast.LENGTH_SHORT);
        }

        gestureActive = false;
        updateModeLabels();
    }

    public void updateModeLabels() {
        TextView panLabel = findViewById(R.id.a_pan);
        TextView wwccLabel = findViewById(R.id.a_wwcc);
        panLabel.setVisibility(View.GONE);
        wwccLabel.setVisibility(View.GONE);

        // Any touchMode other than 1 or 2 leaves both labels hidden.
        if (touchMode == 1) {
            panLabel.setVisibility(View.VISIBLE);
            wwccLabel.setVisibility(View.GONE);
        } else if (touchMode == 2) {
            panLabel.setVisibility(View.GONE);
            wwccLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every cache file whose extension is .dcm in any letter case, which includes the
     * tmp.dcm copy written by loadImage. An unreadable cache folder makes list return null, which
     * throws inside the try and returns false.
     */
    public boolean deleteCachedDicoms(Context context) {
        try {
            File dir = context.getCacheDir();

            if (dir != null && dir.isDirectory()) {
                String[] names = dir.list();
                for (int i = 0; i < names.length; i++) {
                    if (getExtension(names[i]).toUpperCase().equals(".DCM"))
                        new File(dir, names[i]).delete();
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void getPath(View v) {
        // From Android 11 on, a missing all-files access shows the settings dialog and the picker
        // is not opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!checkStoragePermission(this, "getPath")) return;
        }

        if (viewerBox.getVisibility() == View.VISIBLE) {
            showToast("It operates only in [File Search]", Toast.LENGTH_SHORT);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setText("Select Storage");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTextColor(Color.rgb(117, 110, 110));
        float density = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels with rounding: at density 3.0, 10 * 3.0 + 0.5 = 30.5, truncated
        // to 30 px.
        int dpAsPixels = (int) (10 * density + 0.5f);
        title.setPadding(dpAsPixels, dpAsPixels, 0, dpAsPixels);
        builder.setCustomTitle(title);

        StorageAdapter adapter = new StorageAdapter();
        ArrayList<String> list = getStorageRoots();
        adapter.clearItems();

        for (String rootPath : list) {
            adapter.addItem(rootPath);
        }

        adapter.notifyDataSetChanged();
        builder.setNegativeButton("Cancel", (dialog, which) -> closeDialog(dialog, which));
        // The list passed here is the same one the adapter was filled from, so which indexes the
        // right path.
        builder.setAdapter(adapter, (dialog, which) -> onStorageSelected(list, dialog, which));
        builder.show();
    }

    public void goRoot(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Same permission gate as getPath; from Android 11 on, nothing happens until all-files
            // access is granted.
            if (!checkStoragePermission(this, "goRoot")) return;
        }

        try {
            if (viewerBox.getVisibility() == View.VISIBLE) {
                showToast("It operates only in [File Search]", Toast.LENGTH_SHORT);
                return;
            } else {
                showToast("Moved to \"root path\"", Toast.LENGTH_SHORT);
                // An exception while listing, for example without read permission, ends in the
                // permission toast instead of a crash.
                loadRootDirectory();
            }
        } catch (Exception ex) {
            showToast("Permission is required, to open a file.", Toast.LENGTH_SHORT);
        }
    }

    public ArrayList<String> getStorageRoots() {
        ArrayList<String> roots = new ArrayList<>();
        String storageState = Environment.getExternalStorageState();

        // The primary storage is added first only while it is mounted, so index 0 of the result is
        // not always the internal storage.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File primaryDir = Environment.getExternalStorageDirectory();
            roots.add(primaryDir.getAbsolutePath());
        }

        File[] baseDirs = ContextCompat.getExternalFilesDirs(this, null);
        int index = 0;

        for (File dir : baseDirs) {
            // Index 0 of getExternalFilesDirs is the primary app directory and is skipped, and so is
            // a volume that is not available (a null entry).
            if (index > 0 && dir != null) {
                // Keeps the path up to its third slash, the volume root. For
                // "/storage/sdcard1/Android/data/app/files", s1 = 0, s2 = 8 and s3 = 16, giving
                // "/storage/sdcard1/", and getAbsolutePath drops the trailing slash.
                String temp = dir.toString();
                int s1 = temp.indexOf("/");
                int s2 = temp.indexOf("/", s1 + 1);
                int s3 = temp.indexOf("/", s2 + 1);
                String rootPath = temp.substring(s1, s3 + 1);
                File rootDir = new File(rootPath);
                roots.add(rootDir.getAbsolutePath());
            }
            index++;
        }

        return roots;
    }

    /**
     * preserve=true keeps the viewport, the window (when presetApplied) and the inversion, and is
     * used by series stepping and reloadCurrent; preserve=false switches to the viewer and resets
     * zoom, touch mode and inversion to the file's defaults. Failures are reported in the corner
     * texts and a toast rather than thrown.
     */
    public void loadImage(File targetImage, boolean preserve) {
        currentFile = targetImage;
        keepView = preserve;

        // Captures the viewport before the new bitmap resets it, so step-through keeps the same
        // zoom.
        if (preserve && imageView != null) {
            MyApplication.viewScale = imageView.getScale();
            MyApplication.viewCenter = imageView.getCenter();
        }

        boolean errorFlag = false;

        // Matches by name only; if the file is not in seriesFiles, seriesIndex keeps its previous
        // value.
        for (int i = 0; i < seriesFiles.size(); i++) {
            FileEntry entry = seriesFiles.get(i);
            if (entry.name.equals(targetImage.getName())) {
                seriesIndex = i;
                break;
            }
        }

        try {
            MyApplication.currentFilePath = targetImage.getAbsolutePath();
            // The file is first rewritten into the cache and both imebra and DicomReader read that
            // copy, never the original file.
            File outf = new File(getCacheDir().getAbsolutePath() + File.separator + "tmp.dcm");
            MainActivity.reencodeDicom(targetImage, outf);

            CodecFactory.setMaximumImageSize(100000, 100000);
            dataSet = CodecFactory.load(outf.getAbsolutePath());

            try {
                // The modality transform is applied when possible; images that reject it fall back
                // to the raw stored values.
                image = dataSet.getImageApplyModalityTransform(0);
            } catch (Exception ex) {
                image = dataSet.getImage(0);
            }

            try (FileInputStream fisInput = new FileInputStream(outf)) {
                DicomReader dr = new DicomReader(fisInput);
                dicomData = dr.readDataSet(-1, -1);
                dr.close();
            } catch (Exception ex) {
                // On failure no header is kept, so overlays and the frame count show nothing of
                // the previous file.
                dicomData = null;
                ex.printStackTrace();
            }

            LinearLayout playBox = findViewById(R.id.playBox);
            TextView txtFrame = findViewById(R.id.txt_frame_play);

            int frameCount = 1;

            // If the frame count is missing, not an integer, or the header failed to load, the
            // count stays 1 and the play controls are hidden.
            try {
                frameCount = Integer.parseInt(dicomData.getString(0x280008));
            } catch (Exception ex) {
            }

            if (frameCount < 2) {
                playBox.setVisibility(View.GONE);
            } else {
                String msg = "Images : " + "1/" + frameCount;
                txtFrame.setText(msg);
                playBox.setVisibility(View.VISIBLE);
            }

            TransformsChain chain = null;
            String colorSpace = image.getColorSpace();
            long imageWidth = image.getWidth();
            long imageHeight = image.getHeight();

            // A preserved reload uses the stored window only when presetApplied; otherwise
            // buildChain goes back to the file's defaults, and the invert state carries over
            // either way.
            if (preserve == true) {
                if (presetApplied) {
                    chain = TransformHelper.buildWindowedChain(
                            colorSpace, dataSet, image, imageWidth, imageHeight,
                            MyApplication.windowWidth, MyApplication.windowCenter);
                } else {
                    chain = TransformHelper.buildChain(
                            colorSpace, dataSet, image, imageWidth, imageHeight);
                }

                if (MyApplication.invertApplied) {
                    imageView.setImage(ImageSource.bitmap(
                            TransformHelper.renderInvertedBitmap(chain, image)));
                } else {
                    imageView.setImage(ImageSource.bitmap(
                            TransformHelper.renderBitmap(chain, image)));
                }

                imageView.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
            } else {
                listBox.setVisibility(View.GONE);
                viewerBox.setVisibility(View.VISIBLE);
                ImageButton btn_device = findViewById(R.id.btn_device);
                Button btn_root = findViewById(R.id.btn_goroot);
                btn_device.setVisibility(View.GONE);
                btn_root.setVisibility(View.GONE);
                touchMode = 1;
                updateModeLabels();
                chain = TransformHelper.buildChain(
                        colorSpace, dataSet, image, imageWidth, imageHeight);
                imageView.setPanEnabled(true);
                imageView.setZoomEnabled(true);
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE);
                imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
                imageView.setMaxScale(10f);
                imageView.setDoubleTapZoomScale(5f);
                imageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                // Reads the photometric interpretation for the new file and clears any user
                // inversion, so every newly picked file starts uninverted.
                checkMonochromeInvert();
                MyApplication.invertApplied = false;
                imageView.setImage(ImageSource.bitmap(
                        TransformHelper.renderBitmap(chain, image)));

                if (MyApplication.monochromeInverted) {
                    TextView invertLabel = findViewById(R.id.a_invert);
                    invertLabel.setVisibility(View.VISIBLE);
                    invertLabel.bringToFront();
                } else {
                    TextView invertLabel = findViewById(R.id.a_invert);
                    invertLabel.setVisibility(View.GONE);
                }

                // Installed on every fresh load; it replaces any earlier listener on the view.
                imageView.setOnTouchListener((v, event) -> onViewerTouch(v, event));
            }

            updateInfoOverlay();
        } catch (Exception ex) {
            TextView cornerTopRight = findViewById(R.id.cornerRightTop);
            TextView cornerTopLeft = findViewById(R.id.cornerLeftTop);
            TextView cornerBottomRight = findViewById(R.id.cornerRightBottom);
            TextView cornerBottomLeft = findViewById(R.id.cornerLeftBottom);

            String sInfo = "";

            // In series mode a failed file shows a placeholder image, clears three corners and
            // shows its position with Error; outside series mode the previous image stays on
            // screen.
            if (seriesMode) {
                try {
                    sInfo = "IM: Error-> " + (seriesIndex + 1) + " / " + seriesFiles.size();
                    errorFlag = true;
                } catch (Exception ex2) {
                    sInfo = "";
                }
            }

            if (!errorFlag) {
                try {
                    // dicomData may still be from the previous file, so these dimensions can
                    // belong to it.
                    String tagRow = dicomData.getString(0x280010);
                    String tagCol = dicomData.getString(0x280011);
                    sInfo = sInfo + "\n" + tagCol + " x " + tagRow;
                } catch (Exception ex3) {
                }
            } else {
                sInfo = sInfo + "\n ";
            }

            cornerBottomLeft.setText(sInfo);

            if (errorFlag) {
                imageView.setImage(ImageSource.resource(R.drawable.no_image));
                cornerTopRight.setText("");
                cornerTopLeft.setText("");
                cornerBottomRight.setText("");
            }

            showToast("Sorry, failed to open file.\nNot Supported...", Toast.LENGTH_LONG);
        }
    }

    public void initPresets() {
        mrPresets = new ArrayList<>();
        ctPresets = new ArrayList<>();
        Preset preset;

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Abdomen";
        preset.level = 114d;
        preset.width = 258d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Abdomen-T1";
        preset.level = 300d;
        preset.width = 601d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Abdomen-T2";
        preset.level = 230d;
        preset.width = 461d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Brain-T1";
        preset.level = 450d;
        preset.width = 901d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Brain-T2";
        preset.level = 500d;
        preset.width = 1001d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Knee-T1";
        preset.level = 825d;
        preset.width = 1651d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Knee-T2";
        preset.level = 550d;
        preset.width = 1101d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "P-H-T2";
        preset.level = 230d;
        preset.width = 461d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Shoulder-T1";
        preset.level = 465d;
        preset.width = 931d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Shoulder-T2";
        preset.level = 425d;
        preset.width = 851d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Spine-T1";
        preset.level = 230d;
        preset.width = 461d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "MR";
        preset.name = "Spine-T2";
        preset.level = 260d;
        preset.width = 521d;
        mrPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Abdomen";
        preset.level = 20d;
        preset.width = 350d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "BON";
        preset.level = -976d;
        preset.width = 635d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Bone";
        preset.level = 250d;
        preset.width = 2501d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Brain";
        preset.level = 24d;
        preset.width = 149d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Brain";
        preset.level = -148d;
        preset.width = 602d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Chest";
        preset.level = 13d;
        preset.width = 426d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Extra Soft";
        preset.level = -199d;
        preset.width = 4001d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Lung";
        preset.level = -700d;
        preset.width = 1500d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Scout";
        preset.level = -127d;
        preset.width = 603d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Soft Tissue";
        preset.level = 44d;
        preset.width = 286d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Spine";
        preset.level = 50d;
        preset.width = 352d;
        ctPresets.add(preset);

        preset = new Preset();
        preset.modality = "CT";
        preset.name = "Temporal";
        preset.level = 100d;
        preset.width = 700d;
        ctPresets.add(preset);
    }

    int currentFrame = 0;
    int frameTotal = 1;
    Boolean playing = Boolean.FALSE;

    public void showFrame(int frameNumber) {
        // Stored before wrapping, so when playback passes the last frame currentFrame briefly
        // holds the unwrapped number; the next call wraps it the same way.
        currentFrame = frameNumber;

        LinearLayout playBox = findViewById(R.id.playBox);
        TextView txtFrame = findViewById(R.id.txt_frame_play);

        // Reread on every frame; if the header is missing the last known total is kept.
        try {
            frameTotal = Integer.parseInt(dicomData.getString(0x280008));
        } catch (Exception ex) {
        }

        // Delay between frames in milliseconds, taken from the Frame Time tag when present
        int frameDelay = 60;

        // Integer.parseInt rejects a value with a fraction such as "33.3", which leaves the 60 ms
        // default.
        try {
            frameDelay = Integer.parseInt(dicomData.getString(0x181063));
        } catch (Exception ex) {
        }

        // Wraps playback: with 10 frames, a request for frame 10 shows frame 0 and the label reads
        // "Images : 1/10".
        if (frameNumber >= frameTotal) {
            frameNumber = 0;
        }

        // If both reads fail, image keeps the previously decoded frame and that one is drawn
        // again.
        try {
            image = dataSet.getImageApplyModalityTransform(frameNumber);
        } catch (Exception ex) {
            try {
                image = dataSet.getImage(frameNumber);
            } catch (Exception ex2) {
            }
        }

        ImageSource ims;
        String colorSpace = image.getColorSpace();
        long imageWidth = image.getWidth();
        long imageHeight = image.getHeight();
        // Frames are always drawn with the stored window values, so window changes made before
        // playback carry into every frame.
        TransformsChain transforms = TransformHelper.buildWindowedChain(
                colorSpace, dataSet, image, imageWidth, imageHeight,
                MyApplication.windowWidth, MyApplication.windowCenter);

        if (MyApplication.invertApplied) {
            ims = ImageSource.bitmap(
                    TransformHelper.renderInvertedBitmap(transforms, image));
        } else {
            ims = ImageSource.bitmap(
                    TransformHelper.renderBitmap(transforms, image));
        }

        imageView.setImage(ims);
        imageView.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
        String msg = "Images : " + (frameNumber + 1) + "/" + frameTotal;
        txtFrame.setText(msg);
        playBox.setVisibility(View.VISIBLE);

        final int snapshotFrame = frameNumber;
        // The callback gets the frame actually shown, so the next one is that plus one; a Handler
        // built here posts to the main thread's loop.
        new Handler().postDelayed(() -> onFrameTimer(snapshotFrame), frameDelay);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("nm", "" + resultCode);

        // Only logs the returned result; it does not change any viewer or list state.
        if (resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            Log.e("111", selectedImage.getPath() + " " + new Date().getTime());
        }
    }

    /**
     * Back must be pressed twice within 2000 ms at the root to exit: presses at t and t+1500 exit,
     * while t+2500 shows the toast again and restarts the window. The 0 <= timeGap check stops a
     * clock moved backwards from counting as a quick second press.
     */
    private final long backDelay = 2000;
    private long lastBackPress = 0;

    @Override
    public void onBackPressed() {
        // From the viewer, Back returns to the list and stops playback without changing folders.
        if (viewerBox.getVisibility() == View.VISIBLE) {
            viewerBox.setVisibility(View.GONE);
            ImageButton btn_device = findViewById(R.id.btn_device);
            Button btn_root = findViewById(R.id.btn_goroot);
            btn_device.setVisibility(View.VISIBLE);
            btn_root.setVisibility(View.VISIBLE);
            listBox.setVisibility(View.VISIBLE);
            TextView playBtn = findViewById(R.id.btn_Play);
            playing = false;
            playBtn.setText("Play");
        } else {
            // currentDir is null before the first listing, so Back then counts toward exit too.
            if (currentDir == null || rootPath.equals(currentDir.getAbsolutePath())) {
                long current = System.currentTimeMillis();
                long timeGap = current - lastBackPress;

                if (backDelay >= timeGap && 0 <= timeGap) {
                    super.onBackPressed();
                } else {
                    lastBackPress = current;
                    showToast("Press the'Back' button once more to finish.", Toast.LENGTH_SHORT);
                }
            } else {
                //뒤로
                try {
                    // At the filesystem root getParent returns null and new File(null) throws,
                    // which lands in the catch and closes the activity.
                    String parentPath = currentDir.getParent();
                    currentDir = new File(parentPath);

                    // ファイル一覧を取得
                    File[] fileList = currentDir.listFiles(new FileListFilter());

                    // リストをクリアしとく
                    folderEntries.clear();
                    fileEntries.clear();

                    // ファイル一覧をファイルとディレクトリに分ける
                    if (fileList != null) {
                        for (File file : fileList) {
                            String fileName = file.getName();
                            FileEntry file_entry = new FileEntry();
                            file_entry.name = fileName;
                            if (file.isDirectory()) {
                                file_entry.type = 0;
                                folderEntries.add(file_entry);
                                Collections.sort(folderEntries, nameComparator);
                            } else {
                                file_entry.type = 1;
                                fileEntries.add(file_entry);
                                Collections.sort(fileEntries, nameComparator);
                            }
                        }
                    }

                    //ファイ一覧の作成
                    displayEntries.clear();
                    if (!rootPath.equals(currentDir.getAbsolutePath())) {
                        FileEntry file_entry = new FileEntry();
                        file_entry.type = 0;
                        file_entry.name = "...";
                        displayEntries.add(file_entry);
                    }
                    displayEntries.addAll(folderEntries);
                    displayEntries.addAll(fileEntries);

                    fileAdapter.notifyDataSetChanged();
                    pathText.setText("PATH : " + parentPath);
                } catch (Exception ex) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Whenever this runs, zoom is reset and the banner is rebuilt at the size that fits the
        // new orientation.
        if (imageView != null) {
            imageView.resetScaleAndCenter();
        }

        try {
            if (adView != null) adView.destroy();
        } catch (Exception ex) {
        }

        try {
            int orientation = newConfig.orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                loadBanner(true);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                loadBanner(false);
            }
        } catch (Exception ex) {
        }
    }

    boolean seriesMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = findViewById(R.id.renderImage);
        listBox = findViewById(R.id.listbox);
        viewerBox = findViewById(R.id.viewer);
        pathList = findViewById(R.id.pathlist);
        pathText = findViewById(R.id.path);

        // displayEntries must exist before the adapter is created, since the adapter keeps this
        // list.
        displayEntries = new ArrayList<FileEntry>();

        initGestures();
        fileAdapter = new FileListAdapter(this, displayEntries);
        pathList.setAdapter(fileAdapter);

        // These lists and the comparator are created before requestStoragePermission, whose
        // callback can list the root folder and needs them.
        folderEntries = new ArrayList<FileEntry>();
        fileEntries = new ArrayList<FileEntry>();
        seriesFiles = new ArrayList<FileEntry>();

        nameComparator = new Comparator<FileEntry>() {
            private final Collator collator =
                    Collator.getInstance();

            @Override
            public int compare(final FileEntry file1,
                               final FileEntry file2) {
                return collator.compare(file1.name, file2.name);
            }
        };
        initPresets();
        requestStoragePermission();
        // Restores the saved character set before any file is decoded; -1 means none was saved and
        // the library default stays.
        int charSet = PrefStore.getInt("DeafultCharset", this);
        if (charSet != -1) {
            setCharacterSet(charSet);
        }
        MobileAds.initialize(this, initializationStatus -> onMobileAdsInitialized(initializationStatus));
        RequestConfiguration configuration = new RequestConfiguration.Builder().build();
        MobileAds.setRequestConfiguration(configuration);
        adContainer = findViewById(R.id.adView);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Posting defers the banner until the view hierarchy has been set up, instead of
            // building it inside onCreate.
            adContainer.post(() -> loadPortraitBanner());
        } else {
            adContainer.post(() -> loadLandscapeBanner());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gestureActive is static and outlives the activity, so it is cleared here for the next
        // instance.
        gestureActive = false;

        try {
            // Removes the cached copies, tmp.dcm included, so decoded files do not stay in the
            // cache.
            deleteCachedDicoms(this);
        } catch (Exception ex) {
        }

        try {
            if (adView != null) adView.destroy();
        } catch (Exception ex) {
        }
    }

    public void onNextImage(View v) {
        TextView playBtn = findViewById(R.id.btn_Play);
        playing = false;
        playBtn.setText("Play");

        // A one-file series has nothing to step to, so the button only stops playback.
        if (seriesFiles.size() == 1) return;

        // Wraps forward: with 5 files, index 4 goes to 0.
        if (seriesIndex + 1 > seriesFiles.size() - 1) {
            seriesIndex = 0;
        } else {
            seriesIndex++;
        }

        File file = new File(imageDir, seriesFiles.get(seriesIndex).name);

        if (seriesMode) {
            loadImage(file, true);
        } else {
            loadImage(file, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (adView != null) adView.pause();
        } catch (Exception ex) {
        }

        TextView playBtn = findViewById(R.id.btn_Play);
        playing = false;
        playBtn.setText("Play");
    }

    public void onPrevImage(View v) {
        TextView playBtn = findViewById(R.id.btn_Play);
        playing = false;
        playBtn.setText("Play");

        if (seriesFiles.size() == 1) return;

        // Wraps backward: with 5 files, index 0 is set to 5 and decremented to 4, the last file.
        if ((seriesIndex - 1) < 0) {
            seriesIndex = seriesFiles.size();
        }

        seriesIndex--;
        File file = new File(imageDir, seriesFiles.get(seriesIndex).name);

        if (seriesMode) {
            loadImage(file, true);
        } else {
            loadImage(file, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (adView != null) adView.resume();
        } catch (Exception ex) {
        }

        // Below Android 11 access comes from the runtime permission callback instead, so nothing
        // is reloaded here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!checkStoragePermission(this, "onresume")) return;

            // An existing listing makes initStorage skip the reload, keeping the current folder
            // after the app returns.
            if (displayEntries.size() > 0) {
                firstLoad = false;
            }

            onStorageReady("onResume");
        }
    }

    public void reloadCurrent() {
        if (currentFile != null) {
            loadImage(currentFile, keepView);
        }
    }

    public void onStorageReady(String source) {
        // The source argument is not used; every caller gets the same initialisation.
        initStorage();
    }

    public void updateInfoOverlay() {
        TextView dicomInfo = findViewById(R.id.a_info);
        dicomInfo.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        updateCornerTexts(this);
    }

    /**
     * Index order matches the array in SetCharset; any other index, including a stale stored
     * value, falls back to ISO_646.
     */
    public void setCharacterSet(int index) {
        CharsetConfig charsetConfig = null;

        switch (index) {
            case 0:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_646});
                break;
            case 1:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_1});
                break;
            case 2:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_2});
                break;
            case 3:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_3});
                break;
            case 4:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_4});
                break;
            case 5:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_5});
                break;
            case 6:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_6});
                break;
            case 7:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_7});
                break;
            case 8:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_8});
                break;
            case 9:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_8859_9});
                break;
            case 10:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.JIS_X_201});
                break;
            case 11:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.TIS_620});
                break;
            case 12:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.JIS_X_208});
                break;
            case 13:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.JIS_X_212});
                break;
            case 14:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.KS_X_1001});
                break;
            case 15:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.GB2312});
                break;
            case 16:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.UTF_8});
                break;
            case 17:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.GB18030});
                break;
            default:
                charsetConfig = new CharsetConfig(new CharsetConfig.Charset[]{CharsetConfig.Charset.ISO_646});
                break;
        }

        CharsetConfig.setActive(charsetConfig);
    }

    public void initGestures() {
        // Guard so repeated calls keep one listener and one detector.
        if (gestureListener != null) return;

        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            float x1, y1;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only window mode reacts; in pan mode the view handles the drag and this returns
                // the default result.
                if (touchMode == 2) {
                    if (gestureActive == false) {
                        x1 = e1.getX();
                        y1 = e1.getY();
                        gestureActive = true;
                    } else {
                        // Horizontal drag changes the window center, vertical drag the window width
                        if (x1 > e2.getX() && Math.abs(distanceX) > 1) {
                            MyApplication.windowCenter = MyApplication.windowCenter - Math.abs(distanceX);
                            x1 = e2.getX();
                        } else if (x1 < e2.getX() && Math.abs(distanceX) > 1) {
                            MyApplication.windowCenter = MyApplication.windowCenter + Math.abs(distanceX);
                            x1 = e2.getX();
                        }

                        if (y1 > e2.getY() && Math.abs(distanceY) > 1) {
                            MyApplication.windowWidth = MyApplication.windowWidth - Math.abs(distanceY);
                            y1 = e2.getY();
                        } else if (y1 < e2.getY() && Math.abs(distanceY) > 1) {
                            MyApplication.windowWidth = MyApplication.windowWidth + Math.abs(distanceY);
                            y1 = e2.getY();
                        }

                        // Width is clamped at 0 so upward drags cannot make it negative; every
                        // scroll event starts a new render.
                        if (MyApplication.windowWidth <= 0d) MyApplication.windowWidth = 0d;
                        renderWithWindow(MyApplication.windowWidth, MyApplication.windowCenter);
                    }
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                gestureActive = false;
                return super.onSingleTapUp(e);
            }
        };

        gestureDetector = new GestureDetector(this, gestureListener);
    }

    public void updateCornerTexts(Context context) {
        // The cast requires the context to be this activity; ImageLoadTask passes the activity it
        // was given.
        MainActivity mainActivity = (MainActivity) context;
        TextView cornerTopRight = mainActivity.findViewById(R.id.cornerRightTop);
        TextView cornerTopLeft = mainActivity.findViewById(R.id.cornerLeftTop);
        TextView cornerBottomRight = mainActivity.findViewById(R.id.cornerRightBottom);
        TextView cornerBottomLeft = mainActivity.findViewById(R.id.cornerLeftBottom);

        String sInfo = "";

        if (showInfo == false) {
            cornerTopLeft.setVisibility(View.GONE);
            cornerTopRight.setVisibility(View.GONE);
            cornerBottomLeft.setVisibility(View.GONE);
            cornerBottomRight.setVisibility(View.GONE);
            return;
        } else {
            cornerTopLeft.setVisibility(View.VISIBLE);
            cornerTopRight.setVisibility(View.VISIBLE);
            cornerBottomLeft.setVisibility(View.VISIBLE);
            cornerBottomRight.setVisibility(View.VISIBLE);
        }

        try {
            // Each value is read in its own try so a missing tag skips only that part. Values
            // equal to the text "null" are treated as absent.
            String strInfo = dicomData.getString(0x81030);
            if (strInfo != null && strInfo.equals("null") == false) sInfo = sInfo + strInfo;
        } catch (Exception ex) {
        }

        try {
            String strInfo = dicomData.getString(0x80020);

            if (strInfo != null && strInfo.equals("null") == false) {
                // An 8-character date is shown with dashes: "20240115" becomes "2024-01-15"; other
                // lengths are shown unchanged.
                if (strInfo.length() == 8) {
                    strInfo = strInfo.substring(0, 4) + "-" +
                            strInfo.substring(4, 6) + "-" +
                            strInfo.substring(6, 8);
                }

                if (sInfo.length() > 0) sInfo = sInfo + "\n" + strInfo;
                else sInfo = sInfo + strInfo;
            }

            strInfo = dicomData.getString(0x80030);

            if (strInfo != null && strInfo.equals("null") == false) {
                // Shows the first four time characters as HH:MM, so "093015" adds " 09:30". A time
                // shorter than four characters throws here after the date is already added, so
                // only the time is dropped.
                sInfo = sInfo + " " + strInfo.substring(0, 2) + ":" + strInfo.substring(2, 4);
            }
        } catch (Exception ex2) {
        }

        cornerTopRight.setText(sInfo);
        sInfo = "";

        try {
            String strInfo = dicomData.getString(0x80080);
            if (strInfo != null && strInfo.equals("null") == false && strInfo.length() > 0)
                sInfo = sInfo + strInfo;
        } catch (Exception ex3) {
        }

        try {
            String strInfo = dicomData.getString(0x100010);

            if (strInfo != null && strInfo.equals("null") == false) {
                if (strInfo.length() > 0) {
                    sInfo = sInfo + "\n" + strInfo;
                } else {
                    sInfo = sInfo + strInfo;
                }
            }
        } catch (Exception ex5) {
        }

        try {
            String strInfo = dicomData.getString(0x100020);

            if (strInfo != null && strInfo.equals("null") == false) {
                if (strInfo.length() > 0) {
                    sInfo = sInfo + "\n" + strInfo;
                } else {
                    sInfo = sInfo + strInfo;
                }
            }
        } catch (Exception ex6) {
        }

        try {
            String strInfo = dicomData.getString(0x100040);

            if (strInfo != null && strInfo.equals("null") == false) {
                if (strInfo.length() > 0) {
                    sInfo = sInfo + "\n" + strInfo;
                } else {
                    sInfo = sInfo + strInfo;
                }
            }
        } catch (Exception ex7) {
        }

        // Age comes from the study date and birth date through calculateAge; an empty result adds
        // nothing.
        try {
            String studyDate = dicomData.getString(0x80020);
            String birthDate = dicomData.getString(0x100030);
            String ageValue = calculateAge(studyDate, birthDate);

            if (ageValue != null && ageValue.equals("null") == false) {
                if (ageValue.length() > 0) {
                    sInfo = sInfo + " " + ageValue;
                } else {
                    sInfo = sInfo + ageValue;
                }
            }
        } catch (Exception ex8) {
        }

        cornerTopLeft.setText(sInfo.trim());
        sInfo = "";

        try {
            String strInfo = dicomData.getString(0x81090);
            if (strInfo != null && strInfo.equals("null") == false) sInfo = sInfo + strInfo;
        } catch (Exception ex9) {
        }

        try {
            String strInfo = dicomData.getString(0x80070);

            if (strInfo != null && strInfo.equals("null") == false) {
                if (strInfo.length() > 0) {
                    sInfo = sInfo + "\n" + strInfo;
                } else {
                    sInfo = sInfo + strInfo;
                }
            }
        } catch (Exception ex10) {
        }

        // Window values are printed with two decimals in English formatting, so a centre of 40
        // shows "L: 40.00" whatever the device locale.
        if (MyApplication.showWindowValues) {
            String strInfo = "";
            strInfo = strInfo + "L: " + String.format(Locale.ENGLISH, "%.2f", MyApplication.windowCenter) + "\n";
            strInfo = strInfo + "W: " + String.format(Locale.ENGLISH, "%.2f", MyApplication.windowWidth);

            if (sInfo.length() > 0) {
                sInfo = sInfo + "\n" + strInfo;
            } else {
                sInfo = sInfo + strInfo;
            }
        }

        cornerBottomRight.setText(sInfo);
        sInfo = "";

        // Outside series mode sInfo starts empty, so the dimensions land on the second line as
        // "\n512 x 512"; columns come first.
        if (seriesMode) {
            try {
                sInfo = "IM: " + (seriesIndex + 1) + " / " + seriesFiles.size();
            } catch (Exception ex) {
            }
        }

        try {
            String tagRow = dicomData.getString(0x280010);
            String tagCol = dicomData.getString(0x280011);
            sInfo = sInfo + "\n" + tagCol + " x " + tagRow;
        } catch (Exception ex) {
        }

        cornerBottomLeft.setText(sInfo);
    }

    public void showToast(String msg, int length) {
        try {
            // Cancelling the previous toast before showing the new one keeps only the latest
            // message visible.
            if (toast != null) toast.cancel();
            toast = Toast.makeText(this, msg, length);
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void initStorage() {
        // The imebra native library must be loaded before any CodecFactory call; loading an
        // already loaded library again does nothing.
        System.loadLibrary("imebra_lib");

        // 내부 스토리지 경로. Set on the first load only, so a root picked in the storage dialog
        // stays across resumes.
        if (rootPath == null) rootPath =
                Environment.getExternalStorageDirectory().toString();

        externalRoot =
                Environment.getExternalStorageDirectory().toString();

        // Lists the root unless onResume cleared firstLoad, then sets the flag back so the next
        // call lists again unless cleared once more.
        if (firstLoad) {
            loadRootDirectory();
        }

        firstLoad = true;

        // The click listener is attached only here, so list taps do nothing until storage has been
        // initialised.
        pathList.setOnItemClickListener((parent, view, position, id) ->
                onFileItemClick(parent, view, position, id)
        );
    }

    public void renderWithWindow(double ww1, double wc1) {
        // Cancelling the earlier task keeps its onPostExecute from running, so during fast drags
        // only the newest window values get drawn.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // The constructor takes centre before width, the reverse of this method's parameters;
        // swapping them would draw with the values exchanged.
        loadTask = new ImageLoadTask(this, image, wc1, ww1, imageView);
        loadTask.execute(null, null, null);
        presetApplied = true;
    }

    public boolean checkStoragePermission(Context context, String source) {
        // 1) API 29 이하: READ/WRITE 런타임 권한 사용
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        }

        // 2) Android 11+ (API 30+): 모든 파일 접근 권한 확인
        if (!hasAllFilesAccess(context)) {
            DialogInterface.OnClickListener permissionListener =
                    (dialog, which) -> onPermissionDialogClick(context, dialog, which);

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            // The dialog can't be dismissed by tapping outside; the only ways out are opening the
            // settings screen or leaving the app.
            ab.setTitle(getString(R.string.auth_tit))
                    .setMessage(getString(R.string.auth_content))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.auth_allow), permissionListener)
                    .setNegativeButton(getString(R.string.auth_cancel), permissionListener);

            try {
                if (permissionDialog != null) permissionDialog.cancel();
            } catch (Exception ignore) {
            }

            permissionDialog = ab.create();
            permissionDialog.show();
            permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            // false tells the caller to stop; the source argument is not used.
            return false;
        }

        return true;
    }

    public void requestStoragePermission() {
        // From Android 11 on, access is instead checked in onResume and the button handlers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            TedPermission.create()
                    .setPermissionListener(permissionCallback)
                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
    }

    /**
     * doInBackground does nothing, so decoding and rendering happen in onPostExecute on the UI
     * thread; the task only serves to defer and cancel renders. The image is captured when the
     * task is created, while dataSet and the invert state are read when it runs.
     */
    private class ImageLoadTask extends AsyncTask<Void, Void, Void> {
        Context context;
        Image image;
        double wc;
        double ww;
        SubsamplingScaleImageView view;

        private ImageLoadTask(Context context, Image image,
                              double wc, double ww, SubsamplingScaleImageView imageView) {
            this.context = context;
            this.image = image;
            this.wc = wc;
            this.ww = ww;
            this.view = imageView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            TransformsChain transforms;

            // With no image only the viewport is restored and the corner texts are not updated.
            if (image != null) {
                String colorSpace = image.getColorSpace();
                long imageWidth = image.getWidth();
                long imageHeight = image.getHeight();
                transforms = TransformHelper.buildWindowedChain(
                        colorSpace, dataSet, image,
                        imageWidth, imageHeight, ww, wc);

                if (MyApplication.invertApplied) {
                    view.setImage(ImageSource.bitmap(
                            TransformHelper.renderInvertedBitmap(transforms, image)));
                } else {
                    view.setImage(ImageSource.bitmap(
                            TransformHelper.renderBitmap(transforms, image)));
                }

                updateCornerTexts(context);
            }

            // Reapplies the stored viewport because setImage resets scale and centre.
            view.setScaleAndCenter(MyApplication.viewScale, MyApplication.viewCenter);
        }

        @Override
        protected void onPreExecute() {
        }
    }

    public static class FileListFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            // Every entry is accepted, hidden ones included, so listings made with this filter
            // match an unfiltered listFiles.
            if (f.isDirectory() || f.isFile()) {
                if (f.isHidden()) {
                    return true;
                }
            }
            return true;
        }
    }
}
