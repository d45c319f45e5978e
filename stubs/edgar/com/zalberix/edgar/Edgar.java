/*
 * Stand-in for the Loa PowerTools application that the launcher downloads and starts.  It reports what the
 * launcher handed it and sends the splash screen away.
 */
package com.zalberix.edgar;

import java.util.Arrays;

public class Edgar {

    private static final Edgar INSTANCE = new Edgar();

    public static Edgar getInstance() {
        return INSTANCE;
    }

    public void launchx( final Integer loaderVersion, final String[] args, final Object splashScreen ) throws Exception {

        System.out.println( "Edgar launched by loader version " + loaderVersion + " with " + Arrays.toString( args ) );

        // The launcher's splash screen type is not visible from this class loader.
        if ( splashScreen != null ) {
            splashScreen.getClass().getMethod( "goAway" ).invoke( splashScreen );
        }
    }
}
