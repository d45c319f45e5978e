/*
 * Checks the upgrader state that lives on disk under Harness.LOA, without the web server: the mode
 * in upgrademode.txt, the validation of deployment names and pod numbers, and the version folders
 * under sw. The active.dirname and staging.dirname pointer files each name a folder, and that
 * folder's intact_version.txt stamp gives its version; Harness.layout builds such folders.
 * emptyLoaFolder wipes LOA and recreates sw before each test, so each test starts with the default
 * mode and no versions. The deployment and pod tests put their values back at the end.
 */
package com.zalberix.util;

import com.obtuse.util.ObtuseUtil4;
import com.zalberix.Harness;
import com.zalberix.nahanni.shared.exceptions.ZalbeRixInvalidDeploymentNameException;
import com.zalberix.nahanni.shared.exceptions.ZalbeRixInvalidPodNameException;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The upgrader's rules on disk: the upgrade mode, the deployment and pod names, and the version folders.
 */
public class GenericAutomagicUpgraderTest {

    /**
     * Every pointer file and version folder used in these tests sits here.
     */
    private static final File SW = new File( Harness.LOA, "sw" );

    @Before
    public void emptyLoaFolder() {
        Harness.empty( Harness.LOA );
        // Recreated after emptying because the tests write pointer files straight into it.
        SW.mkdirs();
    }

    @Test
    public void upgradeModeIsKeptInUpgradeModeTxt() {
        final File upgradeModeTxt = new File( Harness.LOA, "upgrademode.txt" );
        // With no upgrademode.txt the mode reads as ASK_BEFORE_DOWNLOADING_UPGRADES.
        assertEquals( GenericAutomagicUpgrader.ASK_BEFORE_DOWNLOADING_UPGRADES, GenericAutomagicUpgrader.getCurrentMode() );

        for ( String mode : new String[]{ GenericAutomagicUpgrader.TOTALLY_AUTOMAGIC_UPGRADES, GenericAutomagicUpgrader.MANUAL_UPGRADES,
                                          GenericAutomagicUpgrader.ASK_BEFORE_SWITCHING_UPGRADES } ) {
            GenericAutomagicUpgrader.setCurrentMode( mode );
            assertEquals( mode, GenericAutomagicUpgrader.getCurrentMode() );
            // The file holds exactly the mode string, with no trailing newline.
            assertEquals( mode, new String( ObtuseUtil4.readEntireFile( upgradeModeTxt, 100, false ) ) );
        }

        // The file is only rewritten when the mode changes.
        upgradeModeTxt.setLastModified( 0 );
        GenericAutomagicUpgrader.setCurrentMode( GenericAutomagicUpgrader.ASK_BEFORE_SWITCHING_UPGRADES );
        assertEquals( 0, upgradeModeTxt.lastModified() );

        // A file written by hand is read cleaned up.
        Harness.write( upgradeModeTxt, "Totally_Automagic_Upgrades\n" );
        // The mixed case and trailing newline are removed on reading, so the hand-written text
        // matches the constant.
        assertEquals( GenericAutomagicUpgrader.TOTALLY_AUTOMAGIC_UPGRADES, GenericAutomagicUpgrader.getCurrentMode() );

        // Null deletes the file, which brings back the default mode.
        GenericAutomagicUpgrader.setCurrentMode( null );
        assertFalse( upgradeModeTxt.exists() );
        assertEquals( GenericAutomagicUpgrader.ASK_BEFORE_DOWNLOADING_UPGRADES, GenericAutomagicUpgrader.getCurrentMode() );
    }

    @Test
    public void deploymentNameRules() throws Exception {
        assertEquals( "default", GenericAutomagicUpgrader.getDeploymentName() );
        assertTrue( GenericAutomagicUpgrader.isDefaultDeployment() );
        assertEquals( "http://downloads.vendor.example/sw/downloads/", GenericAutomagicUpgrader.getBaseURL() );

        // The name is cleaned before it is stored: "Beta2\r\n" is trimmed and lower-cased, and the
        // stored result is returned.
        assertEquals( "beta2", GenericAutomagicUpgrader.setDeploymentName( "Beta2\r\n" ) );
        assertFalse( GenericAutomagicUpgrader.isDefaultDeployment() );
        // Empty or newline-only names, underscores, hyphens and spaces are all rejected, and a
        // rejected name leaves the previous one in place.
        for ( String invalid : new String[]{ "", "\n", "beta_2", "beta-2", "beta 2" } ) {
            try {
                GenericAutomagicUpgrader.setDeploymentName( invalid );
                fail( "accepted \"" + invalid + "\"" );
            } catch ( ZalbeRixInvalidDeploymentNameException e ) {
                assertEquals( "beta2", GenericAutomagicUpgrader.getDeploymentName() );
            }
        }
        // Restored so that later tests see the default deployment again.
        GenericAutomagicUpgrader.setDeploymentName( GenericAutomagicUpgrader.DEFAULT_DEPLOYMENT_NAME );

        assertTrue( GenericAutomagicUpgrader.validateDeploymentName( "beta2" ) );
        // validateDeploymentName does no cleanup: upper case fails here, although
        // setDeploymentName accepts it after lower-casing.
        assertFalse( GenericAutomagicUpgrader.validateDeploymentName( "Beta2" ) );
        assertFalse( GenericAutomagicUpgrader.validateDeploymentName( "beta_2" ) );
        assertFalse( GenericAutomagicUpgrader.validateDeploymentName( null ) );

        // With true, cleanupName trims and lower-cases and allows underscores, unlike deployment
        // names; the same name with false, a dot, or null all give null.
        assertEquals( "a_b9", GenericAutomagicUpgrader.cleanupName( "A_B9\n", true ) );
        assertNull( GenericAutomagicUpgrader.cleanupName( "A_B9", false ) );
        assertNull( GenericAutomagicUpgrader.cleanupName( "a.b", true ) );
        assertNull( GenericAutomagicUpgrader.cleanupName( (String)null, true ) );
    }

    @Test
    public void podNumberFromNumberOrString() throws Exception {
        // The pod number starts undefined: the possibly-undefined getter returns null while
        // getPodNumber throws IllegalArgumentException.
        assertNull( GenericAutomagicUpgrader.getPossiblyUndefinedPodNumber() );
        try {
            GenericAutomagicUpgrader.getPodNumber();
            fail( "pod number before it is defined" );
        } catch ( IllegalArgumentException e ) {
            // expected
        }

        // Both setters return the stored value; 0 is a valid pod and is what isPodZero tests for.
        assertEquals( Integer.valueOf( 0 ), GenericAutomagicUpgrader.setPodNumber( 0 ) );
        assertTrue( GenericAutomagicUpgrader.isPodZero() );
        assertEquals( Integer.valueOf( 12 ), GenericAutomagicUpgrader.setPodNumber( "12" ) );
        assertEquals( 12, GenericAutomagicUpgrader.getPodNumber() );
        assertFalse( GenericAutomagicUpgrader.isPodZero() );

        // Negative numbers in either form, non-numeric text and empty text are all rejected with
        // ZalbeRixInvalidPodNameException, leaving 12 in place.
        for ( Object invalid : new Object[]{ -1, "-1", "twelve", "" } ) {
            try {
                if ( invalid instanceof Integer ) {
                    GenericAutomagicUpgrader.setPodNumber( (Integer)invalid );
                } else {
                    GenericAutomagicUpgrader.setPodNumber( (String)invalid );
                }
                fail( "accepted " + invalid );
            } catch ( ZalbeRixInvalidPodNameException e ) {
                assertEquals( 12, GenericAutomagicUpgrader.getPodNumber() );
            }
        }

        // A null Integer puts the pod back to undefined, the state the test began in.
        GenericAutomagicUpgrader.setPodNumber( (Integer)null );
        assertNull( GenericAutomagicUpgrader.getPossiblyUndefinedPodNumber() );
    }

    @Test
    public void versionFoldersOnDisk() throws Exception {
        // With an empty sw folder there is no active version, no class path and nothing to switch
        // to.
        assertNull( GenericAutomagicUpgrader.getActiveVersion() );
        assertNull( GenericAutomagicUpgrader.getClassPath() );
        assertFalse( GenericAutomagicUpgrader.upgradeNow() );

        // Builds dl-000001 with version stamp 1.0 and three files; the pointer file names that
        // folder followed by a newline, which is removed on reading.
        Harness.layout( "dl-000001", "1.0", "app.jar", "lib.jar", "readme.txt" );
        Harness.write( new File( SW, "active.dirname" ), "dl-000001\n" );
        Harness.layout( "dl-000002", "2.0_jars", "app.jar" );
        Harness.write( new File( SW, "staging.dirname" ), "dl-000002\n" );

        assertEquals( "1.0", GenericAutomagicUpgrader.getActiveVersion() );
        assertEquals( "2.0_jars", GenericAutomagicUpgrader.getStagingVersion() );
        assertTrue( GenericAutomagicUpgrader.doesActiveDirectoryExist() );
        assertFalse( GenericAutomagicUpgrader.isUpgradeMandatory() );
        // The class path holds only the jars of the active folder, as file URLs; readme.txt is
        // left out.
        assertArrayEquals( new URL[]{ new URL( "file:" + new File( SW, "dl-000001/app.jar" ) ),
                                      new URL( "file:" + new File( SW, "dl-000001/lib.jar" ) ) },
                           GenericAutomagicUpgrader.getClassPath() );

        // upgradeNow makes the staged folder active and clears staging, returning true; the class
        // path then holds the single jar of dl-000002.
        assertTrue( GenericAutomagicUpgrader.upgradeNow() );
        assertEquals( "2.0_jars", GenericAutomagicUpgrader.getActiveVersion() );
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
        assertEquals( 1, GenericAutomagicUpgrader.getClassPath().length );

        // A folder without its version stamp was not downloaded whole.
        Harness.layout( "dl-000003", null, "app.jar" );
        Harness.write( new File( SW, "staging.dirname" ), "dl-000003\n" );
        // Without intact_version.txt the staged folder has no version, so it reads as null and
        // upgradeNow refuses to switch.
        assertNull( GenericAutomagicUpgrader.getStagingVersion() );
        assertFalse( GenericAutomagicUpgrader.upgradeNow() );
        // Returns true and removes the staging pointer file.
        assertTrue( GenericAutomagicUpgrader.deleteStagingVersion() );
        assertFalse( new File( SW, "staging.dirname" ).exists() );

        // A version name with other characters is refused.
        Harness.write( new File( SW, "dl-000002/intact_version.txt" ), "2.0 beta" );
        // dl-000002 has been the active folder since upgradeNow, so changing its stamp to "2.0
        // beta" makes the active version read as null.
        assertNull( GenericAutomagicUpgrader.getActiveVersion() );

        // Deletion still works on an active folder whose version was refused, and afterwards there
        // is no class path.
        assertTrue( GenericAutomagicUpgrader.deleteActiveVersion() );
        assertFalse( GenericAutomagicUpgrader.doesActiveDirectoryExist() );
        assertNull( GenericAutomagicUpgrader.getClassPath() );
    }
}
