/*
 * Handles one client connection that streams a video track and an AAC audio track over RTSP, or
 * over a single HTTP request. The constructor creates the output stream, the subclass's video
 * packetizer and the audio packetizer, then handles the first request and calls listen. DESCRIBE
 * returns SDP from both packetizers. SETUP gives one packetizer its channel and optionally a UDP
 * output. PLAY sets state to 2 and registers sinks with the stream. The sinks then push frames
 * into the packetizers, locking output so RTP packets and responses never interleave on the
 * socket.
 */
package unnamed;

import unnamed.ConnectionListener.Protocol;
import android.annotation.SuppressLint;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

public abstract class RtspSession<Video extends PacketBuffer> extends RtspConnection {
    /**
     * The sinks send only when this is 2; PLAY and the HTTP path set it.
     */
    int state = 0; // 2 while playing
    private RtspServer connectionFilter = null;

    /**
     * Sends audio only while playing and only after SETUP gave the audio packetizer a channel. Any
     * exception, such as a failed socket write rethrown by the packetizer, removes the sinks
     * through stopStreaming.
     */
    FrameSink<MetadataFrame> audioSink = new FrameSink<MetadataFrame>() {
        @Override
        public void process(MetadataFrame frame) {
            try {
                if (state == 2
                        && audioPacketizer.getChannel() != -1) {
                    synchronized (output) {
                        audioPacketizer.process(frame);
                    }
                }
            } catch (Exception e) {
                stopStreaming();
            }
        }
    };

    /**
     * Follows the same rules as audioSink for the video packetizer; subclasses register it with
     * the stream.
     */
    FrameSink<Video> videoSink = new FrameSink<Video>() {
        @Override
        public void process(Video frame) {
            try {
                if (state == 2
                        && videoPacketizer.getChannel() != -1) {
                    synchronized (output) {
                        videoPacketizer.process(frame);
                    }
                }
            } catch (Exception e) {
                stopStreaming();
            }
        }
    };

    protected DataOutputStream output;
    protected RtpPacketizer<Video> videoPacketizer;
    private RtpPacketizer<MetadataFrame> audioPacketizer;
    private String hostAddress;

    public RtspSession(RtspServer connectionFilter, StreamBase stream, Socket socket, RtspRequest request) {
        super(stream, socket);
        try {
            this.connectionFilter = connectionFilter;
            // output must exist before createPacketizer runs, since subclasses pass it to their
            // packetizers.
            output = new DataOutputStream(socket.getOutputStream());
            videoPacketizer = createPacketizer();
            audioPacketizer = new AacRtpPacketizer(output);
            hostAddress = getHostAndPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
        handleRequest(request);
        listen();
    }

    private void writeDescribeResponse(RtspRequest request, RtspResponse response) {
        response.property("Content-Type", "application/sdp");
        response.property("Content-Base", "rtsp://" + hostAddress + "/");
        // Each a=control line follows its packetizer's media section, tying trackID=1 to video and
        // trackID=2 to audio; handleSetup relies on that mapping.
        response.content(
                "v=0\r\n" +
                        "s=" + "" + "\r\n" +
                        "t=0 0\r\n" +
                        "c=IN IP4 0.0.0.0\r\n" +
                        videoPacketizer.getSdp() +
                        "a=control:trackID=1\r\n" +
                        audioPacketizer.getSdp() +
                        "a=control:trackID=2\r\n"
        );
    }

    private void handleTeardown(RtspResponse response) {
        stopStreaming();
    }

    /**
     * Answers a plain HTTP GET or POST on the same writer. It writes an HTTP header block, then
     * the DESCRIBE, SETUP and PLAY responses in turn with CSeq 0, 1 and 2, and then starts
     * streaming on that connection.
     */
    private void handleHttpRequest(RtspRequest request) {
        RtspResponse response = new RtspResponse(writer);
        response.property("Content-Type", "text/plain");
        response.property("Connection", "close");

        try {
            response.write();

            // The same response object is written again; writeDescribeResponse replaces
            // Content-Type with application/sdp.
            response.property("CSeq", "0");
            response.property("Session", "1");
            response.property("Date", currentDate());
            writeDescribeResponse(request, response);
            response.write();

            response = new RtspResponse(writer);
            response.property("Session", "1");
            response.property("Date", currentDate());
            response.property("CSeq", "1");
            // With no Transport header, the defaults give TCP interleaved channel 0, assigned to
            // video if the path contains trackID=1 and otherwise to audio.
            handleSetup(request, response);
            response.write();

            response = new RtspResponse(writer);
            response.property("Session", "1");
            response.property("Date", currentDate());
            response.property("CSeq", "2");
            handlePlay(response);
            response.write();

            writer.write("\n");
            writer.flush();
            // Set before startStreaming so the first frame a sink receives is sent.
            state = 2;
            startStreaming();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tokens are split on ';' and space. "RTP/AVP" or "RTP/AVP/UDP" selects UDP, while
     * "interleaved=0-1" or "client_port=5000-5001" sets param to the text after the 12-character
     * prefix. The number before '-' becomes the channel, e.g. 0 or 5000, so param must contain
     * '-'. For UDP that number is the client's RTP port, and the reply reports the sender's local
     * port and the one after it.
     */
    private void handleSetup(RtspRequest request, RtspResponse response) {
        boolean udpTransport = false;
        String param = "0-1";
        String transportHeader = request.getHeader("Transport");
        StringTokenizer st = new StringTokenizer(transportHeader, "; ");

        // A path containing trackID=1 sets up video; any other path sets up audio.
        RtpPacketizer packetizer = (request.getPath().indexOf("trackID=1") != -1) ? videoPacketizer : audioPacketizer;
        while (st.hasMoreTokens()) {
            String currentToken = st.nextToken();
            if (currentToken.equals("RTP/AVP") || currentToken.equals("RTP/AVP/UDP")) {
                udpTransport = true;
            } else if (currentToken.length() > 11 && currentToken.subSequence(0, 11).equals("interleaved")) {
                param = currentToken.substring(12, currentToken.length());
            } else if (currentToken.length() > 11 && currentToken.subSequence(0, 11).equals("client_port")) {
                param = currentToken.substring(12, currentToken.length());
            }
        }

        int rtpChannel = Integer.parseInt(param.substring(0, param.indexOf('-')));

        if (udpTransport) {
            try {
                UdpSender sender = new UdpSender(getRemoteAddress(), rtpChannel);
                int serverPort = sender.getLocalPort();
                sender.setPacketSize(1500);
                response.property("Transport",
                        ("RTP/AVP;" + "unicast" + ";client_port=" + param + ";server_port=" + serverPort + "-" + (serverPort + 1) + ";" + "source=" + AppSettings.getInstance().getPreferredAddress().getHostAddress()));
                // Switches the packetizer to UDP, which also drops the 4-byte interleaved prefix.
                packetizer.setOutput(sender);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            response.property("Transport", "RTP/AVP/TCP;unicast" + ";interleaved=" + param);
        }

        // Set for both transports; the sinks only need it to differ from -1.
        packetizer.setChannel(rtpChannel);
    }

    private void handlePause(RtspResponse response) {

    }

    private void handleOptions(RtspResponse response) {
        response.property("Public", "DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE");
    }

    /**
     * RTP-Info lists only the tracks that SETUP gave a channel, each with seq=1 and rtptime=0.
     */
    private void handlePlay(RtspResponse response) {
        String videoInfo = "";
        String audioInfo = "";
        if (videoPacketizer.getChannel() != -1) {
            videoInfo = "url=rtsp://" + hostAddress + "/trackID=1;" + "seq=" + 1 + ";" + "rtptime=" + 0 + ";";
        }
        if (audioPacketizer.getChannel() != -1) {
            audioInfo = "url=rtsp://" + hostAddress + "/trackID=2;" + "seq=" + 1 + ";" + "rtptime=" + 0 + ";";
        }

        // An open-ended range starting at 0.
        response.property("Range","npt=0.000-");
        response.property("RTP-Info", videoInfo + audioInfo);
        // Overwrites the Server header set when the response was created.
        response.property("Server", "Ocular");
        response.property("Cache-Control", "no-cache");
    }

    @SuppressLint("SimpleDateFormat")
    private String currentDate() {
        // Local time in yyyyMMdd_HHmmss form, which replaces the GMT date that RtspResponse sets.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    protected abstract RtpPacketizer<Video> createPacketizer();

    @Override
    protected void handleRequest(RtspRequest request) {
        try {
            RtspResponse response;
            boolean process = true;
            // HTTP requests bypass connectionFilter and the per-method handling below.
            if (request.isHttp()) {
                handleHttpRequest(request);
            } else {
                if (connectionFilter.accepts(request)) {
                    response = new RtspResponse(writer);
                } else {
                    // A rejected request gets only the rejection response, plus the common headers
                    // below.
                    response = connectionFilter.createRejection(socket);
                    process = false;
                }
                response.protocol(Protocol.RTSP);
                // Echoes the client's CSeq, or an empty value when the request has none.
                response.property("CSeq", request.getHeader("CSeq"));
                response.property("Session", "1");
                response.property("Date", currentDate());

                if (process) {
                    switch (request.getMethod()) {
                        case SETUP:
                            handleSetup(request, response);
                            break;
                        case PLAY:
                            handlePlay(response);
                            // The PLAY reply is written before state changes so it reaches the
                            // client ahead of the first RTP packet; the return skips the shared
                            // write below.
                            synchronized (output) {
                                response.write();
                            }
                            state = 2;
                            startStreaming();
                            return;
                        case DESCRIBE:
                            writeDescribeResponse(request, response);
                            break;
                        case OPTIONS:
                            handleOptions(response);
                            break;
                        case PAUSE:
                            handlePause(response);
                            break;
                        case TEARDOWN:
                            // The sinks are removed first, then the reply is written below.
                            handleTeardown(response);
                            break;
                        default:
                            break;
                    }
                }

                synchronized (output) { // the lock that RTP packets on this socket take
                    response.write();
                }
            }
        } catch (IOException e) {
            // A failed write while playing removes the sinks; otherwise the error is dropped.
            if (state == 2) {
                stopStreaming();
            }
        }

    }

    /**
     * Handles only the audio sink; subclasses call super and then handle their video sink.
     */
    protected void stopStreaming() {
        getStream().removeMetaSink(audioSink);
    }

    protected void startStreaming() {
        getStream().addMetaSink(audioSink);
    }

    public boolean isBoundToSpecificAddress() {
        // True when the socket's remote address is not the wildcard address.
        return !getRemoteAddress().isAnyLocalAddress();
    }

    public String getLocalAddress() {
        // The reported address, used in Content-Base and RTP-Info, comes from AppSettings rather
        // than from the socket.
        InetAddress addr = isBoundToSpecificAddress() ? AppSettings.getInstance().getPreferredAddress() : AppSettings.getInstance().getLocalAddress();
        return addr.getHostAddress();
    }

    public String getHostAndPort() {
        // Gives "address:port", with the server port taken from AppSettings.
        return getLocalAddress() + ":" + String.valueOf(AppSettings.getInstance().getServerPort());
    }

    protected InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

}
