/*
 * Starts the splash screen through its main method, finds the showing SplashScreen window, and
 * checks that goAway does not close it until five seconds after start, after which the window is
 * disposed. A null active version is shown as an unknown placeholder, read back from Harness.SEEN.
 */
package com.zalberix.util;

import com.obtuse.util.ObtuseUtil4;
import com.zalberix.Harness;

import java.awt.Window;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SplashScreenTest {

    @Test( timeout = 20000 )
    public void theSplashScreenStaysUpForFiveSeconds() throws Exception {
        Harness.press();
        final long start = System.currentTimeMillis();
        SplashScreen.main( new String[0] );
        SplashScreen splash = null;
        for ( Window window : Window.getWindows() ) {
            // Keeps the last showing SplashScreen among all windows; if none is showing, splash
            // stays null.
            splash = window instanceof SplashScreen && window.isShowing() ? (SplashScreen)window : splash;
        }

        splash.setActiveVersionString( null );
        // Asked to go away at once, yet the check three seconds later finds it still showing.
        splash.goAway();
        ObtuseUtil4.safeSleepMillis( 3000 );
        assertTrue( splash.isShowing() );
        while ( splash.isShowing() ) {
            ObtuseUtil4.safeSleepMillis( 100 );
        }
        assertTrue( System.currentTimeMillis() - start >= 5000 );
        assertFalse( splash.isDisplayable() );
        assertTrue( Harness.SEEN.toString().contains( "<br><br>&lt;&lt;unknown>><br><br>" ) );
    }
}
