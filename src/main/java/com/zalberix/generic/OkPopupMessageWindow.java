package com.zalberix.generic;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal window that shows a message (an HTML fragment) and one button.
 */
public class OkPopupMessageWindow extends JDialog {

    private final JPanel _buttonPanel = new JPanel();

    public OkPopupMessageWindow( final String message, final String buttonLabel ) {
        super( (JDialog)null, "Loa PowerTools", true );

        final JLabel messageLabel = new JLabel( "<html>" + message + "</html>" );
        messageLabel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        getContentPane().add( messageLabel, BorderLayout.CENTER );
        getContentPane().add( _buttonPanel, BorderLayout.SOUTH );

        addButton( buttonLabel, new Runnable() {
            public void run() {
                ok();
            }
        } );

        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    /**
     * Add a button that runs an action and then closes the window, so that go() returns after the action.
     */
    protected void addButton( final String buttonLabel, final Runnable action ) {
        final JButton button = new JButton( buttonLabel );
        button.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                action.run();
                dispose();
            }
        } );
        _buttonPanel.add( button );
    }

    /**
     * Called when the button is pressed.
     */
    public void ok() {
    }

    /**
     * Show the window and return once it is closed.  Any thread may call this.
     */
    public void go() {
        pack();
        setLocationRelativeTo( null );
        setVisible( true );
    }

    public static void doit( final String message, final String buttonLabel ) {
        new OkPopupMessageWindow( message, buttonLabel ).go();
    }

    public static void doit( final String message1, final String message2, final String buttonLabel ) {
        doit( message1 + "<br><br>" + message2, buttonLabel );
    }

    /**
     * Show the message and then end the program.
     */
    public static void fatal( final String message ) {
        doit( message, "Goodbye" );
        System.exit( 1 );
    }

    public static void fatal( final String message1, final String message2 ) {
        fatal( message1, message2, "Goodbye" );
    }

    public static void fatal( final String message1, final String message2, final String buttonLabel ) {
        doit( message1, message2, buttonLabel );
        System.exit( 1 );
    }
}
