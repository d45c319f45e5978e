/*
 * Decides whether the target application's software must be downloaded, installed from a staged
 * copy, optionally upgraded, or used as it is, and then launches it from the resulting classpath.
 * doit loops over that decision, asking GenericAutomagicUpgrader for the active and staged
 * versions. It shows yes/no popups unless the upgrade mode allows silent work on the first pass.
 * It then polls either the volatile _decided flag or the staging version until the chosen action
 * finishes. Once a classpath exists, launchApp loads the target class through a fresh
 * URLClassLoader on a new thread and passes it the splash screen created by initSplashScreen.
 * Launch failures end in fatal, which shows a popup and exits with status 1, or 2 if the report
 * itself fails.
 */
package com.zalberix.loatools;

import com.zalberix.generic.OkPopupMessageWindow;
import com.zalberix.generic.YesNoPopupMessageWindow;
import com.zalberix.nahanni.shared.util.Trace4;
import com.zalberix.util.FirstInstallDialog;
import com.zalberix.util.GenericAutomagicUpgrader;
import com.zalberix.util.SplashScreen;
import com.obtuse.util.ObtuseUtil4;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.SwingUtilities;

/**
 * This app is for launching loa_powertools.
 */
@SuppressWarnings({"CallToStringEquals", "CallToThreadStartDuringObjectConstruction", "UnusedCatchParameter"})
public class LoaToolsMain implements LoaToolsMainInterface {

    // Assigned on the Swing event thread by initSplashScreen and read from the main and launcher
    // threads; volatile so the polling loop there sees the assignment.
    private static volatile SplashScreen _splashScreen = null;

    // Passed as the first argument to the target's launchx method.
    private static final int LOATOOLS_VERSION = 2;

    // Set by the popup callbacks, or directly in automatic mode, and polled every 100 ms by the
    // wait loop in doit; volatile so the polling thread sees writes made on another thread.
    private volatile boolean _decided = false;

    public static void main( final String[] args ) {

        // Work happens on an instance so the popup callbacks can reach the instance flag _decided.
        new LoaToolsMain().doit( args );

    }

    public void doit( final String[] param ) {

        // Blocks until the splash screen exists, so _splashScreen is non-null where it is used
        // later.
        initSplashScreen();

        // Loop until we know what the classpath is.

        URL[] classpath = null;

        // Only the first pass may act without asking in automatic mode; later passes, reached when
        // getClassPath returned null, prompt the user except when downloading for a first install.
        boolean firstTimeAround = true;

        try {

            // Each pass re-reads the installed state from scratch, so a pass that ends without a
            // classpath reconsiders everything.
            while( classpath == null ) {

                boolean mustDownloadSoftware;
                boolean mustUpgradeSoftware;
                boolean canUpgradeSoftware;

                // Reset on every pass; at most one of the three becomes true, and none does when
                // the active version is fine and nothing usable is staged.
                mustDownloadSoftware = false;
                mustUpgradeSoftware = false;
                canUpgradeSoftware = false;

                // determine if there is a version in staging and/or active directories

                String reason = null;
                final String stagingVersionString = GenericAutomagicUpgrader.getStagingVersion();
                final String activeVersionString = GenericAutomagicUpgrader.getActiveVersion();

                boolean firstInstall;

                // Example: no active version, no active directory, nothing staged leads to a
                // download marked as a first install; the same case with a sound staged copy
                // installs that copy instead.
                if( activeVersionString == null ) {

                    // The directory exists but no version can be read, so this is treated as a
                    // damaged install, not a first install.
                    if( GenericAutomagicUpgrader.doesActiveDirectoryExist() ) {

                        // something went wrong.  could be a failed first attempt
                        // first, see if we have a downloaded upgrade

                        if( stagingVersionString != null && !GenericAutomagicUpgrader.isVersionBroken( false ) ) {

                            // it is installed it staging and appears to be ok

                            reason = "Your current version of Loa PowerTools must be replaced<br>" +
                                     "by upgrading to already downloaded software.<br>";
                            mustUpgradeSoftware = true;

                        } else {

                            // new version not here or is corrupt

                            reason = "Your current version of Loa PowerTools must be replaced<br>" +
                                     "by downloading new software.<br>";

                            mustDownloadSoftware = true;

                        }

                        firstInstall = false;

                    } else {

                        // active version does not exist...

                        if( stagingVersionString != null && !GenericAutomagicUpgrader.isVersionBroken( false ) ) {

                            // staged version exists - check if it is valid

                            reason = "Previously downloaded Loa PowerTools software must now be installed.<br>";
                            mustUpgradeSoftware = true;
                            firstInstall = false;

                        } else {

                            reason = "Additional Loa PowerTools software must be downloaded.<br>";
                            mustDownloadSoftware = true;
                            firstInstall = true;

                        }
                    }

                } else {

                    // active version exists

                    firstInstall = false;

                    // isVersionBroken is called with true when judging the active copy and with
                    // false when judging the staged copy.
                    if( GenericAutomagicUpgrader.isVersionBroken( true ) ) {

                        reason = "Your current version of Loa PowerTools is obsolete<br>";

                        if( stagingVersionString != null && !GenericAutomagicUpgrader.isVersionBroken( false ) ) {

                            // there is a perfectly good staged version

                            reason += "and must be replaced by previously downloaded software.<br>";
                            mustUpgradeSoftware = true;

                        } else {

                            // new version not here or is corrupt

                            reason += "and must be replaced by downloading new software.<br>";
                            mustDownloadSoftware = true;

                        }

                    } else {

                        // active version is ok

                        if( stagingVersionString != null && !GenericAutomagicUpgrader.isVersionBroken( false ) ) {

                            // there is a perfectly good staged version

                            // check if we have to install

                            reason = "Newer Loa PowerTools software has been downloaded and is ready to be installed.<br><br>";
                            // Only an offer; declining keeps the active version.
                            canUpgradeSoftware = true;
                        }

                    }

                }

                // The first-install dialog is shown before any download starts.
                if( firstInstall ) {

                    FirstInstallDialog.launch();
                }


                // Example: active version broken and nothing sound staged sets
                // mustDownloadSoftware, so the staging area is cleared and a fresh copy is
                // fetched.
                if( mustDownloadSoftware ) {

                    // delete staged version

                    GenericAutomagicUpgrader.deleteStagingVersion();

                    final String upgradeMode = GenericAutomagicUpgrader.getCurrentMode();

                    // Prompts unless this is a first install or the first pass in totally
                    // automatic mode; e.g. first pass, automatic mode, not a first install skips
                    // the popup and downloads synchronously in the else-if below.
                    if( !firstInstall && ( !firstTimeAround || !GenericAutomagicUpgrader.TOTALLY_AUTOMAGIC_UPGRADES.equals( upgradeMode ) ) ) {

                        YesNoPopupMessageWindow.doit(
                                reason + "This could take a few minutes.",
                                "Do you want to download and install new software now or wait until a better time?",
                                "Download now",
                                "Wait until a better time (Loa PowerTools will terminate)",
                                new Runnable() {
                                    public void run() {
                                        // The download runs on its own thread so the popup
                                        // callback returns at once; a null result is reported on
                                        // the Swing event thread through invokeLater.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                final String result = GenericAutomagicUpgrader.checkForNewVersion( false, true, firstInstall );
                                                SwingUtilities.invokeLater(
                                                        new Runnable() {
                                                            public void run() {
                                                                if( result == null ) {
                                                                    OkPopupMessageWindow.fatal( "Something went wrong.<br>Please restart Loa PowerTools." );
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }.start();
                                    }
                                },
                                new Runnable() {
                                    public void run() {
                                        // Declining a required download ends the process, since
                                        // nothing usable is installed.
                                        System.exit( 0 );
                                    }
                                }
                                                                   );

                    } else if( GenericAutomagicUpgrader.checkForNewVersion( false, true, firstInstall ) == null ) {

                        // On the synchronous path a null result from checkForNewVersion is
                        // likewise treated as failure.
                        OkPopupMessageWindow.fatal( "Something went wrong.<br>Please restart Loa PowerTools." );

                    }

                    // Whichever path started the download, the main thread waits here, polling
                    // every 500 ms, until a staged version appears, then installs it with
                    // upgradeNow.
                    while( GenericAutomagicUpgrader.getStagingVersion() == null ) {

                        ObtuseUtil4.safeSleepMillis( 500 );

                    }

                    GenericAutomagicUpgrader.upgradeNow();

                } else if( mustUpgradeSoftware || canUpgradeSoftware ) {

                    final String upgradeMode = GenericAutomagicUpgrader.getCurrentMode();

                    // In automatic mode the staged copy is installed without asking, but only on
                    // the first pass.
                    if( firstTimeAround && GenericAutomagicUpgrader.TOTALLY_AUTOMAGIC_UPGRADES.equals( upgradeMode ) ) {

                        GenericAutomagicUpgrader.upgradeNow();

                        _decided = true;

                    } else {

                        // mustUpgradeSoftware is reassigned above, so the anonymous class cannot
                        // capture it; this final copy can be captured.
                        final boolean must = mustUpgradeSoftware;
                        // Cleared before the popup so the wait loop below blocks until one of the
                        // callbacks answers.
                        _decided = false;

                        YesNoPopupMessageWindow.doit(
                                reason + "Do you want to install the new software now or wait until a better time?<br>" +
                                "<br>" +
                                "(installing the software will take a fraction of a second)",
                                "Install now",
                                mustUpgradeSoftware ? "Wait until a better time (Loa PowerTools will terminate)"
                                                    : "Wait until a better time (Loa PowerTools will use what is already installed)",
                                new Runnable() {
                                    public void run() {
                                        GenericAutomagicUpgrader.upgradeNow();
                                        _decided = true;
                                    }
                                },
                                new Runnable() {
                                    public void run() {
                                        // A required upgrade means the active copy is unusable, so
                                        // declining exits; an optional one falls back to the
                                        // active copy.
                                        if( must ) {

                                            // go away (old version is no good)
                                            System.exit( 0 );
                                        }else{
                                            _decided = true;
                                        }
                                    }
                                }
                                                                   );
                    }

                    // Waits for the user's choice; in automatic mode _decided is already true and
                    // the loop falls through.
                    while( !_decided ) {

                        ObtuseUtil4.safeSleepMillis( 100 );
                    }
                }
                // A null classpath sends control back to the top of the loop for another pass.
                classpath = GenericAutomagicUpgrader.getClassPath();

                firstTimeAround = false;

            }

            // Re-read because an upgrade made during the loop may have changed the active version.
            _splashScreen.setActiveVersionString( GenericAutomagicUpgrader.getActiveVersion() );

            for( int i = 0; i<classpath.length; i++ ) {

                final URL url = classpath[i];

                // Logs each entry to standard output as classpath[i]: url.
                System.out.println( "classpath[" + i + "]:  " + url );

            }

            // The target starts on a separate thread, so doit returns right after this call; the
            // two extra arguments go unchanged to launchx.
            launchApp( "Loa PowerTools", "com.zalberix.edgar.Edgar", classpath, new String[]{ "-LoaLoaderVersion", "1" } );

        }
        catch( final Throwable e ) {

            // Any throwable from the decision loop, downloads or upgrades ends here instead of
            // leaving main.
            Trace4.emitTrace( "Caught something nasty while trying to launch Loa PowerTools", e );

            OkPopupMessageWindow.fatal( "Unable to launch Loa PowerTools.",
                                        "Please click the button to terminate Loa PowerTools." );

        }

    }

    private static void launchApp(
            final String appName,
            final String className,
            final URL[] theClassPath,
            final String[] parms ) {

        // Class loading and the target's start-up run on this new thread, not on the caller's.
        new Thread() {

            @Override
            public void run() {
                try {

                    // The parent is the parent of this class's loader, so standard delegation
                    // skips the launcher's own loader and the target's classes resolve from
                    // theClassPath.
                    final URLClassLoader cl =
                            new URLClassLoader( theClassPath,
                                                LoaToolsMain.class.getClassLoader().getParent() );

                    final Class app = cl.loadClass( className );

                    // getInstance must be public, static and take no arguments, since it is
                    // invoked with a null target.
                    final Method getInstanceMethod = app.getMethod( "getInstance", new Class[]{} );

                    final Object instance = getInstanceMethod.invoke( null );

                    // Reflection is needed because the target class is reachable only through cl;
                    // launchx must be public and accept (Integer, String[], Object).
                    final Method launchMethod = app.getMethod( "launchx", Integer.class, String[].class, Object.class );

                    // Passes the version constant, the caller's parameters and the already visible
                    // splash screen.
                    launchMethod.invoke( instance, new Integer( LOATOOLS_VERSION ), parms, _splashScreen );

                }
                catch( NoSuchMethodException e ) {

                    fatal( appName, theClassPath, e );

                }
                catch( ClassNotFoundException e ) {

                    fatal( appName, theClassPath, e );

                }
                catch( IllegalAccessException e ) {

                    fatal( appName, theClassPath, e );

                }
                catch( InvocationTargetException e ) {

                    // Wraps any exception thrown inside getInstance or launchx; fatal shows the
                    // wrapper, not its cause.
                    fatal( appName, theClassPath, e );

                }
                catch( Throwable e ) {

                    // Catches everything else, including errors such as
                    // UnsupportedClassVersionError from loadClass, which fatal reports with its
                    // own message.
                    fatal( appName, theClassPath, e );

                }
            }
        }.start();
    }

    // Reports a launch failure and terminates with exit status 1, or 2 if building or showing the
    // message throws.
    private static void fatal( final String appName,
            final URL[] theClassPath,
            final Throwable e ) {

        System.err.println( "fatal error launching Loa:" );

        e.printStackTrace();

        try {

            final String message;
            // Class files built for a newer runtime raise this error, so the message shows the
            // running VM's version instead of the raw error.
            if( e instanceof UnsupportedClassVersionError ) {

                message =
                        "The version of Java that you are using (" + System.getProperty( "java.vm.version" ) +
                        ") is not supported by this application.<br>" +
                        "<br>" +
                        "Please make sure that you are using (at least) Java 5.<br>";
            } else {

                Trace4.emitTrace( e );

                // theClassPath[0] is read here, so an empty array throws and ends in the catch
                // below with status 2.
                message = e == null ?
                          "Unknown error launching " + appName + " from " + theClassPath[0] + ".<br>" +
                          "<br>" +
                          "Please notify Pat at pat@support.example<br>"
                                    :
                        "Error launching " + appName + " from " + theClassPath[0] + ".<br>" +
                                                "<br>" +
                                                "Reason:  " + e + "<br>" +
                                                "<br>" +
                                                "Please notify Pat at pat@support.example<br>" +
                                                "(make sure you tell him the cause shown above)";
            }

            // Pressing the button exits with status 1.
            final OkPopupMessageWindow ok = new OkPopupMessageWindow( message, "Goodbye" ) {

                @Override
                public void ok() {

                    System.exit( 1 );

                }
            };

            ok.go();

            // Reached only if go() returns; the process then exits with status 1 as well.
            System.exit( 1 );
        }
        catch( Throwable ee ) {

            System.err.println( "fatal error trying to report a fatal error - bye!" );

            ee.printStackTrace();

            // Status 2 separates a failure while reporting from the launch failure itself.
            System.exit( 2 );

        }

    }

    // Creates the splash on the Swing event thread and blocks the caller, polling every 100 ms,
    // until the field is set; calling it from the event thread would block the queued creation
    // forever.
    private static void initSplashScreen() {

        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {

                        _splashScreen = new SplashScreen();
                        _splashScreen.setVisible( true );

                    }
                }
        );

        while( _splashScreen == null ) {

            ObtuseUtil4.safeSleepMillis( 100 );

        }

    }

}
