/*
 * Compares a colour space name exactly with the two monochrome names, so null or a different
 * letter case gives false.
 */
package checker;

/**
 * Tells which colour spaces the window, invert and preset tools handle.
 */
public class SupportChecker {
    /** True for the monochrome colour spaces. */
    public static boolean isSupported(String colorSpace) {
        return "MONOCHROME1".equals(colorSpace) || "MONOCHROME2".equals(colorSpace);
    }
}
