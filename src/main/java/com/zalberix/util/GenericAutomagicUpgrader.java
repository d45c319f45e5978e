package com.zalberix.util;

import com.zalberix.Loa;
import com.zalberix.generic.OkPopupMessageWindow;
import com.zalberix.generic.YesNoPopupMessageWindow;
import com.zalberix.nahanni.shared.exceptions.ZalbeRixInvalidDeploymentNameException;
import com.zalberix.nahanni.shared.exceptions.ZalbeRixInvalidPodNameException;
import com.zalberix.nahanni.shared.util.Logger;
import com.zalberix.nahanni.shared.util.Trace4;
import com.obtuse.util.ObtuseUtil4;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * A class that does the low-level work of figuring out which version of the software to run and downloading
 * new versions of the software when they become available.
 */

@SuppressWarnings( "UnusedDeclaration" )
public final class GenericAutomagicUpgrader {

    public final static String TOTALLY_AUTOMAGIC_UPGRADES = "totally_automagic_upgrades";
    public final static String ASK_BEFORE_SWITCHING_UPGRADES = "ask_before_switching";
    public final static String ASK_BEFORE_DOWNLOADING_UPGRADES = "ask_before_downloading";
    public final static String MANUAL_UPGRADES = "manual_upgrades";

    protected static File SOFTWARE_DIRECTORY;

    private static String _deploymentName;  // initialized by the static initializer block

    @SuppressWarnings( { "JavaDoc", "UnusedDeclaration" } )
    protected static final String DOWNLOAD_SOURCE_URL = "downloadSource.url";

    private static String BASE_URL;   // to be initialized by static initializer block

    /**
     * A lock that we hold while the class initializes itself.
     */

    @SuppressWarnings( { "SynchronizationOnStaticField" } )
    protected static final Long _initializationLock = new Long( 0 );

    private static final String UPGRADEMODE_FILENAME = "upgrademode.txt";

    /**
     * The file from which the deployment name is read.
     */

    public final static File DEPLOYMENT_TXT_FILE = new File( Loa.getWorkingDirectory(), "deployment.txt" );

    private static long _latestVersionDownloadTimeStamp = 0;

    private static final String VERSION_STAMP_FILENAME = "intact_version.txt";

    private final static Random _random = new Random();

    /**
     * A lock that we use to make sure that only one thread at a time monkeys around with version and
     * handle files.
     */

    private final static Long _handleLock = new Long( 0 );

    /**
     * true if and only if there is a check for a new version in progress.
     */

    private static volatile boolean _checkInProgress = false;

    /**
     * Set from the UI thread by abortNow and polled by the download thread.
     */
    private static volatile boolean _abortThisDownload;

    /**
     * The deployment name used when no other deployment name has been specified.
     */

    public final static String DEFAULT_DEPLOYMENT_NAME = "default";

    /**
     * This digest is shared and is reset before each use. It is only used by checksumFile, which
     * runs only inside downloadNewVersion under _handleLock.
     */
    private final static MessageDigest _md5;

    private static Integer _podNumber = null;

    static {

        MessageDigest alg = null;
        try {
            // _md5 is final and must be assigned exactly once, hence the local variable. Without
            // MD5 the process exits here.
            alg = MessageDigest.getInstance( "MD5" );
        } catch ( NoSuchAlgorithmException e ) {
            Trace4.emitTrace( "MD5 algorithm not available for AutomagicUpdater", e );
            OkPopupMessageWindow.fatal( "Unable to launch Loa PowerTools because your version of Java does not support MD5 checksums." );
            System.exit( 1 );
        }

        _md5 = alg;

        // This block relies on DEPLOYMENT_TXT_FILE being declared above it, because static
        // initializers run in textual order; moved below, the field would still be null here.
        // DEFAULT_DEPLOYMENT_NAME is a compile-time constant and is usable regardless of position.
        synchronized ( _initializationLock ) {

            byte[] deploymentNameBytes = ObtuseUtil4.readEntireFile( DEPLOYMENT_TXT_FILE, 100, false );

            if ( deploymentNameBytes == null ) {

                deploymentNameBytes = DEFAULT_DEPLOYMENT_NAME.getBytes();
            }

            String deploymentName = cleanupName( deploymentNameBytes, false );
            //noinspection VariableNotUsedInsideIf
            if ( deploymentName == null ) {

                Logger.logErr( "Deployment name in deployment.txt is invalid - ignoring it" );

                // An empty name makes setDeploymentName throw, so an invalid deployment.txt ends
                // up on the default name through the catch below.
                deploymentName = "";
            }
            try {
                deploymentName = setDeploymentName( deploymentName );
            } catch ( ZalbeRixInvalidDeploymentNameException e ) {
                Trace4.emitTrace( "Unable to set deployment name - setting it to the default", e );
                try {
                    deploymentName = setDeploymentName( DEFAULT_DEPLOYMENT_NAME );
                } catch ( ZalbeRixInvalidDeploymentNameException e1 ) {
                    OkPopupMessageWindow.fatal( "Default deployment name is invalid", "Please report this to Loa PowerTools." );
                }

            }

            // The default deployment uses "sw" and "downloads/"; any other name gets its own tree,
            // e.g. "beta2" gives "sw_beta2" and ".../downloads_beta2/". At this point
            // _deploymentName and deploymentName hold the same value. BASE_URL always ends in '/'
            // so version paths are appended directly.
            if ( DEFAULT_DEPLOYMENT_NAME.equals( deploymentName ) ) {
                SOFTWARE_DIRECTORY = new File( Loa.getWorkingDirectory(), "sw" );
                BASE_URL = "http://downloads.vendor.example/sw/downloads/";
            } else {
                SOFTWARE_DIRECTORY = new File( Loa.getWorkingDirectory(), "sw_" + deploymentName );
                BASE_URL = "http://downloads.vendor.example/sw/downloads_" + _deploymentName + "/";
            }
        }
    }

    @SuppressWarnings( { "EmptyClass" } )
    private static class DownloadAbortedException extends Exception {

        DownloadAbortedException() {
            super();
        }

        DownloadAbortedException( final String why ) {
            super( why );
        }

        DownloadAbortedException( final String why, final Throwable e ) {
            super( why, e );
        }
    }

    /**
     * Get the latest download timestamp.
     *
     * @return Returns the latest download timestamp as returned by System.currentTimeMillis() if the latest
     *         download was completed successfully or 0 if there has not been a successful download in the
     *         current execution environment.
     */

    public static long getLatestVersionDownloadTimeStamp() {
        return _latestVersionDownloadTimeStamp;
    }

    @SuppressWarnings( "UnusedDeclaration" )
    public static class ManifestEntry {

        private final String _fileName;

        private final String _md5String;

        private final int _size;

        public ManifestEntry( final String fileName, final String md5String, final int size ) {
            _fileName = fileName;
            _md5String = md5String;
            _size = size;
        }

        public String getFileName() {
            return _fileName;
        }

        public String getMD5String() {
            return _md5String;
        }

        public int getSize() {
            return _size;
        }

        public String toString() {
            return "ManifestEntry( " + _fileName + ", " + _md5String + ", " + _size + " )";
        }
    }

    private GenericAutomagicUpgrader() {
    }

    @SuppressWarnings( "JavaDoc" )
    public static String getActiveVersion() {

        return getVersionString( true );
    }

    public static String getStagingVersion() {
        return getVersionString( false );
    }

    @SuppressWarnings( { "SynchronizationOnLocalVariableOrMethodParameter" } )
    private static String getVersionString( final boolean activeVersion ) {

        // Java monitors are reentrant, so the nested helpers can take _handleLock again without
        // deadlocking.
        synchronized ( _handleLock ) {
            final File handle = getFileHandleWithinDirectory( activeVersion, VERSION_STAMP_FILENAME );

            // The version is the first line of intact_version.txt inside the version directory. It
            // is null when the handle, the directory entry or the stamp is missing, or when the
            // line has a disallowed character.
            return readVersion( handle, "local " + handle + (activeVersion ? " active" : " staging") + " version file" );
        }
    }

    public static File getActiveDirectoryHandle() {
        return getVersionDirectoryHandle( true );
    }

    @SuppressWarnings( { "ResultOfMethodCallIgnored", "SynchronizationOnLocalVariableOrMethodParameter" } )
    private static File getVersionDirectoryHandle( final boolean activeVersion ) {

        synchronized ( _handleLock ) {
            final File activeVersionFile = getVersionHandleFile( activeVersion );

            final String dirName = readVersion( activeVersionFile, "local " + activeVersionFile + " version file" );
            // A missing or empty handle file means there is no such version.
            if ( dirName == null || dirName.length() == 0 ) {
                //noinspection ConstantConditions
                return null;
            }

            return new File( SOFTWARE_DIRECTORY, dirName );
        }
    }

    public static File getFileHandleWithinActiveDirectory( final String fileName ) {
        return getFileHandleWithinDirectory( true, fileName );
    }

    @SuppressWarnings( { "SynchronizationOnLocalVariableOrMethodParameter" } )
    private static File getFileHandleWithinDirectory( final boolean activeVersion, final String fileName ) {

        synchronized ( _handleLock ) {

            final File directory = getVersionDirectoryHandle( activeVersion );

            if ( directory == null ) {
                //noinspection ConstantConditions
                return null;
            }

            return new File( directory, fileName );
        }
    }

    private static File getVersionHandleFile( final boolean activeVersion ) {

        // A version directory is found indirectly. "active.dirname" and "staging.dirname" in
        // SOFTWARE_DIRECTORY hold the name of a subdirectory such as "dl-000042".
        return new File( SOFTWARE_DIRECTORY, (activeVersion ? "active" : "staging") + ".dirname" );
    }

    @SuppressWarnings( { "SynchronizationOnLocalVariableOrMethodParameter" } )
    private static boolean writeVersionHandleFile( final boolean activeVersion, final String dirName ) {

        synchronized ( _handleLock ) {

            final File dirHandleFile = getVersionHandleFile( activeVersion );
            if ( dirHandleFile == null ) {
                Logger.logErr( "unable to get staging directory's handle file" );
                return false;
            }

            // A null dirName removes the handle, and a handle that is already absent counts as
            // success.
            if ( dirName == null ) {
                if ( dirHandleFile.exists() ) {
                    return dirHandleFile.delete();
                } else {
                    return true;
                }
            }

            FileOutputStream os = null;
            try {
                os = new FileOutputStream( dirHandleFile );
                // The trailing newline is harmless because readVersion takes only the first line.
                // Opening the stream truncates any previous contents.
                os.write( (dirName + "\n").getBytes() );
                return true;
            } catch ( IOException e ) {
                Logger.logErr( "unable to write " + (activeVersion ? "active" : "staging") + " handle file " + dirHandleFile, e );
                return false;
            } finally {
                ObtuseUtil4.closeQuietly( os );
            }
        }
    }

    public static boolean isDefaultDeployment() {
        return DEFAULT_DEPLOYMENT_NAME.equals( _deploymentName );
    }

    public static String getDeploymentName() {
        return _deploymentName;
    }

    @SuppressWarnings( {
            "ThrowCaughtLocally",
            "JavaDoc",
            "ParameterHidesMemberVariable"
    } )
    public static String setDeploymentName( final String deploymentName ) throws ZalbeRixInvalidDeploymentNameException {

        // The name is lowercased before storing, so "Beta2" is kept as "beta2". Underscores are
        // rejected.
        final String newName = cleanupName( deploymentName.getBytes(), false );

        if ( newName == null || newName.length() == 0 ) {
            throw new ZalbeRixInvalidDeploymentNameException( "Specified deployment name \"" + deploymentName + "\" is invalid" );
        }

        _deploymentName = newName;

        return _deploymentName;
    }

    /**
     * Get the pod number, which may not have been defined yet.
     *
     * @return Returns the podNumber or null if it has not been defined.
     */

    public static Integer getPossiblyUndefinedPodNumber() {
        return _podNumber;
    }

    public static int getPodNumber() {
        if ( _podNumber == null ) {
            // isPodZero also throws here while the pod number is undefined.
            throw new IllegalArgumentException( "attempt to fetch pod number before it is defined" );
        }
        return _podNumber;
    }

    @SuppressWarnings( { "ThrowCaughtLocally", "JavaDoc", "ParameterHidesMemberVariable" } )
    public static Integer setPodNumber( final Integer podNumber ) throws ZalbeRixInvalidPodNameException {

        // Null clears the pod number, and zero is allowed.
        if ( podNumber != null && podNumber < 0 ) {
            throw new ZalbeRixInvalidPodNameException( "Specified pod number " + podNumber + " is invalid" );
        }

        _podNumber = podNumber;

        return _podNumber;
    }

    @SuppressWarnings( { "ThrowCaughtLocally", "AutoUnboxing", "JavaDoc" } )
    public static Integer setPodNumber( final String podName ) throws ZalbeRixInvalidPodNameException {
        try {
            // A null or non-numeric string becomes ZalbeRixInvalidPodNameException, and "-3"
            // parses but is then rejected as negative.
            return setPodNumber( Integer.parseInt( podName ) );
        } catch ( NumberFormatException e ) {
            throw new ZalbeRixInvalidPodNameException( "Specified pod number string \"" + podName + "\" is invalid", e );
        }
    }

    public static boolean isPodZero() {
        return getPodNumber() == 0;
    }

    public static String getBaseURL() {
        return BASE_URL;
    }

    @SuppressWarnings( { "BooleanMethodIsAlwaysInverted", "SynchronizationOnLocalVariableOrMethodParameter", "DuplicateStringLiteralInspection" } )
    public static boolean isVersionBroken( final boolean activeVersion ) {

        synchronized ( _handleLock ) {

            InputStream sourceURLis = null;
            try {
                final String versionString = getVersionString( activeVersion );           // just to make sure version exists

                if ( versionString == null ) {
                    return false;
                }

                final File fileURL = getFileHandleWithinDirectory( activeVersion, DOWNLOAD_SOURCE_URL );

                if ( fileURL == null ) {
                    return false;
                }

                final byte[] sourceURLbytes = ObtuseUtil4.readEntireFile( fileURL.getCanonicalPath(), 10000, false );

                if ( sourceURLbytes == null ) {
                    return false;
                }

                final String sourceURLstring = new String( sourceURLbytes );

                // The stored source URL is BASE_URL + version + "/", so this asks for
                // ".../<version>/broken". The version counts as broken only when that resource
                // yields exactly the five bytes "toast". A missing version, a missing source file
                // or any IOException means not broken.
                final URL sourceURL = new URL( sourceURLstring + "broken" );

                sourceURLis = sourceURL.openStream();

                final byte[] toastBytes = ObtuseUtil4.readEntireStream( sourceURLis, 5, false );

                if ( toastBytes == null || toastBytes.length != 5 ||
                        toastBytes[ 0 ] != 't' ||
                        toastBytes[ 1 ] != 'o' ||
                        toastBytes[ 2 ] != 'a' ||
                        toastBytes[ 3 ] != 's' ||
                        toastBytes[ 4 ] != 't' ) {
                    return false;
                }
            } catch ( IOException e ) {
                return false;
            } finally {
                ObtuseUtil4.closeQuietly( sourceURLis );
            }

            return true;
        }
    }

    public static boolean isUpgradeMandatory() {

        final String activeVersionString = getActiveVersion();

        if ( activeVersionString == null ) {
            return false;
        }

        if ( isVersionBroken( true ) ) {
            return true;
        }

        return false;
    }

    protected static String readVersion( final InputStream is, final String what ) {

        if ( is == null ) {
            return null;
        }

        final BufferedInputStream bis = new BufferedInputStream( is );
        final LineNumberReader lnr = new LineNumberReader( new InputStreamReader( bis ) );

        try {
            final String currentVersion = lnr.readLine();

            if ( currentVersion == null ) {
                return null;
            }

            // Only the first line counts. An empty first line yields "", not null.
            return checkValidCharacters( currentVersion, what );
        } catch ( IOException e ) {
            //noinspection ConstantConditions
            return null;
        }
    }

    protected static String readVersion( final File file, final String what ) {

        if ( file == null ) {
            return null;
        }

        FileInputStream fs = null;
        try {
            fs = new FileInputStream( file );
            return readVersion( fs, what );
        } catch ( FileNotFoundException e ) {
            // A missing file is the normal case when no version has been installed yet.
            Trace4.event( "FileNotFoundException reading version from file \"" + file + "\"", e );
            //noinspection ConstantConditions
            return null;
        } finally {
            ObtuseUtil4.closeQuietly( fs );
        }
    }

    protected static String readVersion( final URL url, final String what ) {

        if ( url == null ) {
            return null;
        }

        InputStream is = null;
        try {
            is = url.openStream();

            return readVersion( is, what );

        } catch ( IOException e ) {

            Trace4.event( "IOException reading version from URL " + url, e );

            //noinspection ConstantConditions
            return null;

        } finally {

            ObtuseUtil4.closeQuietly( is );
        }
    }

    /**
     * Check that a string contains only valid characters.
     *
     * @param str  the string to be checked for being ok
     * @param what what is str all about, for logging/debugging purposes?
     * @return returns <code>str</code> if it is an ok string, null if not.
     */

    protected static String checkValidCharacters( final String str, final String what ) {

        final char[] chars = str.toCharArray();

        for ( int offset = 0; offset < chars.length; offset++ ) {
            final char ch = chars[ offset ];
            //noinspection ConstantConditions
            if ( "0123456789_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.-".indexOf( ch ) >= 0 ) {

                continue;
            }

            Logger.logErr( "got an invalid character '" + ch + "' at offset " + offset + " in version line from " + what );
            //noinspection ConstantConditions
            return null;
        }

        return str;
    }

    /**
     * Read a manifest from a stream.
     *
     * @param manifestStream an input stream from which the manifest can be read.
     * @param which          a string that documents which manifest this actually is.  This is only used when
     *                       reporting problems.
     * @return Returns a list of manifest entries or null if a file name in the manifest contains invalid characters.
     * @throws IOException if reading a line from the input stream threw.
     */

    protected static List<ManifestEntry> readManifest( final InputStream manifestStream, final String which ) throws IOException {

        final List<ManifestEntry> manifest = new LinkedList<ManifestEntry>();

        final LineNumberReader manifestLNR = new LineNumberReader( new InputStreamReader( manifestStream ) );

        try {
            for ( ; ; ) {
                final String element = manifestLNR.readLine();
                if ( element == null ) {
                    break;
                }
                final String fname;
                final String md5;
                // Lines take the form "name", "name md5" or "name md5 size", e.g. "app.jar <md5>
                // 20480". The size defaults to 1 when absent. A non-numeric size throws
                // NumberFormatException out of this method. A line without a space gets a null
                // md5, which later fails the checksum.
                int size = 1;
                if ( element.indexOf( ' ' ) < 0 ) {
                    Logger.logErr( "manifest line does not contain md5 checksum" );
                    fname = element;
                    md5 = null;
                } else {
                    fname = element.substring( 0, element.indexOf( ' ' ) );
                    final String rest = element.substring( element.indexOf( ' ' ) + 1 );
                    // Only a space after the first character of the rest separates md5 from size.
                    if ( rest.indexOf( ' ' ) > 0 ) {
                        md5 = rest.substring( 0, rest.indexOf( ' ' ) );
                        size = Integer.parseInt( rest.substring( rest.indexOf( ' ' ) + 1 ) );
                    } else {
                        md5 = element.substring( element.indexOf( ' ' ) + 1 );
                    }
                }

                if ( checkValidCharacters( fname, "on line " + manifestLNR.getLineNumber() + " of " + which ) == null ) {
                    // One bad file name discards the whole manifest, not just that line.
                    return null;
                }

                manifest.add( new ManifestEntry( fname, md5, size ) );
            }
        } finally {
            ObtuseUtil4.closeQuietly( manifestLNR );
        }

        return manifest;
    }

    @SuppressWarnings( { "DuplicateThrows", "IOResourceOpenedButNotSafelyClosed" } )
    public static URL[] getClassPath() {

        synchronized ( _handleLock ) {

            final String activeVersion = getVersionString( true );

            if ( activeVersion == null ) {
                Logger.logMsg( "AutomagicUpgrader.getClassPath:  no active version" );
                return null;
            }

            FileInputStream fis = null;
            try {
                final File manifestFile = getFileHandleWithinDirectory( true, "manifest" );

                fis = new FileInputStream( manifestFile );
                final List<ManifestEntry> manifest = readManifest( fis, "active manifest" );

                if ( manifest == null ) {
                    Logger.logMsg( "AutomagicUpgrader.getClassPath:  no active version manifest available" );
                    return null;
                }

                final List<URL> classPathList = new LinkedList<URL>();

                for ( ManifestEntry entry : manifest ) {
                    if ( entry.getFileName().endsWith( ".jar" ) ) {
                        // Only .jar entries go on the class path, in manifest order, resolved
                        // inside the active directory.
                        classPathList.add( new URL( "file:" + getFileHandleWithinDirectory( true, entry.getFileName() ) ) );
                    }
                }

                return classPathList.toArray( new URL[ 0 ] );

            } catch ( IOException e ) {
                Logger.logErr( "caught an IOException while building the classpath", e );
                return null;
            } finally {
                ObtuseUtil4.closeQuietly( fis );
            }
        }
    }

    public static String getCurrentMode() {

        // A missing upgrademode.txt means ask_before_downloading. Underscores are allowed because
        // the mode names contain them, and the result is lowercased with line breaks stripped.
        // Unreadable contents yield null, which matches no mode constant, so checkForNewVersion
        // then downloads without asking.
        byte[] modeBytes = ObtuseUtil4.readEntireFile( new File( Loa.getWorkingDirectory(), UPGRADEMODE_FILENAME ), 100, false );

        if ( modeBytes == null ) {
            modeBytes = ASK_BEFORE_DOWNLOADING_UPGRADES.getBytes();
        }

        return cleanupName( modeBytes, true );
    }

    @SuppressWarnings( { "UnusedDeclaration" } )
    public static void setCurrentMode( final String modeString ) {

        // The file is only rewritten when the mode changes. A null mode deletes it, which reverts
        // to ask_before_downloading. The new mode is written as given, without cleanup.
        final String currentModeString = getCurrentMode();

        final File upgradeModeFile = new File( Loa.getWorkingDirectory(), UPGRADEMODE_FILENAME );

        if ( currentModeString == null ) {
            if ( modeString != null ) {
                ObtuseUtil4.writeBytesToFile( modeString.getBytes(), upgradeModeFile, false );
            }
        } else {
            if ( modeString == null ) {
                //noinspection ResultOfMethodCallIgnored
                upgradeModeFile.delete();
            } else {
                if ( !modeString.equals( currentModeString ) ) {
                    ObtuseUtil4.writeBytesToFile( modeString.getBytes(), upgradeModeFile, false );
                }
            }
        }
    }

    @SuppressWarnings( { "ConstantConditions" } )
    protected static boolean downloadNewVersion( final String newestAvailableVersion, final LoaDownloadListener loaDownloadListener ) throws
            IOException,
            DownloadAbortedException {

        // The flag is cleared before taking the lock so each download starts un-aborted. abortNow
        // sets it without the lock, which is why it is volatile.
        _abortThisDownload = false;

        synchronized ( _handleLock ) {

            final String stagingVersion = getVersionString( false );

            // A staged copy of the same version counts as success without downloading.
            if ( newestAvailableVersion.equals( stagingVersion ) ) {
                return true;                // we've already got the latest version
            }

            // First, get the manifest.  We'll look for "manifest2" first, as this is the new and improved
            // manifest that includes file sizes.  If that file doesn't exist, we fall back to the older
            // "manifest" file.

            String manifestName = "manifest2";
            // A failure to open manifest2 falls back to "manifest". If that also fails, the
            // IOException propagates.
            URL manifestURL = new URL( BASE_URL + newestAvailableVersion + "/" + manifestName );
            InputStream is;
            try {
                is = manifestURL.openStream();
            } catch ( IOException e ) {
                manifestName = "manifest";
                manifestURL = new URL( BASE_URL + newestAvailableVersion + "/" + manifestName );
                is = manifestURL.openStream();
            }
            List<ManifestEntry> manifest = null;
            try {
                manifest = readManifest( is, "new manifest2" );
            } finally {
                ObtuseUtil4.closeQuietly( is );
            }

            if ( manifest == null ) {
                return false;
            }

            // now add a manifest entry for the manifest file that we've just downloaded.

            manifest.add( new ManifestEntry( manifestName, null, 500 ) );
            // getClassPath reads "manifest", not "manifest2", from the active directory, so the
            // old-format file is fetched as well. Its size of 500 only feeds the progress totals.
            // Neither manifest entry carries a checksum; they are skipped at the checksum step.
            if ( "manifest2".equals( manifestName ) ) {
                manifest.add( new ManifestEntry( "manifest", null, 500 ) );
            }

            SOFTWARE_DIRECTORY.mkdirs();

            if ( !SOFTWARE_DIRECTORY.exists() || !SOFTWARE_DIRECTORY.isDirectory() ) {
                Logger.logErr( "unable to create \"" + SOFTWARE_DIRECTORY + "\"" );
                OkPopupMessageWindow.fatal( "Unable to create working directory for managing downloads." );
            }

            String stagingDirName;
            File stagingDir;
            for ( ; ; ) {
                // The mask clears the sign bit, so the decimal digits never carry a leading '-'.
                // Six zeros are prepended so the last six characters always exist even for small
                // values: n = 42 gives "00000042", cut back to "dl-000042". Only a million names
                // are possible, so the loop keeps drawing until mkdir creates a directory that did
                // not exist before.
                long n = _random.nextLong() & 0x7fffffffffffffffL;   // make sure the long is non-negative
                stagingDirName = ("000000" + n);                      // pad it big time... it'll get cut back
                stagingDirName = "dl-" + stagingDirName.substring( stagingDirName.length() - 6 );
                stagingDir = new File( SOFTWARE_DIRECTORY, stagingDirName );

                if ( stagingDir.mkdir() ) {
                    break;      // This is the first time we've seen this particular directory.  We'll use it.
                }
            }

            // Entries without a size count as 1 and the manifest entries as 500. Jars of 20480 and
            // 1000 bytes plus both manifests give 20480 + 1000 + 500 + 500 = 22480.
            int totalBytes = 0;

            for ( ManifestEntry entry : manifest ) {
                totalBytes += entry.getSize( );
            }

            if ( loaDownloadListener != null ) {
                loaDownloadListener.startDownload( manifest.size(), totalBytes );
            }

            boolean worked = false;

            try {

                // Now, get the files
                int fileNumber = 0;
                int sessionBytesSoFar = 0;
                for ( ManifestEntry entry : manifest ) {

                    // Skipped entries are still counted, so file numbers follow manifest
                    // positions.
                    fileNumber++;

                    if ( VERSION_STAMP_FILENAME.equals( entry.getFileName() ) ) {
                        //  can't have versions stamp files accidentally get into the download zone in the download because
                        // that can prevent the thing from booting properly after the upgrade.

                        Logger.logErr( "found a version stamp file while downloading " + newestAvailableVersion + " (ignored)" );
                        continue;
                    }

                    final File localFile = new File( stagingDir, entry.getFileName() );

                    // A file left over from an earlier attempt in this directory is removed first.
                    if ( localFile.exists() ) {
                        // sigh... could have a partial download problem
                        localFile.delete();
                    }

                    // Abort is checked before and after each file. downloadFile also throws
                    // DownloadAbortedException mid-file.
                    if ( _abortThisDownload ) {
                        return false;       // abort aborts and quits and says "screw it, all done with this!".
                    }

                    downloadFile( fileNumber, localFile, new URL( BASE_URL + newestAvailableVersion + "/" + entry.getFileName() ), entry.getSize( ),
                            sessionBytesSoFar, loaDownloadListener );

                    if ( _abortThisDownload ) {
                        return false;       // abort aborts and quits and says "screw it, all done with this!".
                    }

                    // Progress advances by the declared size, not the bytes actually received.
                    sessionBytesSoFar += entry.getSize( );

                    if ( "manifest".equals( entry.getFileName() ) || "manifest2".equals( entry.getFileName() ) ) {
                        // The manifest entries carry no checksum.
                        continue;
                    }

                    // A single checksum mismatch discards the entire staging directory.
                    if ( !checksumFile( localFile, entry.getMD5String() ) ) {
                        deleteDirectoryHierarchy( stagingDir );
                        return false;
                    }
                }

                // Next, stash the url that we're downloading from into the staging directory.

                final File fileURL = new File( stagingDir, DOWNLOAD_SOURCE_URL );

                // isVersionBroken later reads this URL back and appends "broken" to it.
                if ( !ObtuseUtil4.writeBytesToFile( (BASE_URL + newestAvailableVersion + "/").getBytes(), fileURL, false ) ) {
                    Logger.logErr( "unable to write " + fileURL );
                    return false;
                }

                // Finally, write the contents of the version stamp file.  This is sort of akin to throwing
                // the switch and actually making this thing true.

                final File versionStampFile = new File( stagingDir, VERSION_STAMP_FILENAME );

                // The stamp is written only after every file and the source URL are in place.
                // getVersionString reads this file, so a half-filled directory is never reported
                // as a version.
                if ( !ObtuseUtil4.writeBytesToFile( newestAvailableVersion.getBytes(), versionStampFile, false ) ) {
                    Logger.logErr( "unable to write " + versionStampFile );
                    return false;
                }

                // The staging handle is switched last. Until then staging.dirname still names the
                // previous staging directory, which is also what remains after an abort or failure
                // above. The replaced directory stays on disk but is no longer referenced.
                worked = writeVersionHandleFile( false, stagingDirName );
                if ( worked ) {
                    Logger.logMsg( "Version \"" + newestAvailableVersion + "\" of Loa PowerTools software has been downloaded successfully.", null );

                    _latestVersionDownloadTimeStamp = System.currentTimeMillis();
                }

                return worked;
            } finally {
                if ( loaDownloadListener != null ) {
                    // The listener always gets done() after startDownload, whether the download
                    // succeeded, was aborted or threw.
                    loaDownloadListener.done( worked );
                }
            }
        }
    }

    /**
     * Wipe out all contents of a directory hierarchy recursively.
     * <p/>
     * If differentiating between "some" and "all" here matters to you, it makes sense to check to see if the
     * directory still exists after this routine runs.
     *
     * @param dir the directory whose contents are going to be wiped out.
     * @return true if <code>dir</code> is now empty.
     */

    private static boolean emptyDirectoryHierarchy( final File dir ) {

        boolean worked = true;

        final File[] contents = dir.listFiles();

        if ( contents == null ) {
            return worked;
        }

        for ( File file : contents ) {

            // A child that cannot be emptied shows up as a failed delete of the directory itself.
            if ( file.isDirectory() ) {

                emptyDirectoryHierarchy( file );
            }

            //noinspection ResultOfMethodCallIgnored
            if ( !file.delete() ) {
                worked = false;
            }
        }

        return worked;
    }

    /**
     * Wipe out an entire directory hierarchy and the hierarchy itself.
     * <p/>
     * Re-reading the description of the method <code>emptyDirectoryHierarchy</code> above will give you
     * the scoop.
     *
     * @param dir the directory whose contents are going to be wiped out.
     * @return true if and only if <code>dir</code> has been completely eliminated.
     */

    private static boolean deleteDirectoryHierarchy( final File dir ) {

        if ( !emptyDirectoryHierarchy( dir ) ) {
            return false;
        }

        //noinspection SimplifiableIfStatement,ResultOfMethodCallIgnored
        if ( !dir.delete() ) {
            return false;
        }

        return true;
    }

    private static boolean checksumFile( final File localFile, final String md5String ) throws IOException {

        if ( md5String == null ) {
            Logger.logErr( "no checksum provided for \"" + localFile + "\"" );
            return false;
        }

        BufferedInputStream fis = null;
        try {
            // Reset clears any state left by an earlier read that threw before digest().
            _md5.reset();

            fis = new BufferedInputStream( new FileInputStream( localFile ) );
            final byte[] buffer = new byte[ 1024 ];

            for ( ; ; ) {
                final int rLen = fis.read( buffer );
                if ( rLen < 0 ) {
                    break;
                }

                _md5.update( buffer, 0, rLen );
            }

            final byte[] digest = _md5.digest();

            final String digestString = ObtuseUtil4.hexvalue( digest );

            // This is an exact string comparison, so the manifest's hex must match hexvalue's
            // output, including letter case.
            if ( md5String.equals( digestString ) ) {
                Logger.logMsg( "checksum for \"" + localFile + "\" is ok" );
            } else {
                Logger.logErr( "checksum for \"" + localFile + "\" should be " + md5String + " but is " + digestString );
            }

            return md5String.equals( digestString );
        } finally {
            ObtuseUtil4.closeQuietly( fis );
        }
    }

    @SuppressWarnings( {
            "DuplicateThrows"
    } )
    private static void downloadFile( final int fileNumber, final File localFile, final URL remoteFileURL, final int size, // NOSONAR
                                      final int sessionBytesSoFar, final LoaDownloadListener loaDownloadListener )
            throws
            IOException,
            DownloadAbortedException {

        Logger.logMsg( "downloading \"" + localFile + "\"" );

        FileOutputStream localFileStream = null;
        BufferedInputStream remoteFileStream = null;
        try {
            remoteFileStream = new BufferedInputStream( remoteFileURL.openStream() );

            localFileStream = new FileOutputStream( localFile );

            if ( loaDownloadListener != null ) {
                loaDownloadListener.startFile( fileNumber, localFile.getName( ), size, sessionBytesSoFar );
            }

            byte[] buffer = new byte[ 4096 ];

            int bytesSoFar = 0;

            while( true ) {
                final int rLen = remoteFileStream.read( buffer );

                if ( rLen < 0 ) {
                    break;
                }

                bytesSoFar += rLen;

                if ( loaDownloadListener != null ) {
                    loaDownloadListener.gotData( localFile.getName( ), size, bytesSoFar, sessionBytesSoFar + bytesSoFar );
                }

                // On abort, the chunk just read is reported but not written.
                if ( _abortThisDownload ) {
                    throw new DownloadAbortedException( "Download aborted" );
                }

                localFileStream.write( buffer, 0, rLen );
            }
        } finally {
            // A partial file stays on disk after an exception; the next attempt deletes it before
            // downloading.
            ObtuseUtil4.closeQuietly( localFileStream );
            ObtuseUtil4.closeQuietly( remoteFileStream );
        }
    }

    public static boolean doesActiveDirectoryExist() {
        final File dir = getActiveDirectoryHandle();

        //noinspection SimplifiableIfStatement
        if ( dir == null || !dir.exists() || !dir.isDirectory() ) {
            return false;
        }

        return true;
    }

    public static boolean deleteActiveVersion() {
        // Only the handle file is removed; the version directory stays on disk.
        return writeVersionHandleFile( true, null );
    }

    /**
     * Delete the staging version.  This is ungraceful.
     *
     * @return returns true iff it all went ok.
     */

    @SuppressWarnings( { "UnusedDeclaration" } )

    public static boolean deleteStagingVersion() {

        return writeVersionHandleFile( false, null );
    }

    /**
     * Replace the current active version with the staging version.
     *
     * @return returns true iff it all went ok.
     */

    @SuppressWarnings( { "UnusedDeclaration" } )
    public static boolean upgradeNow() {
        synchronized ( _handleLock ) {
            final String stagingVersion = getVersionString( false );
            if ( stagingVersion == null ) {
                Logger.logErr( "unable to upgrade - staging directory does not contain an intact copy of the software" );
                return false;
            }

            final File stagingDirHandle = getVersionDirectoryHandle( false );
            if ( stagingDirHandle == null ) {
                Logger.logErr( "unable to upgrade - could not get staging directory's handle file contents" );
            }
            //noinspection SimplifiableIfStatement
            if ( !writeVersionHandleFile( false, null ) ) {
                Logger.logErr( "unable to upgrade - unable to zap staging directory's handle file" );
                return false;
            }

            //noinspection SimplifiableIfStatement
            if ( !writeVersionHandleFile( true, stagingDirHandle.getName() ) ) {
                Logger.logErr( "unable to upgrade - unable to write directory's handle file (staging version has been lost)" );
                return false;
            }

            return true;
        }
    }


    /**
     * Check for a new version and if one is available, download it.
     * <p/>
     * Depending on the current upgrade mode and on <code>interactive</code> and <code>force</code>, the new
     * version is only announced in the log, the user is asked before it is downloaded, or it is downloaded
     * straight away in a background thread.  A popup message is posted once a download finishes.
     *
     * @param interactive    true if the check was requested by the user.
     * @param force          if true, the new version is downloaded without asking even in the manual and
     *                       ask-before-downloading upgrade modes.
     * @param firstInstall   true if and only if this download wizard is downloading the default automagic configuration
     *                       for a brand new installation of the software.
     * @return the newest available version string if it is already active or staged, if it has only been announced,
     *         if the user is being asked about downloading it or if its download has been started; null if the check
     *         could not be made.
     */

    @SuppressWarnings( { "UnusedReturnValue", "OverlyComplexMethod", "SynchronizationOnStaticField" } )
    public static synchronized String checkForNewVersion( final boolean interactive, final boolean force, final boolean firstInstall ) {
        // The method is synchronized, but the flag outlives the call: it stays set while the
        // yes/no prompt is open and while the background download runs. A second check in that
        // window returns null.
        if ( _checkInProgress ) {
            return null;
        }

        final URL currentVersionURL;
        try {
            currentVersionURL = new URL( BASE_URL + "current_version" );
        } catch ( MalformedURLException e ) {
            Logger.logErr( "MalformedURLException for " + BASE_URL + "current_version", e );
            return null;
        }

        final String newestAvailableVersion = readVersion( currentVersionURL, "checking for new version" );
        if ( newestAvailableVersion == null ) {
            return null;
        }

        // An up-to-date active or staged version returns before the mode is consulted.
        if ( newestAvailableVersion.equals( getActiveVersion() ) ) {
            Logger.logMsg( "active version " + newestAvailableVersion + " is up-to-date", null );
            return newestAvailableVersion;
        }

        if ( newestAvailableVersion.equals( getStagingVersion() ) ) {
            Logger.logMsg( "staging directory has the latest version " + newestAvailableVersion + " ready to install" +
                    " on the next restart of Loa PowerTools", null );
            return newestAvailableVersion;
        }

        final String currentMode = getCurrentMode();

        // A non-interactive, unforced check in manual mode only logs that a new version is
        // available.
        if ( !interactive && !force && MANUAL_UPGRADES.equals( currentMode ) ) {

            Logger.logMsg( "A new version of Loa PowerTools (" + newestAvailableVersion + ") is available for downloading", null );
            Logger.logMsg( "Click the \"Check for upgrades now\" button in the preference window to get the new software", null );

            return newestAvailableVersion;
        }

        // Set before the prompt so a second check cannot open another prompt.
        _checkInProgress = true;
        // Manual mode already returned above for this combination, so in practice only
        // ask_before_downloading reaches the prompt. The flag is cleared by the "No" runnable or
        // at the end of the download thread.
        if ( !interactive && !force && ( MANUAL_UPGRADES.equals( currentMode ) || ASK_BEFORE_DOWNLOADING_UPGRADES.equals( currentMode ) ) ) {

            YesNoPopupMessageWindow.doit( "A new version of Loa PowerTools software (" + newestAvailableVersion +
                            ") is available for download.<br><br>Would you like to download this new version now?",
                    "Yes (download now)",
                    "No (maybe later)",
                    new Runnable() {

                        private DownloadProgressWindow _progressWindow;

                        public void run() {
                            _progressWindow = new DownloadProgressWindow( newestAvailableVersion, false, new LoaDownloader() {                          //todo no don't hardcode false

                                @Override
                                public void abortNow() {
                                    _abortThisDownload = true;
                                }
                            },
                                    firstInstall );

                            new Thread( "download thread" ) {

                                public void run() {
                                    boolean gotNewVersion = false;
                                    try {
                                        gotNewVersion = downloadNewVersion( newestAvailableVersion, _progressWindow );
                                    } catch ( DownloadAbortedException e ) {
                                        Logger.logErr( "Downloaded aborted by user" );
                                    } catch ( IOException e ) {
                                        Logger.logErr( "I/O exception downloading \"" + newestAvailableVersion + "\" version", e );
                                    }

                                    if ( gotNewVersion ) {
                                        if ( isUpgradeMandatory() ) {
                                            OkPopupMessageWindow.doit(
                                                    "Download of new Loa PowerTools software is now complete.<br>" +
                                                            "This new version makes the currently running version obsolete.",
                                                    "You must restart Loa PowerTools right away or risk very strange behaviour.",
                                                    "Understood" );
                                        } else {
                                            OkPopupMessageWindow.doit(
                                                    "Download of new Loa PowerTools software is now complete.",
                                                    "Please restart Loa PowerTools to install this newly downloaded software.",
                                                    "Understood" );
                                        }
                                    } else {
                                        OkPopupMessageWindow.doit(
                                                "Download of new Loa PowerTools software failed.",
                                                interactive ? "Please try again later." : "The download will be retried later.",
                                                "OK" );
                                    }
                                    _checkInProgress = false;
                                }
                            }.start();
                        }
                    },
                    new Runnable() {
                        public void run() {
                            _checkInProgress = false;
                        }
                    } );

            return newestAvailableVersion;
        }

        // Every other case gets here, including totally_automagic, ask_before_switching, and any
        // interactive or forced check. The download starts at once on its own thread, and the
        // method returns before it finishes.
        final DownloadProgressWindow progressWindow = new DownloadProgressWindow( newestAvailableVersion, false, new LoaDownloader() {                              //todo no don't hardcode false

            @Override
            public void abortNow() {
                _abortThisDownload = true;
            }
        },
                firstInstall );

        new Thread( "interactive downloader" ) {
            public void run() {
                boolean gotNewVersion = false;
                try {
                    gotNewVersion = downloadNewVersion( newestAvailableVersion, progressWindow );
                    // In this path the flag is cleared as soon as the download ends, before any
                    // popup is shown.
                    _checkInProgress = false;
                } catch ( DownloadAbortedException e ) {
                    _checkInProgress = false;
                    Logger.logErr( "Download aborted by user" );
                } catch ( IOException e ) {
                    _checkInProgress = false;
                    Logger.logErr( "I/O exception downloading \"" + newestAvailableVersion + "\" version", e );
                }

                if ( !gotNewVersion ) {
                    Logger.logMsg( "attempt to download new version " + newestAvailableVersion + " failed", null );
                } else if ( !firstInstall ) {
                    if ( !interactive && !force && isUpgradeMandatory() ) {
                        OkPopupMessageWindow.doit( "New Loa PowerTools software has just been downloaded.<br>" +
                                "This new version makes the currently running version obsolete.",
                                "You must restart Loa PowerTools right away or risk very strange behaviour.",
                                "Understood" );
                    } else if ( isUpgradeMandatory() ) {
                        OkPopupMessageWindow.doit( "A new version of Loa PowerTools has been downloaded.<br>" +
                                "This new version makes the currently running version obsolete.",
                                "You must restart Loa PowerTools right away or risk very strange behaviour.",
                                "Understood" );
                    } else {
                        OkPopupMessageWindow.doit( "A new version of Loa PowerTools has been downloaded.",
                                "Restart Loa PowerTools when you want to switch<br>to the new version.",
                                "Understood" );
                    }
                }
            }
        }.start();

        return newestAvailableVersion;
    }

    public static String cleanupName( final String name, final boolean underscoreOK ) {
        if ( name == null ) {
            return null;
        }

        // The bytes come from the platform default charset.
        return cleanupName( name.getBytes(), underscoreOK );
    }

    /**
     * Do a little watchdoggy stuff on a potential deployment name.
     *
     * @param bytes        a byte array that is supposed to be a deployment name.
     * @param underscoreOK true if and only if underscores are ok.
     * @return null if <code>bytes</code> are not a good deployment name or a stripped down version of
     *         <code>bytes</code> if it is an ok name.
     */

    @SuppressWarnings( { "OverlyComplexMethod" } )
    public static String cleanupName( final byte[] bytes, final boolean underscoreOK ) {

        if ( bytes == null ) {
            return null;
        }

        String rval = "";
        for ( byte b : bytes ) {
            if ( b >= 'A' && b <= 'Z' ) {
                b = (byte) ('a' + (b - 'A'));
            }
            if ( ( b >= 'a' && b <= 'z' ) || ( b >= '0' && b <= '9' ) ) {
                rval = rval + (char) b;
                continue;
            }
            if ( b == '_' && underscoreOK ) {
                rval = rval + (char) b;
                continue;
            }
            // CR and LF are dropped so a trailing line break in deployment.txt or upgrademode.txt
            // is harmless. Any other byte outside the accepted set rejects the whole name,
            // including bytes of 0x80 and above, which are negative as a Java byte. For example,
            // "Beta2\n" gives "beta2", while "Prod_1" gives null unless underscoreOK is set. Empty
            // input gives "", not null.
            if ( b == 0xa || b == 0xd ) {
                continue;
            }
            return null;
        }

        return rval;
    }

    /**
     * Check to see if a deployment name is valid.
     *
     * @param deploymentName the deployment name being verified.
     * @return true iff deploymentName is valid.
     */

    public static boolean validateDeploymentName( final String deploymentName ) {

        final String chkValue = cleanupName( deploymentName, false );
        // A name is valid only if it is already in cleaned form. "beta2" passes, but "Beta2" and
        // "beta2\n" fail because cleanup changes them. A null name fails.
        if ( chkValue == null || !chkValue.equals( deploymentName ) ) {
            return false;
        }

        return true;
    }

}
