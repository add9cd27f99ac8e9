/*
 * Runs RTSP sessions against the running app over raw sockets, and checks the H.264 and AAC
 * packetizers on the bytes they write. The rtsp helper sends one request with a rising CSeq and
 * returns the reply head plus a body sized by Content-Length. packet unwraps one TCP-interleaved
 * frame into its channel byte followed by the RTP packet, so p[1] is the first RTP byte and p[2]
 * holds the marker bit and payload type. play sends SETUP for one or two tracks, then PLAY, and
 * returns the open socket for reading packets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/** RTSP sessions with a small client over real sockets, and the packetizers' rules. */
public class RtspTest extends AppTestBase {
    /**
     * Each request made through rtsp carries the next CSeq; JUnit builds a fresh instance per
     * test, so numbering restarts at 1 in every test.
     */
    private int cseq;

    /** Sends one request and reads its answer, body included. */
    private String rtsp(Socket socket, String method, String url, String headers) throws Exception {
        // The caller's headers must each end in CRLF; the extra CRLF here is the blank line that
        // ends the request.
        send(socket.getOutputStream(), method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n");
        String head = readHead(socket.getInputStream());
        // Content-Length is cut out of the head with a dotall regex, and a head without it is
        // taken to have no body, so readFully asks for 0 bytes.
        int length = head.contains("Content-Length: ") ? Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")) : 0;
        return head + new String(readFully(socket.getInputStream(), length));
    }

    /** The next interleaved packet: channel, then the RTP packet. */
    private static byte[] packet(InputStream in) throws Exception {
        // Interleaved framing is '$', one channel byte, a 16-bit big-endian length, then that many
        // RTP bytes.
        assertEquals('$', in.read());
        int channel = in.read();
        int length = (in.read() << 8) | in.read();
        byte[] rtp = readFully(in, length);
        // The channel byte is put in front so that callers read p[0] as the channel and p[1..] as
        // the RTP packet.
        byte[] all = new byte[length + 1];
        all[0] = (byte) channel;
        System.arraycopy(rtp, 0, all, 1, length);
        return all;
    }

    private Socket play(String path, String videoTransport, String audioTransport) throws Exception {
        Socket socket = connect("");
        String url = "rtsp://127.0.0.1:" + port + path;
        // Only the video SETUP's status is checked; the audio reply is still read so that the next
        // reply read lines up with the PLAY.
        assertTrue(rtsp(socket, "SETUP", url + "/trackID=1", "Transport: " + videoTransport + "\r\n").startsWith("RTSP/1.0 200"));
        if (audioTransport != null) {
            rtsp(socket, "SETUP", url + "/trackID=2", "Transport: " + audioTransport + "\r\n");
        }
        // The session id is sent as 1 without parsing it from the SETUP reply.
        assertTrue(rtsp(socket, "PLAY", url, "Session: 1\r\n").startsWith("RTSP/1.0 200"));
        return socket;
    }

    @Test
    public void optionsAndDescribe() throws Exception {
        try (Socket socket = connect("")) {
            String url = "rtsp://127.0.0.1:" + port + "/h264";
            assertTrue(rtsp(socket, "OPTIONS", url, "").contains("Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE\r\n"));
            String sdp = rtsp(socket, "DESCRIBE", url, "");
            assertTrue(sdp.contains("Content-Type: application/sdp"));
            assertTrue(sdp.contains("m=video 0 RTP/AVP 98\r\na=rtpmap:98 H264/90000\r\n"));
            // The SDP must carry the stream's current SPS and PPS, each base64 without line
            // breaks, joined by a comma.
            assertTrue(sdp.contains("sprop-parameter-sets=" + Base64.encodeToString(stream.getSps(), Base64.NO_WRAP)
                    + "," + Base64.encodeToString(stream.getPps(), Base64.NO_WRAP) + "\r\n"));
            assertTrue(sdp.contains("a=control:trackID=1\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 mpeg4-generic/44100\r\n"));
            assertTrue(sdp.contains(";config=1208\r\na=control:trackID=2\r\n"));
        }
    }

    @Test
    public void tcpInterleavedCarriesH264AndAac() throws Exception {
        try (Socket socket = play("/h264", "RTP/AVP/TCP;unicast;interleaved=0-1", "RTP/AVP/TCP;unicast;interleaved=2-3")) {
            boolean video = false;
            boolean audio = false;
            // Up to 400 packets are read until one video packet (channel 0, type 98) and one audio
            // packet (channel 2, type 96) have both arrived, matching the interleaved pairs 0-1
            // and 2-3 set up above.
            for (int i = 0; i < 400 && !(video && audio); i++) {
                byte[] p = packet(socket.getInputStream());
                // 0x80 as the first RTP byte is version 2 with no padding, extension or CSRC
                // entries.
                assertEquals(0x80, p[1] & 0xFF);
                video |= p[0] == 0 && (p[2] & 0x7F) == 98;
                audio |= p[0] == 2 && (p[2] & 0x7F) == 96;
            }
            assertTrue(video && audio);
        }
    }

    @Test
    public void udpSendsToTheClientPort() throws Exception {
        try (DatagramSocket client = new DatagramSocket()) {
            // The 10 s timeout makes receive fail instead of hanging if no datagram ever comes.
            client.setSoTimeout(10000);
            int p = client.getLocalPort();
            try (Socket socket = connect("")) {
                String setup = rtsp(socket, "SETUP", "rtsp://127.0.0.1:" + port + "/h264/trackID=1",
                        "Transport: RTP/AVP;unicast;client_port=" + p + "-" + (p + 1) + "\r\n");
                // The reply must echo the client's RTP/RTCP port pair before naming its own server
                // ports.
                assertTrue(setup, setup.contains(";client_port=" + p + "-" + (p + 1) + ";server_port="));
                // This PLAY sends no Session header and its status is not checked; the first
                // datagram is the proof that the stream started.
                rtsp(socket, "PLAY", "rtsp://127.0.0.1:" + port + "/h264", "");
                DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
                client.receive(packet);
                // A UDP datagram has no interleave prefix, so here the RTP header starts at index
                // 0 and the payload type sits at index 1, one less than in packet's layout.
                assertEquals(0x80, packet.getData()[0] & 0xFF);
                assertEquals(98, packet.getData()[1] & 0x7F);
            }
        }
    }

    @Test
    public void pauseIsAnsweredAndTeardownStopsThePackets() throws Exception {
        try (Socket socket = play("/h264", "RTP/AVP/TCP;interleaved=0-1", null)) {
            InputStream in = socket.getInputStream();
            // Reading one packet first proves the stream ran before the TEARDOWN.
            packet(in);
            // Sent raw instead of through rtsp, since RTP packets already in flight would be read
            // in place of its reply.
            send(socket.getOutputStream(), "TEARDOWN rtsp://127.0.0.1/h264 RTSP/1.0\r\nCSeq: 9\r\n\r\n");
            // Waits up to 100 × 50 ms = 5 s for both dispatchers to empty.
            for (int i = 0; i < 100 && stream.videoDispatcher.size() + stream.metaDispatcher.size() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, stream.videoDispatcher.size() + stream.metaDispatcher.size());
            // Lets the TEARDOWN reply and any trailing packets arrive and drops them, then
            // requires a full second of silence.
            Thread.sleep(500);
            in.skip(in.available());
            Thread.sleep(1000);
            assertEquals(0, in.available());
            // The connection still answers a PAUSE with 200 after the TEARDOWN.
            assertTrue(rtsp(socket, "PAUSE", "rtsp://127.0.0.1/h264", "").startsWith("RTSP/1.0 200"));
        }
    }

    @Test
    public void jpegSessionSendsRtpJpeg() throws Exception {
        try (Socket socket = connect("")) {
            // The JPEG path is described with the static RTP payload type 26.
            assertTrue(rtsp(socket, "DESCRIBE", "rtsp://127.0.0.1:" + port + "/jpeg", "").contains("m=video 0 RTP/AVP 26\r\n"));
        }
        try (Socket socket = play("/jpeg", "RTP/AVP/TCP;interleaved=0-1", null)) {
            byte[] p = packet(socket.getInputStream());
            assertEquals(26, p[2] & 0x7F);
            // p[1..12] is the RTP header, so p[13..20] is the 8-byte JPEG header; its last four
            // bytes must be type 1, Q 94, then width and height in 8-pixel units, e.g. 640x480
            // gives 80 and 60.
            assertArrayEquals(new byte[] { 1, 94, (byte) (AppSettings.getInstance().getWidth() / 8),
                    (byte) (AppSettings.getInstance().getHeight() / 8) }, Arrays.copyOfRange(p, 17, 21));
        }
    }

    @Test
    public void rtspOverHttpAnswersAtOnceThenStreams() throws Exception {
        // The GET is sent on connect; after its HTTP 200 the server sends, unasked, a
        // DESCRIBE-style reply with SDP, a SETUP-style reply and a PLAY-style reply before
        // streaming.
        try (Socket socket = connect("GET /rtsp HTTP/1.1\r\n\r\n")) {
            InputStream in = socket.getInputStream();
            assertTrue(readHead(in).startsWith("HTTP/1.1 200"));
            String describe = readHead(in);
            assertTrue(describe.contains("application/sdp"));
            // The SDP body must be read in full so the next readHead starts at the following
            // reply.
            int length = Integer.parseInt(describe.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
            assertTrue(new String(readFully(in, length)).contains("m=video 0 RTP/AVP 98"));
            assertTrue(readHead(in).contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            assertTrue(readHead(in).contains("RTP-Info: url=rtsp://"));
            // One newline comes before the first packet and is consumed here, so that packet finds
            // '$' first.
            assertEquals('\n', in.read());
            assertEquals(96, packet(in)[2] & 0x7F);
        }
    }

    @Test
    public void rejectedRequestGetsTheRejection() throws Exception {
        // With this filter the RTSP request is refused: the answer must be a 403 and the video
        // dispatcher must stay empty.
        filter(RtspRequest::isHttp);
        String answer = new String(exchange("OPTIONS rtsp://127.0.0.1/h264 RTSP/1.0\r\nCSeq: 1\r\n\r\n"));
        assertTrue(answer, answer.startsWith("RTSP/1.0 403 Forbidden"));
        assertEquals(0, stream.videoDispatcher.size());
    }

    @Test
    public void h264PacketsSingleNalsAndFuAFragments() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SPS and PPS are given as bare NAL units (headers 0x67 and 0x68) and are sent as the
        // first two packets, ahead of the frame's NALs.
        H264RtpPacketizer packetizer = new H264RtpPacketizer(new DataOutputStream(out), new byte[] { 0x67, 1, 2, 3 }, new byte[] { 0x68, 4 });
        packetizer.setChannel(0);
        VideoFrame frame = new VideoFrame();
        // A 4-byte start code 00 00 00 01 followed by a 3000-byte IDR NAL with header 0x65, too
        // large for one packet.
        byte[] nal = new byte[3004];
        nal[3] = 1;
        nal[4] = 0x65;
        frame.setData(nal, nal.length);
        packetizer.process(frame);
        // A second frame with one small non-IDR NAL (header 0x41) that fits in a single packet.
        frame.setData(new byte[] { 0, 0, 0, 1, 0x41, 7, 7 }, 7);
        packetizer.process(frame);
        byte[] b = out.toByteArray();
        // SPS, PPS, three FU-A fragments of the IDR slice, then a single NAL unit
        int[] sizes = { 4, 2, 1450, 1450, 105, 3 };
        int at = 0;
        for (int i = 0; i < sizes.length; i++) {
            assertEquals('$', b[at]);
            // The interleaved length is the 12-byte RTP header plus the payload, e.g. 12 + 1450 =
            // 1462 for a full fragment.
            assertEquals(12 + sizes[i], ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF));
            assertEquals(0x80, b[at + 4] & 0xFF);
            assertEquals(98, b[at + 5] & 0x7F);
            // Sequence numbers run 0 to 5 over the six packets; SPS and PPS are numbered like any
            // other packet.
            assertEquals(i, ((b[at + 6] & 0xFF) << 8) | (b[at + 7] & 0xFF));
            // 16 bytes of framing ('$', channel, 2-byte length, 12-byte RTP header) plus the
            // payload.
            at += 16 + sizes[i];
        }
        // Offset of the first FU-A payload: past the SPS packet (16+4), the PPS packet (16+2) and
        // the first fragment's own 16 bytes of framing.
        int fu = 16 + 4 + 16 + 2 + 16;
        // FU indicator 0x7C is the IDR header's NRI bits 0x60 with type 28 (FU-A); FU header 0x85
        // is the start bit plus NAL type 5.
        assertEquals(0x7C, b[fu] & 0xFF);
        assertEquals(0x85, b[fu + 1] & 0xFF);
        // Each fragment packet is 1466 bytes apart (16 + 1450); the middle FU header is plain type
        // 5, and the last one, 0x45, carries the end bit.
        assertEquals(0x05, b[fu + 1466 + 1] & 0xFF);
        assertEquals(0x45, b[fu + 2 * 1466 + 1] & 0xFF);
        // Reaches back into the last fragment's RTP header, where the marker bit must be set
        // alongside type 98.
        assertEquals(0x80 | 98, b[fu + 2 * 1466 - 16 + 5] & 0xFF);
        // at − 3 is the first payload byte of the last packet: the single NAL's 0x41 header, sent
        // without its start code.
        assertEquals(0x41, b[at - 3] & 0xFF);
    }

    @Test
    public void aacPayloadHeaderCarriesTheFrameSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AacRtpPacketizer packetizer = new AacRtpPacketizer(new DataOutputStream(out));
        MetadataFrame frame = new MetadataFrame();
        frame.setLength(100);
        packetizer.process(frame);
        byte[] b = out.toByteArray();
        // 12 RTP header bytes + 4 AU header bytes + 100 data bytes = 116, small enough to fit in
        // the low length byte b[3].
        assertEquals(12 + 4 + 100, b[3] & 0xFF);
        assertEquals(0x80 | 96, b[5] & 0xFF);
        // AU-headers-length 0x0010 (16 bits), then one 16-bit AU header with the size in its top
        // 13 bits: 100 << 3 = 800 = 0x0320.
        assertArrayEquals(new byte[] { 0, 0x10, 3, 0x20 }, Arrays.copyOfRange(b, 16, 20));
    }
}
