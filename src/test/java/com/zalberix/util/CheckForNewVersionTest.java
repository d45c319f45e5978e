/*
 * Drives GenericAutomagicUpgrader.checkForNewVersion end to end through Harness. Each test
 * installs, stages or publishes versions and queues the dialog buttons that Harness.press will
 * answer with. It then calls the check, waits for named background work, and inspects
 * Harness.SEEN, the staging version and the number of entries under the sw folder. The web server
 * is started once for the class. The LOA and DOWNLOADS folders and SEEN are cleared before every
 * test, which also resets the upgrade mode to its default. The last two tests check the pages and
 * button callbacks of GetAgreementDialog and where BasicIconLogoHandler finds icons.
 */
package com.zalberix.util;

import com.obtuse.util.ObtuseUtil4;
import com.zalberix.Harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * GenericAutomagicUpgrader.checkForNewVersion as the launched application calls it, GetAgreementDialog and the
 * icon lookup, against the stand-in web server.
 */
public class CheckForNewVersionTest {

    /**
     * The folder that holds the version folders and the active.dirname and staging.dirname pointer
     * files; downloadFolders counts all its entries, so most tests compare counts before and after
     * a call rather than expecting a fixed number.
     */
    private static final File SW = new File( Harness.LOA, "sw" );

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once rather than before each test, so every test in the class talks to the same
        // server.
        Harness.startServer();
    }

    @Before
    public void emptyFolders() {
        // Emptying LOA also removes upgrademode.txt, so each test starts in
        // ASK_BEFORE_DOWNLOADING_UPGRADES mode unless it sets another.
        Harness.empty( Harness.LOA );
        Harness.empty( Harness.DOWNLOADS );
        // SEEN is the text the assertions search with contains; clearing it keeps an earlier
        // test's message from satisfying a later check.
        Harness.SEEN.setLength( 0 );
    }

    private static int downloadFolders() {
        // File.list returns null when SW does not exist, so this throws unless something has
        // already created the folder.
        return SW.list().length;
    }

    @Test
    public void upToDateOrAlreadyStagedDownloadsNothing() throws Exception {
        Harness.install( "1.0" );
        // With 1.0 installed and nothing newer published, the check returns the active version and
        // reports it as up to date.
        assertEquals( "1.0", GenericAutomagicUpgrader.checkForNewVersion( false, false, false ) );
        assertTrue( Harness.SEEN.toString().contains( "active version 1.0 is up-to-date" ) );

        Harness.stage( "2.0" );
        final int folders = downloadFolders();
        // With 2.0 already staged, the check returns the staged version and the entry count stays
        // the same, so nothing was downloaded again.
        assertEquals( "2.0", GenericAutomagicUpgrader.checkForNewVersion( true, true, false ) );
        assertTrue( Harness.SEEN.toString().contains( "staging directory has the latest version 2.0" ) );
        assertEquals( folders, downloadFolders() );
    }

    @Test
    public void manualModeOnlyAnnouncesTheNewVersion() throws Exception {
        Harness.install( "1.0" );
        Harness.publish( "2.0" );
        // In MANUAL_UPGRADES the check only announces 2.0: once the background work ends, nothing
        // is staged and no folder has been added.
        GenericAutomagicUpgrader.setCurrentMode( GenericAutomagicUpgrader.MANUAL_UPGRADES );
        assertEquals( GenericAutomagicUpgrader.MANUAL_UPGRADES, GenericAutomagicUpgrader.getCurrentMode() );

        final int folders = downloadFolders();
        assertEquals( "2.0", GenericAutomagicUpgrader.checkForNewVersion( false, false, false ) );
        // Waits for the background work named here to finish before SEEN is read.
        Harness.waitFor( "interactive downloader" );
        assertTrue( Harness.SEEN.toString().contains( "A new version of Loa PowerTools (2.0) is available for downloading" ) );
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
        assertEquals( folders, downloadFolders() );
    }

    @Test
    public void askBeforeDownloadingAndAnswerNo() throws Exception {
        Harness.install( "1.0" );
        Harness.publish( "2.0" );
        final int folders = downloadFolders();
        // Queued before the call so that the question asked in the default mode is answered No;
        // the newer version is still returned, but nothing is staged or added.
        Harness.press( "No" );
        assertEquals( "2.0", GenericAutomagicUpgrader.checkForNewVersion( false, false, false ) );
        assertTrue( Harness.SEEN.toString().contains( "Would you like to download this new version now?" ) );
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
        assertEquals( folders, downloadFolders() );
    }

    @Test
    public void askBeforeDownloadingAndAnswerYes() throws Exception {
        Harness.install( "1.0" );
        Harness.publish( "2.0" );
        // Two answers in order: Yes to the download question, then Understood for the notice that
        // the download is complete.
        Harness.press( "Yes", "Understood" );
        assertEquals( "2.0", GenericAutomagicUpgrader.checkForNewVersion( false, false, false ) );
        Harness.waitFor( "download thread" );
        assertEquals( "2.0", GenericAutomagicUpgrader.getStagingVersion() );
        assertTrue( Harness.SEEN.toString().contains( "Download of new Loa PowerTools software is now complete." ) );
        // Downloading only stages 2.0; the active version stays 1.0 until upgradeNow switches to
        // it.
        assertEquals( "1.0", GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void otherModesDownloadAtOnceAndReport() throws Exception {
        Harness.install( "1.0" );
        Harness.publish( "2.0" );
        // In ASK_BEFORE_SWITCHING_UPGRADES the download starts without asking, so only the
        // Understood answer for the report is queued.
        GenericAutomagicUpgrader.setCurrentMode( GenericAutomagicUpgrader.ASK_BEFORE_SWITCHING_UPGRADES );
        Harness.press( "Understood" );
        assertEquals( "2.0", GenericAutomagicUpgrader.checkForNewVersion( false, false, false ) );
        Harness.waitFor( "interactive downloader" );
        assertEquals( "2.0", GenericAutomagicUpgrader.getStagingVersion() );
        assertTrue( Harness.SEEN.toString().contains( "A new version of Loa PowerTools has been downloaded." ) );
    }

    @Test
    public void cancelInTheProgressWindowAbortsTheDownload() throws Exception {
        Harness.publish( "1.0" );
        // The server holds the jar back until the test has pressed Cancel.
        final File jar = new File( Harness.DOWNLOADS, "1.0/edgar.jar" );
        // The real bytes are kept so that the pipe can be fed the genuine jar once the cancel has
        // been seen.
        final byte[] jarBytes = Files.readAllBytes( jar.toPath() );
        assertTrue( jar.delete() );
        // Replacing the jar with a named pipe makes the server's read block until the test writes
        // into it, which keeps the download open while Cancel is pressed in the progress window;
        // mkfifo has to exist and exit with 0.
        assertEquals( 0, new ProcessBuilder( "mkfifo", jar.getPath() ).start().waitFor() );

        Harness.press( "Cancel" );
        GenericAutomagicUpgrader.checkForNewVersion( true, true, false );
        // Polls SEEN every 50 ms until the Cancel press is recorded, and only then releases the
        // pipe.
        while ( !Harness.SEEN.toString().contains( "pressed Cancel" ) ) {
            ObtuseUtil4.safeSleepMillis( 50 );
        }
        // Opening the pipe for writing unblocks the server's reader, and writing the saved bytes
        // and then closing the pipe lets that read end so the response can finish.
        final FileOutputStream fifo = new FileOutputStream( jar );
        fifo.write( jarBytes );
        fifo.close();

        Harness.waitFor( "interactive downloader" );
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
        assertTrue( Harness.SEEN.toString().contains( "attempt to download new version 1.0 failed" ) );
    }

    @Test
    public void aFileWithTheWrongChecksumThrowsTheStagingFolderAway() throws Exception {
        Harness.publish( "1.0" );
        final File jar = new File( Harness.DOWNLOADS, "1.0/edgar.jar" );
        final byte[] jarBytes = Files.readAllBytes( jar.toPath() );
        // Flipping the lowest bit of the first byte keeps the file size but changes the contents,
        // so the download arrives whole and is still rejected.
        jarBytes[ 0 ] ^= 1;
        Files.write( jar.toPath(), jarBytes );

        GenericAutomagicUpgrader.checkForNewVersion( false, true, true );
        Harness.waitFor( "interactive downloader" );
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
        // Zero entries means the rejected staging folder was deleted and no pointer file was left
        // behind.
        assertEquals( 0, downloadFolders() );
    }

    @Test
    public void agreementDialogShowsThePagesOfTheWebSite() throws Exception {
        // The path is relative to the working directory, so the test has to run from the project
        // root.
        final File www = new File( "stubs/www/www.suite.example" );
        // getLicense and getAUP must return the served files byte for byte.
        assertArrayEquals( Files.readAllBytes( new File( www, "license.html" ).toPath() ), GetAgreementDialog.getLicense() );
        assertArrayEquals( Files.readAllBytes( new File( www, "aup.html" ).toPath() ), GetAgreementDialog.getAUP() );

        Harness.press( "OK" );
        // OK closes the document window, and SEEN then holds the page's heading.
        GetAgreementDialog.showDocument( "Acceptable Use", GetAgreementDialog.AUP_LOCATION_URL );
        assertTrue( Harness.SEEN.toString().contains( "Sample Suite Acceptable Use Policy" ) );

        final StringBuilder ran = new StringBuilder();
        // One answer per call: the first doit is refused and the second accepted, and ran shows
        // that each call ran exactly one of its two callbacks.
        Harness.press( "Refuse", "Accept" );
        for ( int i = 0; i < 2; i++ ) {
            GetAgreementDialog.doit( "Agreement", "<b>terms</b>", "Accept", "Refuse",
                                     () -> ran.append( "accepted " ), () -> ran.append( "refused " ) );
        }
        assertEquals( "refused accepted ", ran.toString() );
    }

    private static void writeImage( final File file, final int width, final int height ) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a blank RGB image of the given size as a PNG; mkdirs comes first because the
        // target folder may not exist yet.
        ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", file );
    }

    @Test
    public void iconsComeFromTheResourcesTheActiveVersionOrTheIconServer() throws Exception {
        // With nothing installed and no such resource, an unknown name gives null rather than an
        // exception.
        assertNull( BasicIconLogoHandler.fetchIconImage( "other.png", 0 ) );

        // loa_logo.png is found among the resources at 16 pixels wide; a size of 0 leaves the
        // image at its own size, as the 30-pixel server image below also shows.
        assertEquals( 16, BasicIconLogoHandler.fetchIconImage( "loa_logo.png", 0 ).getIconWidth() );

        Harness.install( "1.0" );
        writeImage( new File( GenericAutomagicUpgrader.getActiveDirectoryHandle(), "other.png" ), 20, 10 );
        // A size of 40 scales the 20x10 image from the active folder to 40 wide, and keeping its
        // 2:1 ratio makes it 20 high.
        final ImageIcon fromFolder = BasicIconLogoHandler.fetchIconImage( "other.png", 40 );
        assertEquals( 40, fromFolder.getIconWidth() );
        assertEquals( 20, fromFolder.getIconHeight() );

        writeImage( new File( Harness.WWW, "downloads.example/resources/server.png" ), 30, 30 );
        assertEquals( 30, BasicIconLogoHandler.fetchIconImage( "server.png", 0 ).getIconWidth() );
    }
}
