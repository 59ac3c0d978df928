/*
 * Copies a host folder tree into the emulated storage root, starts MainActivity, and prints the
 * path line and every file-list entry name. It is a manual tool run by name, not a check: nothing
 * is asserted.
 */
package com.melvibex.tool.dicomviewer;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import model.FileEntry;

/**
 * The start, outside the default test run: does the host's part as a device would. Puts the files
 * of the folder given by -Dfolder under the emulated storage root, grants all-files access, starts
 * MainActivity and prints the path line and the entries that the file list shows.
 * Run: mvn -B test -Dtest=Launcher -Dfolder=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws IOException {
        File root = DicomFiles.root();
        // Without -Dfolder, the working directory is copied.
        Path folder = Paths.get(System.getProperty("folder", "."));
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The walk yields the folder itself first, whose empty relative path resolves to
                // the root. Parents always come before children, so directories exist before their
                // files are copied.
                Path target = root.toPath().resolve(folder.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
        MainActivity activity = DicomFiles.start();
        System.out.println(((TextView) activity.findViewById(R.id.path)).getText());
        ListView list = activity.findViewById(R.id.pathlist);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(((FileEntry) list.getItemAtPosition(i)).name);
        }
    }
}
