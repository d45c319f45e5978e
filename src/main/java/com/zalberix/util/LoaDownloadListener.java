/*
 * Declares the callbacks through which download progress is reported: overall totals, each file's
 * start, received data blocks, and a final success flag.
 */
package com.zalberix.util;

public interface LoaDownloadListener
{
    public void startDownload( int fileCount , int totalSize );

    public void startFile( int index , String serverName , int size , int permissions );

    /**
     * Carries per-block progress, with the block size alongside the file's full size and a running
     * download count.
     */
    public void gotData( String fileName , int blockSize , int fileSize , int downloadCount );

    /**
     * Called when the download has completed.
     */

    public void done( boolean allDownloadedOk );
}
