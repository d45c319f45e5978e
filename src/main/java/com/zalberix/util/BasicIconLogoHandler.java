package com.zalberix.util;

import com.zalberix.nahanni.shared.util.Logger;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class BasicIconLogoHandler {

    private BasicIconLogoHandler() {
    }

    /**
     * Fetch an image icon of the given name.
     * <p/>
     * Use fileName as a lookup to get the image from local resources or to go get it
     * from the download server.
     * <p/>
     * This class keeps no cache. It is the caller's responsibility to call as
     * infrequently as possible.
     */
    public static ImageIcon fetchIconImage(String fileName, int size) {
        // Looks in the active directory after bundled resources and before the server.
        return fetchIconImage(GenericAutomagicUpgrader.getActiveDirectoryHandle(), fileName, size);
    }

    /**
     * Fetch an image icon of the given name, from logos from the given directory.
     */
    public static ImageIcon fetchIconImage(File directory, String fileName, int size) {

        // First attempt: get it from the resources directory
        URL url = null;
        try {
            // Any failure in the lookup is swallowed, so a null URL simply moves on to the next
            // source.
            url = BasicIconLogoHandler.class.getClassLoader().getResource("com/zalberix/resources/" + fileName);
        } catch (Throwable e) {
        }

        ImageIcon icon = null;
        if (url != null) {
            icon = new ImageIcon(url);
        } else {
            try {
                // Second attempt: get it from the supplied directory
                if (directory != null) {
                    File logoFile = new File(directory, fileName);
                    // The canonical path must also exist, so a link whose target is gone is
                    // skipped.
                    if (logoFile.exists() && new File(logoFile.getCanonicalPath()).exists()) {
                        icon = new ImageIcon(logoFile.getCanonicalPath());
                    }
                }
            } catch (Exception e) {
            }
        }
        if (icon == null) {

            // Third attempt: get it from the server
            try {
                // The server is tried only when neither resources nor the directory gave an icon.
                icon = new ImageIcon(new URL("http://downloads.example/resources/" + fileName));
            } catch (MalformedURLException e) {
                Logger.logErr("unable to fetch icon \"" + fileName + "\"", e);
                return null;
            }
            // An incomplete load, such as a network failure, returns null instead of a broken
            // icon.
            if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                return null;
            }
        }
        // A size of 0 means no scaling; the icon is returned at its natural size.
        if (size == 0) {
            return icon;
        }

        // A height of -1 keeps the aspect ratio, so 80 on a 160x120 image gives 80x60.
        return new ImageIcon(icon.getImage().getScaledInstance(size, -1, Image.SCALE_SMOOTH));

    }
}
