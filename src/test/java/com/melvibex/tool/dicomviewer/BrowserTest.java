/*
 * Drives MainActivity under Robolectric against a small folder tree that is built under
 * DicomFiles.root() before each test. Each test checks the file list, path label, toasts, dialogs
 * and started intents after taps, button handlers and lifecycle changes. The helpers read the
 * adapter's FileEntry names and the label text, so expected values are compared as plain strings.
 * The main looper is idled after dialog clicks so that posted work runs before the assertions.
 */
package com.melvibex.tool.dicomviewer;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.FileEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, permission, file browser, storage selection, viewer switch, banner and clean-up. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private File root;

    @Before
    public void setUp() throws Exception {
        root = DicomFiles.root();
        // Folders, one nested empty folder and a non-DICOM file, so that folder-first order, name
        // sorting and filtering can all be checked.
        new File(root, "beta").mkdir();
        new File(root, "alpha/inner").mkdirs();
        for (String name : new String[]{"z.dcm", "c.dcm", "m.txt", "alpha/a.dcm"}) {
            new File(root, name).createNewFile();
        }
    }

    private static List<String> listed(MainActivity activity) {
        ListView list = activity.findViewById(R.id.pathlist);
        List<String> names = new ArrayList<>();
        // Names in adapter order, which is the order shown on screen.
        for (int i = 0; i < list.getCount(); i++) names.add(((FileEntry) list.getItemAtPosition(i)).name);
        return names;
    }

    private static String path(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.path)).getText().toString();
    }

    @Test
    public void withoutAccessAllowOpensSettingsAndCancelFinishes() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Sets the all-files access app op to errored for this app, so the activity starts without
        // storage access and lists nothing.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = DicomFiles.start();
        assertTrue(listed(activity).isEmpty());

        // The permission dialog's positive button should open the system settings page for this
        // package.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:com.melvibex.tool.dicomviewer", intent.getDataString());

        // Without access, goRoot shows the dialog again; cancelling it shows the refusal toast and
        // finishes the activity.
        activity.goRoot(null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_permit), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startListsRootFoldersFirstThenFilesByName() {
        MainActivity activity = DicomFiles.start();
        // Folders come first, then files, each group sorted by name; non-DICOM files are listed
        // too.
        assertEquals(List.of("alpha", "beta", "c.dcm", "m.txt", "z.dcm"), listed(activity));
        assertEquals("PATH : " + root, path(activity));
    }

    @Test
    public void browseFoldersUpAndDownAndBackTwiceExits() {
        MainActivity activity = DicomFiles.start();
        DicomFiles.tap(activity, "alpha");
        // A subfolder listing starts with a ... row that leads to the parent.
        assertEquals(List.of("...", "inner", "a.dcm"), listed(activity));
        assertEquals("PATH : " + new File(root, "alpha"), path(activity));
        DicomFiles.tap(activity, "inner");
        // An empty folder lists only the parent row.
        assertEquals(List.of("..."), listed(activity));
        DicomFiles.tap(activity, "...");
        assertEquals(List.of("...", "inner", "a.dcm"), listed(activity));
        // Back goes up one folder. At the root, the first Back only shows a toast and the second
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("alpha", listed(activity).get(0));

        activity.onBackPressed();
        // The toast text is matched exactly, spacing included.
        assertEquals("Press the'Back' button once more to finish.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goRootListsRootAndBothRefuseInViewer() {
        MainActivity activity = DicomFiles.start();
        DicomFiles.tap(activity, "alpha");
        activity.goRoot(null);
        assertEquals("Moved to \"root path\"", ShadowToast.getTextOfLatestToast());
        // goRoot from a subfolder returns to the root listing.
        assertEquals("alpha", listed(activity).get(0));

        // In viewer mode a tap still opens the folder, but goRoot and getPath only show a toast.
        activity.SetViewer(null);
        DicomFiles.tap(activity, "beta");
        activity.goRoot(null);
        assertEquals("It operates only in [File Search]", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("..."), listed(activity));
        // Cleared so the next check proves that getPath showed the toast itself.
        ShadowToast.reset();
        activity.getPath(null);
        assertEquals("It operates only in [File Search]", ShadowToast.getTextOfLatestToast());
    }

    /** A device with a memory card and a volume that is not available. */
    @Implements(className = "android.app.ContextImpl")
    public static class CardShadow extends ShadowContextImpl {
        @Override
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Primary storage, a card volume's app-specific folder, and null for a volume that is
            // not available.
            return new File[]{getExternalFilesDir(type), new File("/storage/1A2B-3C4D/Android/data/p/files"), null};
        }
    }

    @Test
    @Config(shadows = CardShadow.class)
    public void pickedStorageIsListedWithItsIconAndKeptOnResume() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DicomFiles.tap(activity, "alpha");
        List<String> roots = activity.getStorageRoots();
        // The card root is that folder with its Android/data part cut off, and the null volume is
        // dropped.
        assertEquals(List.of(root.getAbsolutePath(), "/storage/1A2B-3C4D"), roots);

        ImageButton device = activity.findViewById(R.id.btn_device);
        // Picks each root in turn through the getPath dialog, which lists both.
        for (int which : new int[]{0, 1}) {
            activity.getPath(null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, dialog.getListView().getCount());
            shadowOf(dialog.getListView()).performItemClick(which);
            shadowOf(activity.getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast(roots.get(which)));
            assertEquals("PATH : " + roots.get(which), path(activity));
            // The device button shows the phone icon for the first root and the card icon for the
            // second.
            assertEquals(which == 0 ? R.drawable.phone : R.drawable.sdcard, shadowOf(device.getDrawable()).getCreatedFromResId());
        }
        // After pause and resume, goRoot still uses the last pick, the card.
        controller.pause().resume();
        activity.goRoot(null);
        assertEquals("PATH : /storage/1A2B-3C4D", path(activity));
    }

    @Test
    public void viewerSwitchRotationBannerAndCacheCleanUp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.SetViewer(null);
        // Viewer mode hides the browser list and the storage button, and finder mode shows them
        // again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listbox).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_device).getVisibility());
        activity.SetFinder(null);
        assertEquals(View.GONE, activity.findViewById(R.id.viewer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_goroot).getVisibility());

        LinearLayout ads = activity.findViewById(R.id.adView);
        View banner = ads.getChildAt(0);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Rotation replaces the banner with a new AdView instance and keeps exactly one child.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertNotSame(banner, ads.getChildAt(0));

        File cache = activity.getCacheDir();
        // On destroy, cache files ending in .dcm, in any letter case, are removed and other files
        // stay.
        new File(cache, "tmp.dcm").createNewFile();
        new File(cache, "b.DCM").createNewFile();
        new File(cache, "keep.txt").createNewFile();
        controller.pause().stop().destroy();
        assertFalse(new File(cache, "tmp.dcm").exists());
        assertFalse(new File(cache, "b.DCM").exists());
        assertTrue(new File(cache, "keep.txt").exists());
    }

    @Test
    public void olderApiPermissionCallbackListsRootOrToasts() {
        MainActivity activity = DicomFiles.start();
        DicomFiles.tap(activity, "alpha");
        // The runtime permission callback relists the root when access is granted and shows a
        // toast when it is denied.
        activity.permissionCallback.onPermissionGranted();
        assertEquals("alpha", listed(activity).get(0));
        activity.permissionCallback.onPermissionDenied(List.of("android.permission.READ_EXTERNAL_STORAGE"));
        assertEquals("Permissions are required for File search.", ShadowToast.getTextOfLatestToast());
    }
}
