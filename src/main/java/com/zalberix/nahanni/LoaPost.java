package com.zalberix.nahanni;

import com.zalberix.Loa;

import java.io.File;

/**
 * Holds the LoaPost working directory.
 */
public class LoaPost {
    /**
     * Stays null when Loa has no working directory, so callers of getWorkingDirectory must handle
     * null.
     */
    static private File _workingDirectory = null;

    static {
        File loaWorkingDirectory = Loa.getWorkingDirectory();
        if (loaWorkingDirectory != null) {
            // Only a name starting with "mac os" gets the visible folder; every other platform
            // gets the dot-prefixed one.
            String lcOSName = System.getProperty("os.name").toLowerCase();
            boolean onMacOS = lcOSName.startsWith("mac os");
            if (onMacOS) {
                _workingDirectory = new File(loaWorkingDirectory, "LoaPost");
            } else {
                _workingDirectory = new File(loaWorkingDirectory, ".LoaPost");
            }
            // The mkdirs result is ignored, so the directory may still be missing afterwards.
            _workingDirectory.mkdirs();
        }
    }

    private LoaPost() {
    }

    /**
     * Get the working directory for LoaPost.
     * <p>
     * The directory may not currently exist.
     */
    static public File getWorkingDirectory() {
        return _workingDirectory;
    }
}
