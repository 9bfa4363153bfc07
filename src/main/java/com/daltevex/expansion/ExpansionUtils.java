/*
 * Fixed settings for an app expansion file: main and patch version codes, the expected main file
 * size in bytes, the file name, the directory path, and a flag for whether expansion files are
 * used.
 */
package com.daltevex.expansion;

public class ExpansionUtils
{
    public static final int ANDROID_BUILD_GINGERBREAD = 9; // Android API Level 9
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

    /**
     * Must match the version inside sExpansionFileName; change the two together.
     */
    public static final int sExpansionMainVersion = 1001011;
    public static final int sExpansionPatchVersion = 0;
    public static final long sExpansionMainBytes = 268766210;

    public static final String sExpansionFileName = "main.1001011.com.lornevo.mysteriesneverville.obb";
    public static final String sExpansionPath = "/Android/obb/com.lornevo.mysteriesneverville/";

    public static boolean sUsingExpansionFiles = true;

    private static final String sPackageName = "com.lornevo.mysteriesneverville";
}
