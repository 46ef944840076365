/*
 * Stand-in for the game's speech-file server (a game's server is not rebuilt), for tests on a
 * loopback port: a POST stores its body and answers "0,<name>"; a GET of /<name> returns it, 404
 * when unknown.
 */
package speechserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechFileServer implements Closeable
{
    private final HttpServer server;
    
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    
    public SpeechFileServer() throws IOException
    {
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/", this::handle );
        server.start();
    }
    
    /** The server's address, ending in "/". */
    public String url()
    {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }
    
    /** Stores a file as the next name; returns the name. */
    public synchronized String store( byte[] data )
    {
        String name = "voice" + ( files.size() + 1 );
        files.put( name, data );
        return name;
    }
    
    private void handle( HttpExchange exchange ) throws IOException
    {
        byte[] reply;
        if( "POST".equals( exchange.getRequestMethod() ) )
        {
            reply = ( "0," + store( exchange.getRequestBody().readAllBytes() ) ).getBytes( StandardCharsets.UTF_8 );
        }
        else
        {
            reply = files.get( exchange.getRequestURI().getPath().substring( 1 ) );
        }
        exchange.sendResponseHeaders( reply == null ? 404 : 200, reply == null ? -1 : reply.length );
        if( reply != null )
        {
            try( OutputStream out = exchange.getResponseBody() )
            {
                out.write( reply );
            }
        }
        exchange.close();
    }
    
    @Override
    public void close()
    {
        server.stop( 0 );
    }
}
