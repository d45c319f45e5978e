package com.zalberix.util;

/**
 * Has the user accept the licence agreement before the software is first installed.
 */
public class FirstInstallDialog {

    private FirstInstallDialog() {
    }

    /**
     * Show the licence agreement and return once the user agrees; declining ends the program.
     */
    public static void launch() {
        final byte[] license = GetAgreementDialog.getLicense();

        GetAgreementDialog.doit( "Sample Suite License And Services Agreement",
                                 new String( license ),
                                 "I agree",
                                 "I decline (Loa PowerTools will terminate)",
                                 null,
                                 new Runnable() {
                                     public void run() {
                                         System.exit( 0 );
                                     }
                                 } );
    }
}
