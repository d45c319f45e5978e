package com.zalberix.util;

/**
 * An interface for things that can display splash screens at startup time.
 */

public interface LoaSplashScreen
{
    /**
     * Closes the splash screen; it may stay up briefly first.
     */
    void goAway();
}
