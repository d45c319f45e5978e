package com.zalberix.util;

/**
 * An interface for downloaders that can be aborted.
 */

public interface LoaDownloader
{
    /**
     * Stops the download in progress without waiting for it to finish.
     */
    void abortNow();
}
