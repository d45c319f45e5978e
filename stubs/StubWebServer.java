/*
 * Stand-in for the web servers that the launcher names: the download server (downloads.vendor.example),
 * the web site (www.suite.example) and the icon server (downloads.example).  It serves the file
 * <folder>/<host>/<path> of the first folder that holds it, 404 where none does, and listens on localhost
 * only.  The launcher reaches it as its HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 *
 * Usage:  java stubs/StubWebServer.java <port> <folder>...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StubWebServer {

    public static void main( final String[] args ) throws IOException {

        final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), Integer.parseInt( args[0] ) ), 0 );

        server.createContext( "/", ( HttpExchange exchange ) -> {
            // A proxy-form request keeps the host in its URI; a direct one names it in the Host header.
            final URI uri = exchange.getRequestURI();
            final String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst( "Host" ).split( ":" )[0];
            byte[] body = null;
            for ( int i = 1; i < args.length && body == null; i++ ) {
                final Path file = Paths.get( args[i], host, uri.getPath() );
                try {
                    body = Files.readAllBytes( file );
                    final String contentType = URLConnection.guessContentTypeFromName( file.toString() );
                    exchange.getResponseHeaders().set( "Content-Type", contentType == null ? "application/octet-stream" : contentType );
                } catch ( IOException e ) {
                    // not in this folder
                }
            }
            System.out.println( exchange.getRequestMethod() + " http://" + host + uri.getPath() + " " + ( body == null ? 404 : 200 ) );
            if ( body == null ) {
                exchange.sendResponseHeaders( 404, -1 );
            } else {
                exchange.sendResponseHeaders( 200, body.length );
                try ( OutputStream os = exchange.getResponseBody() ) {
                    os.write( body );
                }
            }
            exchange.close();
        } );

        server.start();
        System.out.println( "stand-in web server on localhost:" + args[0] );
    }
}
