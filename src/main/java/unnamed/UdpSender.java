package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Sends each write as one UDP datagram (split at the packet size) to one address and port.
 */
public class UdpSender extends OutputStream {
    private final DatagramSocket socket;
    private final InetAddress address;
    private final int port;
    private int packetSize = 65507;

    public UdpSender(InetAddress address, int port) throws SocketException {
        this.socket = new DatagramSocket();
        this.address = address;
        this.port = port;
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        for (int sent = 0; sent < length; sent += packetSize) {
            socket.send(new DatagramPacket(data, offset + sent, Math.min(packetSize, length - sent), address, port));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
