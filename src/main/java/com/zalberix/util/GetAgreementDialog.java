package com.zalberix.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.zalberix.generic.OkPopupMessageWindow;
import com.zalberix.nahanni.shared.util.Logger;
import com.obtuse.util.ObtuseUtil4;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class GetAgreementDialog extends JDialog
{
    private JPanel _contentPane;
    private JButton _buttonOK;
    private JButton _buttonCancel;
    private JEditorPane _textPane;
    private JLabel _iconLabel;
    private final Runnable _agreeRunnable;
    private final Runnable _cancelRunnable;
    public static final String AUP_LOCATION = "http://www.suite.example/aup.html";
    public static final String LICENSE_LOCATION = "http://www.suite.example/license.html";

    public static final String TEST_AUP_LOCATION = "http://www.suite.example/testaup.html";
    public static final String TEST_LICENSE_LOCATION = "http://www.suite.example/testlicense.html";

    public static final URL AUP_LOCATION_URL;
    public static final URL LICENSE_LOCATION_URL;

    static {

        URL url = null;
        try {
            url = new URL( AUP_LOCATION );
        } catch (MalformedURLException e) {
            Logger.logMsg( "Unable to form URL for " + AUP_LOCATION );
            System.exit( 1 );
        }
        AUP_LOCATION_URL = url;

        url = null;
        try {
            url = new URL( LICENSE_LOCATION );
        } catch (MalformedURLException e) {
            Logger.logMsg( "Unable to form URL for " + LICENSE_LOCATION );
            System.exit( 1 );
        }
        LICENSE_LOCATION_URL = url;
    }

    public static final URL TEST_AUP_LOCATION_URL;
    public static final URL TEST_LICENSE_LOCATION_URL;

    static {

        URL url = null;
        try {
            url = new URL( TEST_AUP_LOCATION );
        } catch (MalformedURLException e) {
            Logger.logMsg( "Unable to form URL for " + TEST_AUP_LOCATION );
            System.exit( 1 );
        }
        TEST_AUP_LOCATION_URL = url;

        url = null;
        try {
            url = new URL( TEST_LICENSE_LOCATION );
        } catch (MalformedURLException e) {
            Logger.logMsg( "Unable to form URL for " + TEST_LICENSE_LOCATION );
            System.exit( 1 );
        }
        TEST_LICENSE_LOCATION_URL = url;
    }

    private static final int LOGO_SIZE = 80;

    private static ImageIcon _loaLogo = BasicIconLogoHandler.fetchIconImage( "loa_logo.png", LOGO_SIZE );

    private class MySetPage extends JEditorPane
    {
        public void scrollRectToVisible( final Rectangle rect )
        {
            super.scrollRectToVisible( rect );
        }

        private void setPageToStream( final InputStream is )
                throws IOException
        {
            final byte[] fileContentsBytes = ObtuseUtil4.readEntireStream( is, 1000000, false );
            if ( fileContentsBytes == null || fileContentsBytes.length == 0 ) {

                throw ( new IllegalArgumentException( "Specified input stream is empty or cannot be read from" ) );
            }

            final String fileContents = new String( fileContentsBytes );

            setPageToString( fileContents );
        }

        private void setPageToString( final String fileContents )
        {
            setContentType( "text/html" );
            _textPane.setText( fileContents );
            _textPane.setMargin( new Insets( 5, 5, 5, 5 ) );
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        public void run()
                        {
                            scrollRectToVisible( new Rectangle( 1, 1, 1, 1 ) );
                        }
                    }
            );
        }
    }

    private GetAgreementDialog( final String title, final String agreeButtonString, final String cancelButtonString,
                                final Runnable agreeRunnable, final Runnable cancelRunnable )
    {
        $$$setupUI$$$();

        setTitle(title);

        if ( _loaLogo == null ) {

            _iconLabel.setVisible( false );
        } else {

            _iconLabel.setText("");
            _iconLabel.setIcon( _loaLogo );
        }

        _textPane.setEditable( false );

        _buttonOK.setText(agreeButtonString);
        if ( cancelButtonString == null ) {

            _buttonCancel.setVisible( false );
        } else {

            _buttonCancel.setText( cancelButtonString );
        }

        _agreeRunnable = agreeRunnable;
        _cancelRunnable = cancelRunnable;

        setContentPane(_contentPane);
        setModal(true);
        getRootPane().setDefaultButton( cancelButtonString == null ? _buttonOK : _buttonCancel );

        _buttonOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        _buttonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

// call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

// call onCancel() on ESCAPE
        _contentPane.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        pack();
    }

    public void setPage( final URL url )
            throws IOException
    {
        _textPane.setPage( url );
    }

    public void setPage( final InputStream is )
            throws IOException
    {
        ( (MySetPage)_textPane ).setPageToStream( is );
    }

    public void setPage( final String fileContents )
    {
        ( (MySetPage)_textPane ).setPageToString( fileContents );
    }

    private void onOK()
    {
        dispose();
        if ( _agreeRunnable != null ) {

            _agreeRunnable.run();
        }
    }

    private void onCancel()
    {
        dispose();
        if ( _cancelRunnable != null ) {

            _cancelRunnable.run();
        }
    }

    public static void doit( final String title, final URL url, final String agreeButtonString, final String cancelButtonString,
                             final Runnable agreeRunnable, final Runnable cancelRunnable )
            throws IOException
    {
        final GetAgreementDialog agreementDialog = new GetAgreementDialog( title, agreeButtonString, cancelButtonString,
                                                                           agreeRunnable, cancelRunnable );
        agreementDialog.setPage( url );
        agreementDialog.setVisible( true );
    }

    public static void doit( final String title, final InputStream is, final String agreeButtonString, final String cancelButtonString,
                             final Runnable agreeRunnable, final Runnable cancelRunnable )
            throws IOException
    {
        final GetAgreementDialog agreementDialog = new GetAgreementDialog( title, agreeButtonString, cancelButtonString,
                                                                           agreeRunnable, cancelRunnable );
        try {

            agreementDialog.setPage( is );
        }
        catch (IOException | IllegalArgumentException e) {

            agreementDialog.dispose();
            throw ( e );
        }

        agreementDialog.setVisible( true );
    }

    public static void doit( final String title, final String fileContents, final String agreeButtonString, final String cancelButtonString,
                             final Runnable agreeRunnable, final Runnable cancelRunnable )
    {
        final GetAgreementDialog agreementDialog = new GetAgreementDialog( title, agreeButtonString, cancelButtonString,
                                                                           agreeRunnable, cancelRunnable );
        agreementDialog.setPage( fileContents );
        agreementDialog.setVisible( true );
    }

    public static void doit( final String title, final URL url, final String okButtonString, final Runnable okRunnable )
            throws IOException
    {
        final GetAgreementDialog agreementDialog = new GetAgreementDialog( title, okButtonString, null, okRunnable, null );
        agreementDialog.setPage( url );
        agreementDialog.setVisible( true );
    }

    /**
     * Show the document read from an input stream in a dialog with a single OK button.
     * If the stream cannot be read or is empty, the dialog is disposed and the exception is rethrown.
     *
     * @param title the title of the dialog.
     * @param is the input stream containing the document.
     * @param okButtonString the string to use in the ok button.
     * @param okRunnable a runnable to execute when the user presses the ok button.  May be null in which case
     *                   nothing particular is done.
     * @throws IOException  if there is a problem reading <code>is</code>.
     * @throws IllegalArgumentException if the stream is empty or cannot be read from.
     */

    public static void doit( final String title, final InputStream is, final String okButtonString, final Runnable okRunnable )
            throws IOException
    {
        final GetAgreementDialog agreementDialog = new GetAgreementDialog( title, okButtonString, null, okRunnable, null );

        try {

            agreementDialog.setPage( is );
        }
        catch (IOException | IllegalArgumentException e) {

            agreementDialog.dispose();
            throw ( e );
        }

        agreementDialog.setVisible( true );
    }

    public static void doit( final String title, final String fileContents, final String okButtonString, final Runnable okRunnable )
            throws IOException
    {
        final GetAgreementDialog agreementDialog = new GetAgreementDialog( title, okButtonString, null, okRunnable, null );
        agreementDialog.setPage( fileContents );
        agreementDialog.setVisible( true );
    }

    private void createUIComponents()
    {
        _textPane = new MySetPage();
    }

    /**
     * Show the Acceptable Use Policy or any other document fetched from a URL.
     *
     * @param windowTitle the title we apply to the agreement window.
     * @param documentURL the URL of the document to display.
     */
    public static void showDocument( final String windowTitle, final URL documentURL )
    {
        final byte[] fileContents = getViaURL( "Sample Suite Acceptable Use Policy", documentURL, true );
        if ( fileContents == null ) {

            throw ( new IllegalArgumentException( "Unable to fetch document." ) );
        }

        InputStream inputStream = null;
        try {

            inputStream = new ByteArrayInputStream( fileContents );
            GetAgreementDialog.doit(
                                           windowTitle,
                                           inputStream,
                                           "OK",
                                           new Runnable()
                                           {
                                               public void run()
                                               {

                                               }
                                           }
                                   );
        }
        catch (IOException e) {

            OkPopupMessageWindow.doit( "Unable to launch " + windowTitle, "Sorry" );
        } finally {
            ObtuseUtil4.closeQuietly( inputStream );
        }
    }

    public static byte[] getLicense()
    {
        return ( getViaURL( "Sample Suite License And Services Agreement", LICENSE_LOCATION_URL, false ) );
    }

    public static byte[] getAUP()
    {
        return ( getViaURL( "Sample Suite Acceptable Use Policy", AUP_LOCATION_URL, false ) );
    }

    @SuppressWarnings({"ConstantConditions"})
    public static byte[] getViaURL( final String description, final URL url, final boolean isFailureAnOption )
    {
        InputStream inputStream = null;
        try {

            inputStream = url.openStream();
        }
        catch (MalformedURLException e) {

            if ( isFailureAnOption ) {

                return ( null );
            }

            OkPopupMessageWindow.fatal( "Unable to access www.suite.example to fetch the<br>" + description + ".",
                                        "Unable to continue - please try again in a few minutes.",
                                        "Sorry"
            );
        }
        catch (IOException e) {

            if ( isFailureAnOption ) {

                return ( null );
            }

            OkPopupMessageWindow.fatal( "Unable to fetch the " + description + " from www.suite.example.",
                                        "Unable to continue - please try again in a few minutes.",
                                        "Sorry"
            );
        }

        final byte[] fileContents = ObtuseUtil4.readEntireStream( inputStream, 1000000, false );
        ObtuseUtil4.closeQuietly( inputStream );
        if ( fileContents == null ) {

            if ( isFailureAnOption ) {

                return ( null );
            }

            OkPopupMessageWindow.fatal( "The " + description + " file on www.suite.example is empty.",
                                        "Unable to continue - please try again in a few minutes.",
                                        "Sorry"
            );
        }

        return ( fileContents );
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */

    private void $$$setupUI$$$()
    {
        createUIComponents();
        _contentPane = new JPanel();
        _contentPane.setLayout( new GridLayoutManager( 2, 1, new Insets( 10, 10, 10, 10 ), -1, -1, false, false ) );
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new GridLayoutManager( 1, 3, new Insets( 0, 0, 0, 0 ), -1, -1, false, false ) );
        _contentPane.add( buttonPanel,
                     new GridConstraints( 1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false
                     )
        );
        _buttonOK = new JButton();
        _buttonOK.setText( "OK" );
        buttonPanel.add( _buttonOK,
                     new GridConstraints( 0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_HORIZONTAL,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false
                     )
        );
        _buttonCancel = new JButton();
        _buttonCancel.setText( "Cancel" );
        buttonPanel.add( _buttonCancel,
                     new GridConstraints( 0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_HORIZONTAL,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false
                     )
        );
        buttonPanel.add( new Spacer(),
                     new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_HORIZONTAL,
                                          GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false
                     )
        );
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new GridLayoutManager( 1, 2, new Insets( 0, 0, 0, 0 ), -1, -1, false, false ) );
        _contentPane.add( mainPanel,
                     new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          null, null, null, 0, false
                     )
        );
        final JPanel textPanel = new JPanel();
        textPanel.setLayout( new GridLayoutManager( 1, 1, new Insets( 0, 0, 0, 0 ), -1, -1, false, false ) );
        mainPanel.add( textPanel,
                     new GridConstraints( 0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                          new Dimension( 200, 200 ), new Dimension( 600, 600 ), null, 0, false
                     )
        );
        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        textPanel.add( scrollPane,
                     new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                          GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                                          GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                                          null, null, null, 0, false
                     )
        );
        scrollPane.setViewportView( _textPane );
        _iconLabel = new JLabel();
        _iconLabel.setText( "Label" );
        mainPanel.add( _iconLabel,
                     new GridConstraints( 0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                                          GridConstraints.FILL_NONE,
                                          GridConstraints.SIZEPOLICY_FIXED,
                                          GridConstraints.SIZEPOLICY_FIXED,
                                          null, null, null, 0, false
                     )
        );
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$()
    {
        return _contentPane;
    }
}
