/*
 * Holds viewer state in public static fields: the current file path, window center and width,
 * display toggles, and view scale and center, shared process-wide by any code.
 */
package com.melvibex.tool.dicomviewer.Util;

import android.app.Application;
import android.graphics.PointF;

public class MyApplication extends Application {
    public static String currentFilePath = null;
    public static double windowCenter = 0;
    public static double windowWidth = 0;
    public static boolean invertApplied = false;
    public static boolean monochromeInverted = false;
    public static boolean showWindowValues = true;
    public static boolean flipEnabled = false;
    public static boolean measuringEnabled = false;
    /**
     * Until assigned, viewScale is 0 and viewCenter is null, so readers must handle both unset
     * values.
     */
    public static float viewScale;
    public static PointF viewCenter;
}
