package com.zalberix;

import com.obtuse.util.ObtuseUtil4;
import com.zalberix.loatools.LoaToolsMain;
import com.zalberix.util.GenericAutomagicUpgrader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static org.junit.Assert.assertTrue;

/**
 * What the tests share: a fresh user.home for each test class (surefire forks a JVM per class), the stand-in
 * web server serving the versions that a test publishes, a hand that presses the buttons of the windows that
 * show, and the launcher run as its users start it, in a JVM of its own.
 */
public final class Harness {

    /** The launcher's JVM is started with -Dlaunched=true and the test's user.home. */
    public static final File HOME = Boolean.getBoolean( "launched" ) ? new File( System.getProperty( "user.home" ) ) : newFolder( "home" );
    public static final File LOA = new File( HOME, ".Loa" );
    public static final File WWW = newFolder( "www" );
    public static final File DOWNLOADS = new File( WWW, "downloads.vendor.example/sw/downloads" );

    /** What the windows showed, and what was written to standard output. */
    public static final StringBuffer SEEN = new StringBuffer();

    private static int _port = 0;

    private Harness() {
    }

    private static File newFolder( final String name ) {
        try {
            final File folder = Files.createTempDirectory( "loa-" + name ).toFile();
            if ( "home".equals( name ) ) {
                System.setProperty( "user.home", folder.getPath() );
            }
            return folder;
        } catch ( IOException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Start the stand-in web server on a free port, serving WWW and then stubs/www, and make it this JVM's proxy.
     */
    public static synchronized int startServer() throws Exception {
        if ( _port == 0 ) {
            final ServerSocket socket = new ServerSocket( 0 );
            _port = socket.getLocalPort();
            socket.close();
            final Process server = new ProcessBuilder( java(), "stubs/StubWebServer.java", "" + _port, WWW.getPath(), "stubs/www" )
                    .redirectErrorStream( true ).redirectOutput( new File( WWW, "server.log" ) ).start();
            Runtime.getRuntime().addShutdownHook( new Thread( server::destroy ) );
            for ( int i = 0; ; i++ ) {
                try {
                    new Socket( "localhost", _port ).close();
                    break;
                } catch ( IOException e ) {
                    assertTrue( "stand-in web server did not start", i < 300 && server.isAlive() );
                    Thread.sleep( 100 );
                }
            }
            System.setProperty( "http.proxyHost", "localhost" );
            System.setProperty( "http.proxyPort", "" + _port );
            tee();
        }
        return _port;
    }

    private static String java() {
        return System.getProperty( "java.home" ) + "/bin/java";
    }

    private static void tee() {
        final PrintStream out = System.out;
        System.setOut( new PrintStream( out, true ) {
            @Override
            public void println( final String x ) {
                SEEN.append( x ).append( '\n' );
                super.println( x );
            }
        } );
    }

    /** Publish a version of the stand-in application with stubs/publish.sh. */
    public static void publish( final String... versionAndDeployment ) throws Exception {
        final List<String> command = new ArrayList<String>( Arrays.asList( "bash", "stubs/publish.sh" ) );
        command.addAll( Arrays.asList( versionAndDeployment ) );
        final ProcessBuilder builder = new ProcessBuilder( command ).inheritIO();
        builder.environment().put( "WWW", WWW.getPath() );
        assertTrue( "publish failed", builder.start().waitFor() == 0 );
    }

    /** Download a version as a first install does, without windows to answer, and install it. */
    public static void install( final String version ) throws Exception {
        stage( version );
        assertTrue( GenericAutomagicUpgrader.upgradeNow() );
    }

    /** Publish a version and download it into the staging folder. */
    public static void stage( final String version ) throws Exception {
        publish( version );
        GenericAutomagicUpgrader.checkForNewVersion( false, true, true );
        waitFor( "interactive downloader" );
        assertTrue( version.equals( GenericAutomagicUpgrader.getStagingVersion() ) );
    }

    /** Wait until no thread of that name is left. */
    public static void waitFor( final String threadName ) throws InterruptedException {
        for ( Thread thread : Thread.getAllStackTraces().keySet() ) {
            if ( threadName.equals( thread.getName() ) ) {
                thread.join( 30000 );
            }
        }
    }

    /** Write a file, making its folder. */
    public static void write( final File file, final String contents ) {
        file.getParentFile().mkdirs();
        assertTrue( ObtuseUtil4.writeBytesToFile( contents.getBytes(), file, false ) );
    }

    /** Lay out a version folder in the Loa folder's sw/ holding these files, all listed in its manifest. */
    public static void layout( final String dirName, final String version, final String... files ) {
        final File dir = new File( LOA, "sw/" + dirName );
        final StringBuilder manifest = new StringBuilder();
        for ( String file : files ) {
            write( new File( dir, file ), file );
            manifest.append( file ).append( " 0123456789abcdef\n" );
        }
        write( new File( dir, "manifest" ), manifest.toString() );
        if ( version != null ) {
            write( new File( dir, "intact_version.txt" ), version );
        }
    }

    /** Remove everything from a folder. */
    public static void empty( final File folder ) {
        final File[] files = folder.listFiles();
        for ( int i = 0; files != null && i < files.length; i++ ) {
            empty( files[i] );
            files[i].delete();
        }
    }

    /**
     * Press, in order, the buttons whose labels start with these strings, each once its window shows, and record
     * the texts of the windows in SEEN.
     */
    public static void press( final String... labels ) {
        final LinkedList<String> queue = new LinkedList<String>( Arrays.asList( labels ) );
        final Thread hand = new Thread( "hand" ) {
            public void run() {
                while ( true ) {
                    for ( Window window : Window.getWindows() ) {
                        final AbstractButton button = window.isShowing() ? look( window, queue.peekFirst() ) : null;
                        if ( button != null ) {
                            queue.removeFirst();
                            SEEN.append( "pressed " ).append( button.getText() ).append( '\n' );
                            SwingUtilities.invokeLater( button::doClick );
                            ObtuseUtil4.safeSleepMillis( 300 );
                        }
                    }
                    ObtuseUtil4.safeSleepMillis( 50 );
                }
            }
        };
        hand.setDaemon( true );
        hand.start();
    }

    /** Record the texts of a component and those inside it, and find a showing button whose label starts so. */
    private static AbstractButton look( final Component component, final String label ) {
        String text = null;
        AbstractButton found = null;
        if ( component instanceof JLabel ) {
            text = ( (JLabel)component ).getText();
        } else if ( component instanceof JTextComponent ) {
            text = ( (JTextComponent)component ).getText();
        } else if ( component instanceof AbstractButton && component.isShowing() ) {
            text = ( (AbstractButton)component ).getText();
            found = label != null && text.startsWith( label ) ? (AbstractButton)component : null;
        }
        if ( text != null && SEEN.indexOf( text ) < 0 ) {
            SEEN.append( text ).append( '\n' );
        }
        if ( component instanceof Container ) {
            for ( Component child : ( (Container)component ).getComponents() ) {
                final AbstractButton inside = look( child, label );
                found = found == null ? inside : found;
            }
        }
        return found;
    }

    /** The outcome of a launcher run: its exit status and what it wrote and showed. */
    public static final class Run {
        public final int exitStatus;
        public final String output;

        Run( final int exitStatus, final String output ) {
            this.exitStatus = exitStatus;
            this.output = output;
        }
    }

    /**
     * Start the launcher in a JVM of its own on this user.home, against the stand-in server at proxyPort, pressing
     * the buttons named.
     */
    public static Run launch( final int proxyPort, final String... labels ) throws Exception {
        final Process process = new ProcessBuilder( java(), "-cp", System.getProperty( "java.class.path" ),
                                                    "-Dlaunched=true", "-Duser.home=" + HOME, "-Dhttp.proxyHost=localhost",
                                                    "-Dhttp.proxyPort=" + proxyPort, Harness.class.getName() )
                .redirectErrorStream( true ).start();
        process.getOutputStream().write( String.join( "\n", labels ).getBytes() );
        process.getOutputStream().close();
        final byte[][] output = new byte[1][];
        final Thread reader = new Thread( () -> output[0] = ObtuseUtil4.readEntireStream( process.getInputStream(), 100000000, false ) );
        reader.start();
        final boolean ended = process.waitFor( 60, TimeUnit.SECONDS );
        process.destroyForcibly();
        reader.join();
        System.out.println( new String( output[0] ) );
        assertTrue( "the launcher did not end", ended );
        return new Run( process.exitValue(), new String( output[0] ) );
    }

    /** The launcher's JVM: presses the buttons named on standard input and starts the launcher by its main. */
    public static void main( final String[] args ) throws Exception {
        final String labels = new String( ObtuseUtil4.readEntireStream( System.in, 10000, false ) );
        press( labels.isEmpty() ? new String[0] : labels.split( "\n" ) );
        Runtime.getRuntime().addShutdownHook( new Thread( () -> System.out.print( "seen:\n" + SEEN ) ) );
        LoaToolsMain.main( args );
    }

}
