/*
 * Holds the streams of one client connection and reads requests from it in a loop. listen wraps
 * the input in a reader and passes each parsed RtspRequest to the subclass's handleRequest until
 * reading fails. Either constructor may be used. The writer wraps the output in the platform's
 * default charset.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * One client connection: its streams, the writer that responses go through, and the stream it
 * takes frames from. Further requests on the connection go to handleRequest.
 */
public abstract class RtspConnection {
    protected Socket socket;
    protected InputStream input;
    protected OutputStream output;
    protected BufferedWriter writer;
    private final StreamBase stream;

    public RtspConnection(StreamBase stream, InputStream input, OutputStream output) {
        this.stream = stream;
        this.input = input;
        this.output = output;
        this.writer = new BufferedWriter(new OutputStreamWriter(output));
    }

    public RtspConnection(StreamBase stream, Socket socket) {
        this.stream = stream;
        this.socket = socket;
        try {
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
            this.writer = new BufferedWriter(new OutputStreamWriter(output));
        } catch (IOException e) {
            // If the socket gives no streams, input, output and writer stay null and the error is
            // only printed.
            e.printStackTrace();
        }
    }

    public StreamBase getStream() {
        return stream;
    }

    protected abstract void handleRequest(RtspRequest request);

    /**
     * Reads and handles requests until the client leaves or the connection is closed.
     */
    protected void listen() {
        // One reader serves the whole connection, so any bytes it buffers past one request stay
        // available for the next.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        try {
            while (true) {
                // The loop ends only through an IOException. That can come only from reading the
                // next request, since handleRequest declares none.
                handleRequest(new RtspRequest(reader));
            }
        } catch (IOException e) {
            // the client left
        }
    }

    protected void startSession() {
        listen();
    }

    public void closeConnection() {
        try {
            // With a socket, closing it also closes its streams. Without one, the two streams are
            // closed directly.
            if (socket != null) {
                socket.close();
            } else {
                input.close();
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
