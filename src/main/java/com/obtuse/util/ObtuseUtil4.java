package com.obtuse.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Assorted file, stream and thread utilities.
 */
public class ObtuseUtil4 {

    private ObtuseUtil4() {
    }

    /**
     * Sleep for the given number of milliseconds, returning early if interrupted.
     */
    public static void safeSleepMillis( final long milliseconds ) {
        try {
            Thread.sleep( milliseconds );
        } catch ( InterruptedException e ) {
            // just return early
        }
    }

    public static byte[] readEntireFile( final String fileName, final int maxLength, final boolean verbose ) {
        return readEntireFile( new File( fileName ), maxLength, verbose );
    }

    /**
     * Read at most maxLength bytes of a file.
     *
     * @return the bytes read, or null if the file can't be read.
     */
    public static byte[] readEntireFile( final File file, final int maxLength, final boolean verbose ) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream( file );
            return readEntireStream( fis, maxLength, verbose );
        } catch ( IOException e ) {
            if ( verbose ) {
                System.err.println( "unable to read \"" + file + "\":  " + e );
            }
            return null;
        } finally {
            closeQuietly( fis );
        }
    }

    /**
     * Read at most maxLength bytes of a stream.
     *
     * @return the bytes read, or null if the stream is null or can't be read.
     */
    public static byte[] readEntireStream( final InputStream is, final int maxLength, final boolean verbose ) {
        if ( is == null ) {
            return null;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[ 4096 ];
        try {
            while ( bytes.size() < maxLength ) {
                final int rLen = is.read( buffer, 0, Math.min( buffer.length, maxLength - bytes.size() ) );
                if ( rLen < 0 ) {
                    break;
                }
                bytes.write( buffer, 0, rLen );
            }
        } catch ( IOException e ) {
            if ( verbose ) {
                System.err.println( "unable to read stream:  " + e );
            }
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Close something, ignoring null and any exception.
     */
    public static void closeQuietly( final Closeable closeable ) {
        if ( closeable != null ) {
            try {
                closeable.close();
            } catch ( IOException e ) {
                // quietly
            }
        }
    }

    /**
     * Write bytes to a file, replacing what it held.
     *
     * @return true if the bytes were written.
     */
    public static boolean writeBytesToFile( final byte[] bytes, final File file, final boolean verbose ) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream( file );
            fos.write( bytes );
            fos.close();
            return true;
        } catch ( IOException e ) {
            if ( verbose ) {
                System.err.println( "unable to write \"" + file + "\":  " + e );
            }
            return false;
        } finally {
            closeQuietly( fos );
        }
    }

    /**
     * Format bytes as lower-case hexadecimal.
     */
    public static String hexvalue( final byte[] bytes ) {
        final StringBuilder rval = new StringBuilder();
        for ( byte b : bytes ) {
            rval.append( String.format( "%02x", b & 0xff ) );
        }
        return rval.toString();
    }
}
