package com.zalberix.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows download progress to user
 */
public class DownloadProgressWindow extends JDialog implements LoaDownloadListener {
    private JPanel _contentPane;
    private JButton _cancelButton;
    private JProgressBar _fileProgressBar;
    private JLabel _topLabel;
    private JLabel _fileLabel;
    private JLabel _iconLabel;
    private JProgressBar _sessionBytesProgressBar;
    private JLabel _sessionBytesLabel;
    private JLabel _fileBytesLabel;
    private LoaDownloader _loaDownloader;
    private int _nFiles;  // # of files in download
    private int _nBytes;  // # of bytes in download

    private static final int LOGO_SIZE = 80;
    private static ImageIcon _loaLogo = BasicIconLogoHandler.fetchIconImage("loa_logo.png", LOGO_SIZE);

    /**
     * Construct the progress window.
     * showProgressBar: whether the per-file progress details are shown.
     * forInstall: whether the download completes an installation.
     */
    public DownloadProgressWindow(String newestAvailableVersion, boolean showProgressBar, LoaDownloader loaDownloader,
            boolean forInstall) {
        $$$setupUI$$$();

        _nFiles = 0;
        _nBytes = 0;

        setResizable(false);
        _topLabel.setText((forInstall ? "Completing installation of " : "Downloading ")
                + newestAvailableVersion + " version of Loa PowerTools software.");

        _loaDownloader = loaDownloader;
        setContentPane(_contentPane);
        setModal(true);
        if (_loaLogo == null) {
            _iconLabel.setVisible(false);
        } else {
            _iconLabel.setText("");
            _iconLabel.setIcon(_loaLogo);
        }

        _cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        if (showProgressBar) {
            _fileProgressBar.setVisible(true);
            _fileBytesLabel.setVisible(true);
            _fileLabel.setVisible(true);
        } else {
            _fileProgressBar.setVisible(false);
            _fileBytesLabel.setVisible(false);
            _fileLabel.setVisible(false);
        }

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        _contentPane.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    }


    // ABORT function
    private void onCancel() {
        if (_loaDownloader != null) {
            _loaDownloader.abortNow();
        }
        dispose();
    }


    /**
     * Start a download
     */
    @Override
    public void startDownload(final int nFiles, final int nBytes) {
        // Start a session, telling how many files, totaling how many bytes, we will be downloading
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _nFiles = nFiles;
                _nBytes = nBytes;
                // fixme: make a better calibration!
                _fileLabel.setText("~");
                _sessionBytesLabel.setText("(" + nBytes + " bytes)");
                _fileBytesLabel.setText("(" + nBytes + " bytes)");
                pack();
                _fileLabel.setText("");
                _fileBytesLabel.setText("");
                _sessionBytesProgressBar.setMinimum(0);
                _sessionBytesProgressBar.setMaximum(nBytes);
                setVisible(true);
            }
        });
    }

    /**
     * As we start a file, we set up file and progress bars
     *
     * @param fileNumber        index of which file we are starting with
     * @param fileName          name of of which file we are starting with
     * @param sizeBytes         the expected size of the file we are starting
     * @param sessionBytesSoFar the number of bytes received so far in the current session
     */
    @Override
    public void startFile(final int fileNumber, final String fileName, final int sizeBytes, final int sessionBytesSoFar) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _fileLabel.setText("Downloading " + fileName);
                _sessionBytesProgressBar.setValue(sessionBytesSoFar);
                _fileBytesLabel.setText("(" + sizeBytes + " bytes)");
                _fileProgressBar.setMinimum(0);
                _fileProgressBar.setValue(0);
                _fileProgressBar.setMaximum(sizeBytes);
            }
        });
    }

    /**
     * Data has come in for our file
     */
    @Override
    public void gotData(String fileName, final int sizeBytes, final int fileBytesSoFar, final int sessionBytesSoFar) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _fileProgressBar.setValue(fileBytesSoFar);
                _sessionBytesProgressBar.setValue(sessionBytesSoFar);
            }
        });
    }

    /**
     * If we're done, just close the window.
     */
    @Override
    public void done(final boolean worked) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        _contentPane = new JPanel();
        _contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        Container mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        _contentPane.add(mainPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        _iconLabel = new JLabel();
        _iconLabel.setText("Label");
        mainPanel.add(_iconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        Container detailsPanel = new JPanel();
        detailsPanel.setLayout(new GridLayoutManager(4, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        mainPanel.add(detailsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        _topLabel = new JLabel();
        Font topLabelFont = _topLabel.getFont();
        _topLabel.setFont(new Font(topLabelFont.getName(), Font.BOLD, topLabelFont.getSize()));
        _topLabel.setText("Label");
        detailsPanel.add(_topLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        _fileProgressBar = new JProgressBar();
        detailsPanel.add(_fileProgressBar, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        _fileLabel = new JLabel();
        _fileLabel.setText("Label");
        detailsPanel.add(_fileLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        _sessionBytesProgressBar = new JProgressBar();
        detailsPanel.add(_sessionBytesProgressBar, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        _sessionBytesLabel = new JLabel();
        _sessionBytesLabel.setText("Label");
        detailsPanel.add(_sessionBytesLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        _fileBytesLabel = new JLabel();
        _fileBytesLabel.setText("Label");
        detailsPanel.add(_fileBytesLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        Container buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(buttonPanel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        _cancelButton = new JButton();
        _cancelButton.setText("Cancel");
        buttonPanel.add(_cancelButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return _contentPane;
    }
}
