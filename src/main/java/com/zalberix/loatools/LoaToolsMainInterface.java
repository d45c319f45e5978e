/*
 * Declares one method, doit, through which a launcher receives its command-line arguments.
 */
package com.zalberix.loatools;

public interface LoaToolsMainInterface {

    void doit( String[] args );
}
