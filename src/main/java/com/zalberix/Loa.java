package com.zalberix;

import java.io.File;

/**
 * Knows where the Loa folder is.
 */
public class Loa {

    private Loa() {
    }

    /**
     * Get the Loa folder in the user's home directory, creating it if it is missing.
     * <p/>
     * It is "Loa" on Mac OS and ".Loa" elsewhere, as LoaPost names its own folder.
     */
    public static File getWorkingDirectory() {
        boolean onMacOS = System.getProperty("os.name").toLowerCase().startsWith("mac os");
        File workingDirectory = new File(System.getProperty("user.home"), onMacOS ? "Loa" : ".Loa");
        workingDirectory.mkdirs();
        return workingDirectory;
    }
}
