package com.dravivo.viewer3d.measurement;

/**
 * Tells which platform the JVM runs on, for LibManager's library names.
 */
public class PlatformUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
