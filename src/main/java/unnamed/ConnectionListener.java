/*
 * Runs a thread that accepts TCP clients and hands each one to its own worker thread. The worker
 * parses the first request and answers a socket-policy probe inline. It then either rejects the
 * client through the connection filter or passes it to the subclass's handleClient. run() must
 * bind the server socket before shutdown() can close it, and the volatile stop flag and socket are
 * shared between the accept thread and callers of shutdown().
 */
package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class ConnectionListener extends Thread {
	public enum Protocol {
		RTSP,
		HTPP
	}

	/**
	 * Written by shutdown() from another thread and read by the accept loop, hence volatile.
	 */
	private volatile boolean stopped = false;

	private volatile ServerSocket serverSocket;

	/**
	 * Decides which parsed requests reach handleClient; it can be swapped at runtime through
	 * setConnectionFilter.
	 */
	protected RtspServer connectionFilter = new ConfigHandler();

	protected StreamBase stream;

	protected CameraServer server;
	
	public ConnectionListener(CameraServer server, StreamBase stream) {
		this.stream = stream;
		this.server = server;
	}

	/**
	 * Stop the server from accepting connections
	 */
	public void shutdown() {
		// The flag must be set before closing: close makes the blocked accept() throw, and the
		// loop then sees the flag and exits instead of waiting again.
		stopped = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Change the default connection filter
	 * 
	 * @param filter
	 */
	public void setConnectionFilter(RtspServer filter) {
		connectionFilter = filter;
	}

	/**
	 * Consume and process a new connection
	 * @param socket
	 */
	protected void handleConnection(final Socket socket) {				
		(new Thread(new Runnable() {
			@Override
			public void run()
			{	
				// Runs on a fresh thread per connection, so a slow client never blocks the accept
				// loop.
				try {
					RtspRequest request = new RtspRequest(socket);	

					// The policy reply is written raw and ended with a zero byte, and the socket
					// is closed without a normal response.
					if (request.getMethodName().equals("SOCKET_POLICY")) { // flash socket policy request
						socket.getOutputStream().write(
								"<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"192.168.13.123\" to-ports=\"8080\"/></cross-domain-policy>".getBytes());
						socket.getOutputStream().write(0);
						socket.getOutputStream().flush();
						socket.close();
						return;
					}
					// reject the connection and emit an error if the connection shouldn't be allowed
					if (!connectionFilter.accepts(request)) {
						// The rejection is written in the protocol the client used before the
						// socket is closed.
						connectionFilter.createRejection(socket)
							.protocol(request.getProtocol())
							.write(); 
						socket.close();
					} else {
						handleClient(socket, request);					
					}
				} catch (Exception e) {
					// Any failure while parsing or answering drops the client by closing its
					// socket, so no half-open connections are left behind.
					e.printStackTrace();
					try {
						socket.close();
					} catch (IOException closing) {
						closing.printStackTrace();
					}
				}
			}
		})).start();
	}

	protected abstract void handleClient(Socket client, RtspRequest request);
	
	/**
	 * Accept new clients until the stop flag is set
	 */
	@Override
	public void run() {
		// Starts at the configured port and tries each next port until one binds, then stores the
		// port that worked, e.g. 8080 busy gives 8081.
		serverSocket = null;
		int port = AppSettings.getInstance().getServerPort();
		while (serverSocket == null) {
			try {
				serverSocket = new ServerSocket(port);
				AppSettings.getInstance().setServerPort(port);
			} catch (IOException e) {				
				e.printStackTrace();
			}
			port += 1;
		}	
   
		// Accept errors are only logged; the loop ends only once shutdown() has set the flag.
		while (!stopped) {
			try {
				handleConnection(serverSocket.accept());				
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}
	}
}
