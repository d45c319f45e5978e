/*
 * Each test runs the launcher in a JVM of its own through Harness.launch, handing it the button
 * labels to press in order, then checks its exit status, what it wrote and showed, and the active
 * or staging version left in the Loa folder. The server is started once per test class and its
 * port kept in _port. Before each test the Loa folder and the served downloads are emptied, so no
 * test sees another's installs or published versions. Set-up that a test needs, such as
 * installing, staging or publishing, is done in this JVM first; the launcher's JVM is given the
 * same user.home, so it finds that set-up in place.
 */
package com.zalberix.loatools;

import com.zalberix.Harness;
import com.zalberix.Harness.Run;
import com.zalberix.util.GenericAutomagicUpgrader;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The launcher's jobs, each run as its users start it, against the stand-in servers.
 */
public class LoaToolsMainTest {

    /**
     * The launched application's line; the tests check for it in run.output to tell whether the
     * launcher got as far as starting the application.
     */
    private static final String LAUNCHED = "Edgar launched by loader version 2 with [-LoaLoaderVersion, 1]";

    /**
     * Port of the server; launch passes it to the launcher's JVM as its HTTP proxy port.
     */
    private static int _port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Harness.startServer starts the server only on its first call in this JVM and returns the
        // same port afterwards.
        _port = Harness.startServer();
    }

    @Before
    public void emptyFolders() {
        // Harness.empty removes what a folder holds but keeps the folder itself.
        Harness.empty( Harness.LOA );
        // Emptying the parent of DOWNLOADS also removes DOWNLOADS, so versions published by
        // earlier tests are gone.
        Harness.empty( Harness.DOWNLOADS.getParentFile() );
    }

    /** Install 1.0, then have the server mark it broken and offer 2.0. */
    private static void installBrokenAndPublishNewer() throws Exception {
        Harness.install( "1.0" );
        // A file named broken under the server's 1.0 folder; the tests that use this method expect
        // the launcher to treat the installed 1.0 as obsolete.
        Harness.write( new File( Harness.DOWNLOADS, "1.0/broken" ), "toast\n" );
        Harness.publish( "2.0" );
    }

    @Test
    public void firstInstallAfterTheLicenceIsAccepted() throws Exception {
        Harness.publish( "1.0" );
        final Run run = Harness.launch( _port, "I agree" );
        assertEquals( 0, run.exitStatus );
        assertTrue( run.output.contains( "Sample Suite License And Services Agreement" ) );
        assertTrue( run.output.contains( "Version \"1.0\" of Loa PowerTools software has been downloaded successfully." ) );
        // The classpath entry shows the version was installed into a dl- folder under the Loa
        // folder's sw/.
        assertTrue( run.output.contains( "classpath[0]:  file:" + Harness.LOA + "/sw/dl-" ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        // This JVM reads the version that the launcher's JVM left in the shared user.home.
        assertEquals( "1.0", GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void aFirstInstallWithNoVersionOnTheServerEndsTheProgram() throws Exception {
        // Nothing is published, so the download fails; Goodbye is the default button of
        // OkPopupMessageWindow.fatal, which exits with 1.
        final Run run = Harness.launch( _port, "I agree", "Goodbye" );
        assertEquals( 1, run.exitStatus );
        assertTrue( run.output.contains( "Something went wrong.<br>Please restart Loa PowerTools." ) );
        assertNull( GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void decliningTheLicenceEndsTheProgram() throws Exception {
        Harness.publish( "1.0" );
        final Run run = Harness.launch( _port, "I decline" );
        // Declining runs FirstInstallDialog's decline action, which calls System.exit(0), so the
        // status is 0 even though nothing is launched.
        assertEquals( 0, run.exitStatus );
        assertFalse( run.output.contains( LAUNCHED ) );
        assertNull( GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void aLicenceThatCannotBeFetchedEndsTheProgram() throws Exception {
        // A port bound and then closed at once has no listener, so every request through it as a
        // proxy fails.
        final ServerSocket closed = new ServerSocket( 0 );
        closed.close();
        final Run run = Harness.launch( closed.getLocalPort(), "Sorry" );
        assertEquals( 1, run.exitStatus );
        assertTrue( run.output.contains( "Unable to fetch the Sample Suite License And Services Agreement from www.suite.example." ) );
        assertNull( GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void anIntactVersionIsLaunchedAtOnce() throws Exception {
        Harness.install( "2.0_jars" );
        final Run run = Harness.launch( _port );
        assertEquals( 0, run.exitStatus );
        // The installed version shows between line breaks in the text of a window.
        assertTrue( run.output.contains( "<br><br>2.0<br><br>Copyright" ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        // A version is already installed, so no licence is asked for.
        assertFalse( run.output.contains( "Sample Suite License" ) );
    }

    @Test
    public void aStagedVersionIsInstalledOnRequest() throws Exception {
        Harness.install( "1.0" );
        Harness.stage( "2.0" );
        // With 2.0 staged and 1.0 active, the launcher asks, and Install now accepts.
        final Run run = Harness.launch( _port, "Install now" );
        assertEquals( 0, run.exitStatus );
        assertTrue( run.output.contains( "Newer Loa PowerTools software has been downloaded and is ready to be installed." ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        assertEquals( "2.0", GenericAutomagicUpgrader.getActiveVersion() );
        // Installing the staged version leaves nothing staged.
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
    }

    @Test
    public void waitingLaunchesTheInstalledVersion() throws Exception {
        Harness.install( "1.0" );
        Harness.stage( "2.0" );
        // Waiting keeps 1.0 active and leaves 2.0 staged for a later launch.
        final Run run = Harness.launch( _port, "Wait" );
        assertEquals( 0, run.exitStatus );
        assertTrue( run.output.contains( "(Loa PowerTools will use what is already installed)" ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        assertEquals( "1.0", GenericAutomagicUpgrader.getActiveVersion() );
        assertEquals( "2.0", GenericAutomagicUpgrader.getStagingVersion() );
    }

    @Test
    public void aBrokenVersionIsReplacedByDownloading() throws Exception {
        installBrokenAndPublishNewer();
        // Download now answers the question; Understood closes the window that follows it.
        final Run run = Harness.launch( _port, "Download now", "Understood" );
        assertEquals( 0, run.exitStatus );
        assertTrue( run.output.contains( "Your current version of Loa PowerTools is obsolete<br>and must be replaced by downloading new software." ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        assertEquals( "2.0", GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void waitingWithABrokenVersionEndsTheProgram() throws Exception {
        installBrokenAndPublishNewer();
        final Run run = Harness.launch( _port, "Wait" );
        assertEquals( 0, run.exitStatus );
        assertFalse( run.output.contains( LAUNCHED ) );
        // The broken version stays active but is not launched, and the status is still 0.
        assertEquals( "1.0", GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void aBrokenVersionIsReplacedByTheStagedOne() throws Exception {
        Harness.install( "1.0" );
        Harness.stage( "2.0" );
        Harness.write( new File( Harness.DOWNLOADS, "1.0/broken" ), "toast\n" );
        // Since 2.0 is already staged, the launcher offers the staged software instead of a
        // download.
        final Run run = Harness.launch( _port, "Install now" );
        assertEquals( 0, run.exitStatus );
        assertTrue( run.output.contains( "and must be replaced by previously downloaded software." ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        assertEquals( "2.0", GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void totallyAutomagicUpgradesDoNotAsk() throws Exception {
        installBrokenAndPublishNewer();
        GenericAutomagicUpgrader.setCurrentMode( GenericAutomagicUpgrader.TOTALLY_AUTOMAGIC_UPGRADES );
        final Run run = Harness.launch( _port, "Understood" );
        assertEquals( 0, run.exitStatus );
        // In this mode no yes/no question is shown; only the Understood button is pressed.
        assertFalse( run.output.contains( "Do you want to" ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        assertEquals( "2.0", GenericAutomagicUpgrader.getActiveVersion() );
    }

    @Test
    public void aLaunchThatFailsShowsTheReasonAndEnds() throws Exception {
        // A version whose only jar does not hold the application.
        Harness.layout( "dl-000001", "1.0", "empty.jar" );
        // active.dirname names the version folder to launch; its only jar is a text file, so the
        // application class cannot be loaded.
        Harness.write( new File( Harness.LOA, "sw/active.dirname" ), "dl-000001" );

        final Run run = Harness.launch( _port, "Goodbye" );
        assertEquals( 1, run.exitStatus );
        assertTrue( run.output.contains( "Reason:  java.lang.ClassNotFoundException: com.zalberix.edgar.Edgar" ) );
    }

    @Test
    public void anotherDeploymentHasItsOwnFoldersAndDownloads() throws Exception {
        Harness.publish( "1.0" );
        Harness.publish( "9.0", "beta" );
        // deployment.txt selects the beta deployment, whose folder is sw_beta and whose published
        // version is 9.0.
        Harness.write( new File( Harness.LOA, "deployment.txt" ), "Beta\n" );
        final Run run = Harness.launch( _port, "I agree" );
        assertEquals( 0, run.exitStatus );
        assertTrue( run.output.contains( "classpath[0]:  file:" + Harness.LOA + "/sw_beta/dl-" ) );
        assertTrue( run.output.contains( LAUNCHED ) );
        assertTrue( run.output.contains( "Version \"9.0\" of Loa PowerTools software has been downloaded successfully." ) );
        // The install went to sw_beta instead of sw, and getActiveVersion is expected to stay
        // null.
        assertNull( GenericAutomagicUpgrader.getActiveVersion() );
    }
}
