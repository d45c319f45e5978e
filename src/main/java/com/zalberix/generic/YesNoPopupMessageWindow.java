package com.zalberix.generic;

/**
 * A modal window that asks a question and runs the action of the button pressed.
 */
public class YesNoPopupMessageWindow extends OkPopupMessageWindow {

    private final Runnable _yesRunnable;

    private YesNoPopupMessageWindow( final String message, final String yesLabel, final String noLabel,
                                     final Runnable yesRunnable, final Runnable noRunnable ) {
        super( message, yesLabel );
        _yesRunnable = yesRunnable;
        addButton( noLabel, noRunnable );

        // The question must be answered with a button.
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
    }

    @Override
    public void ok() {
        _yesRunnable.run();
    }

    /**
     * Ask the question and return once it is answered.
     */
    public static void doit( final String message, final String yesLabel, final String noLabel,
                             final Runnable yesRunnable, final Runnable noRunnable ) {
        new YesNoPopupMessageWindow( message, yesLabel, noLabel, yesRunnable, noRunnable ).go();
    }

    public static void doit( final String message1, final String message2, final String yesLabel, final String noLabel,
                             final Runnable yesRunnable, final Runnable noRunnable ) {
        doit( message1 + "<br><br>" + message2, yesLabel, noLabel, yesRunnable, noRunnable );
    }
}
