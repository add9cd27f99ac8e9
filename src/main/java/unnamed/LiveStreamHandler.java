/*
 * Serves one client connection by routing its first request path to a handler: ONVIF or API
 * responses, a DASH manifest, static web files, or a live sink registered on the shared stream.
 * Sinks are added while the request is handled, but ConnectionSink.process drops frames until
 * handleRequest has written the response headers and set responded. After that, each sink writes
 * frames to the connection as raw H.264 or fMP4 over WebSocket, a one-shot MP4 clip, MP3, MJPEG, a
 * single JPEG, or metadata. A sink unregisters itself from the stream when writing fails.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import com.valmetro.common.protocol.http.APIResponse;
import com.valmetro.common.protocol.http.OnvifResponse;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import unnamed.AppSettings.SettingKey;
import unnamed.AppSettings.SettingListener;

public class LiveStreamHandler extends RtspConnection {
	private final CameraServer server;
	/**
	 * Set only at the end of handleRequest. It gates every sink so that no frame bytes reach the
	 * socket before the response headers.
	 */
	boolean responded = false;
	
	abstract class WebSocketSink<T> extends ConnectionSink<T> {

		WebSocketSink(final RtspRequest request, RtspResponse response) {
			// The WebSocket accept value is Base64 of the SHA-1 of the client key joined with the
			// fixed handshake GUID the WebSocket protocol defines.
			String keyAndGuid = 
					request.getHeader("Sec-WebSocket-Key")+ 
					"258EAFA5-E914-47DA-95CA-C5AB0DC85B11"; 
			
			String key = "";
			try {
				MessageDigest sha1 = MessageDigest.getInstance("sha-1");
				sha1.reset();
				sha1.update(keyAndGuid.getBytes());
				key = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// This only fills in the upgrade response; handleRequest writes it after the sink is
			// registered.
			response.code(101);
			response.property("Connection", "Upgrade");
			response.property("Upgrade", "WebSocket");
			// The requested subprotocol is echoed only when the client sent one.
			if (!request.getHeader("Sec-WebSocket-Protocol").isEmpty()) {
				response.property("Sec-WebSocket-Protocol", request.getHeader("Sec-WebSocket-Protocol"));
			}
			response.property("Sec-WebSocket-Version", "13");
			response.property("Sec-WebSocket-Accept", key);			
			response.property("Access-Control-Allow-Origin", "*");
			response.property("Server", "Ocular");
		}
		
		/**
		 * Frames data as one unmasked, final, binary WebSocket message, using the 2-, 4- or
		 * 10-byte header the payload length calls for.
		 */
		public void sendFrame(byte[] data, int length) throws IOException {
			byte header[];
			
			int opcode = 130; // binary
			// For example, length 300 takes the 4-byte form: 126 followed by 0x01, 0x2C.
			if (length < 126) {
				header = new byte[2];
				header[1] = (byte) (length & 0xFF);
			} else if (length < 0xFFFF) {
				header = new byte[4];
				header[1] = 126;
				header[3] = (byte) (length & 0x00FF);
				header[2] = (byte) ((length & 0xFF00) >> 8);
			} else {
				// Only bytes 6 to 9 are set because the length is an int; the upper length bytes
				// stay zero.
				header = new byte[10];
			    header[1] = 127;
			    header[9] = (byte) (length & 0x00000000000000ff);
			    header[8] = (byte) ((length & 0x000000000000ff00) >> 8);
			    header[7] = (byte) ((length & 0x0000000000ff0000) >> 16);
			    header[6] = (byte) ((length & 0xff000000) >> 24);
			}
			
			// 130 sets the final-fragment bit together with the binary opcode.
			header[0] = (byte) opcode;
		
			output.write(header, 0, header.length);
			output.write(data, 0, length);
			output.flush();
		}
	}

	class H264Sink extends WebSocketSink<VideoFrame> implements SettingListener {
		/**
		 * Frames are withheld until a key frame arrives, so the client never starts decoding
		 * mid-group.
		 */
		boolean awaitingKeyFrame = true;
		
		H264Sink(final RtspRequest request, RtspResponse response) {
			super(request, response);
			AppSettings.getInstance().addListener(SettingKey.resolution, this);
		}

		public void writeFrame(VideoFrame frame) {			
			try {
				// Before the first key frame, the stream's key frame template is sent ahead of it.
				if (awaitingKeyFrame && frame.isKeyFrame()) {
					VideoFrame keyframe = getStream().getKeyFrameTemplate();
					sendFrame(keyframe.getData(), keyframe.getLength());		
					awaitingKeyFrame = false;
				}
				if (!awaitingKeyFrame) sendFrame(frame.getData(), frame.getLength());
			} catch (Exception e) {
				e.printStackTrace();
				// On a send failure the sink leaves both the settings listeners and the stream, so
				// it gets no more callbacks.
				AppSettings.getInstance().removeKeyListener(SettingKey.resolution, this);
				getStream().removeVideoSink(this);
			} 			
		}

		@Override
		public void onSettingChanged(SettingKey key, AppSettings config) {
			// Any change to the resolution setting ends the connection.
			closeConnection();
		}

		@Override
		public void consume(VideoFrame frame) {
			writeFrame(frame);		
		}
	}

	class LiveWsMp4Sink extends WebSocketSink<VideoFrame> {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ByteArrayOutputStream mp4Output = new ByteArrayOutputStream();
		/**
		 * Counts the key frames seen in the current segment; frames that arrive while it is 0 are
		 * dropped.
		 */
		int keyFrames = 0;
		int keyFramesPerSegment = 3;
		boolean initialSegment = true;
		
		LiveWsMp4Sink(final RtspRequest request, RtspResponse response) {
			super(request, response);
			try {				
				// Every segment buffer opens with the key frame template ahead of the frame data.
				VideoFrame keyframe = getStream().getKeyFrameTemplate();
				buffer.write(keyframe.getData());
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		public void writeFrame(VideoFrame frame) {
			if (frame.isKeyFrame()) {
				keyFrames++;				
			}
			
			// Trace with 3 per segment: key frame 1 starts buffering and key frame 2 is appended.
			// Key frame 3 turns the template plus two key-frame groups into one segment, and then
			// starts the next buffer.
			if (keyFrames != 0) {
				if (keyFrames == keyFramesPerSegment) {				
					try {
						H264TrackImpl track = new H264TrackImpl(new MemoryDataSourceImpl(buffer.toByteArray()));
						Movie movie = new Movie();
						movie.addTrack(track);
						
						// Create the segment and write all data
						(initialSegment
								? new InitSegmentBuilder().buildInitSegment(movie)
								: new MediaSegmentBuilder().buildMediaSegment(movie))
								.writeContainer(Channels.newChannel(mp4Output));
				        
				        byte[] mp4 = mp4Output.toByteArray();
				        Log.v("mp4", String.valueOf(mp4.length));
				        
				        // write to output
				        sendFrame(mp4, mp4.length);
				        
				        buffer.reset();
				        
				        mp4Output.reset();
				        
				        // The buffer is restarted with the template, and the current key frame is
				        // appended below.
				        keyFrames = 1; // the current key frame opens the next segment
				        buffer.write(getStream().getKeyFrameTemplate().getData());
				        initialSegment = false;

					} catch (Throwable e) {
						e.printStackTrace();
						getStream().removeVideoSink(this);
					} 	
				}
				
				// Runs after any flush, so the frame that triggered the segment becomes the first
				// frame of the next one.
				buffer.write(frame.getData(), 0, frame.getLength());
			}				
		}

		@Override
		public void consume(VideoFrame frame) {
			writeFrame(frame);
		}
	}

	/**
	 * Sends a single complete MP4 over plain HTTP: once two key-frame groups are buffered, it
	 * writes the file, closes the connection and leaves the stream.
	 */
	class LiveMp4Sink extends ConnectionSink<VideoFrame> {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int keyFrames = 0;
		int keyFramesPerSegment = 3;
		
		public LiveMp4Sink(RtspResponse response) {
			response.property("Content-Type", "video/mp4");
			response.property("Connection", "keep-alive");
			response.property("Access-Control-Allow-Origin", "*");
			response.property("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
			response.property("Pragma", "no-cache");
			response.property("Expires", "-1");
			response.property("Access-Control-Allow-Origin", "*");

			try {				
				VideoFrame keyframe = getStream().getKeyFrameTemplate();
				buffer.write(keyframe.getData());
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		public void writeFrame(VideoFrame frame) {
			if (frame.isKeyFrame()) {
				keyFrames++;				
			}
			
			if (keyFrames != 0) {
				if (keyFrames == keyFramesPerSegment) {				
					try {
						// The buffer holds the template and every frame from the first key frame
						// up to the third.
						H264TrackImpl track = new H264TrackImpl(new MemoryDataSourceImpl(buffer.toByteArray()));
						Movie movie = new Movie();
						movie.addTrack(track);
						
						// Create Movie and write all data
						new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(output));
				        
				        output.flush();

				        // close the connection
				        closeConnection();
				        
				        // end session
						buffer.reset();
						getStream().removeVideoSink(this);						
					} catch (Exception e) {
						e.printStackTrace();
						getStream().removeVideoSink(this);
					} 	
				}
				
				buffer.write(frame.getData(), 0, frame.getLength());
			}			
		}

		@Override
		public void consume(VideoFrame frame) {
			writeFrame(frame);
		}
	}
	
	class Mp3Sink extends ConnectionSink<AudioFrame> {
		/**
		 * The recorder turns audio frames into encoded data frames, which the callback writes
		 * straight to the connection.
		 */
		AudioRecorder recorder = new AudioRecorder(new FrameSink<DataFrame>() {
			@Override
			public void process(DataFrame frame) {
				try {
					output.write(frame.getData(), 0, frame.getLength());
					output.flush();		
				} catch (Throwable e) {
					// pass write failures on to the caller
					throw rethrow(e);
				} 				
			}

			// Throws a checked exception from process(), which cannot declare one, so an
			// IOException reaches writeFrame's catch unchanged.
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		});
		
		Mp3Sink(RtspResponse response) {
			response.property("Content-Type", "audio/mpeg3");
			response.property("Connection", "keep-alive");
			response.property("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
			response.property("Pragma", "no-cache");		
			response.property("Expires", "-1");
			response.property("Access-Control-Allow-Origin", "*");				
			response.property("Server", "Ocular");
		}
		
		public void writeFrame(AudioFrame frame) {
			try {				
				recorder.process(frame);							
			} catch (Exception e) {
				e.printStackTrace();
				// A write failure surfaces here through the recorder, and the sink then
				// unregisters itself.
				getStream().removeAudioSink(this);
			} 
		}

		@Override
		public void consume(AudioFrame frame) {
			writeFrame(frame);
		}
	}
	
	class AacSink extends WebSocketSink<MetadataFrame> {
		AacSink(final RtspRequest request, RtspResponse response) {
			super(request, response);			
		}
		
		/**
		 * Each metadata frame is sent as its own binary WebSocket message.
		 */
		public void writeFrame(MetadataFrame frame) {
			try {				
				sendFrame(frame.getData(), frame.getLength());							
			} catch (Exception e) {
				e.printStackTrace();
				getStream().removeMetaSink(this);
			} 
		}

		@Override
		public void consume(MetadataFrame frame) {
			writeFrame(frame);
		}
	}
	
	class MjpegSink extends ConnectionSink<CaptionFrame> {
		MjpegSink(RtspResponse response) {
			// The boundary in this header must match the delimiter writeFrame writes before each
			// part.
			response.property("Content-Type", "multipart/x-mixed-replace; boundary=7b3cc56e5f51db803f790dad720ed50a");
			response.property("Connection", "keep-alive");
			response.property("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
			response.property("Pragma", "no-cache");		
			response.property("Expires", "-1");
			response.property("Access-Control-Allow-Origin", "*");				
			response.property("Server", "Ocular");
		}
		
		public void writeFrame(CaptionFrame frame) {				
			try {
				// Each part starts with CRLF and the boundary delimiter, followed by its own JPEG
				// headers and Content-Length.
				output.write("\r\n".getBytes());
				
				output.write(("--7b3cc56e5f51db803f790dad720ed50a\r\n").getBytes());
				
				String header = "Content-Type: image/jpeg\r\nContent-Length: "+String.valueOf(frame.getLength())+"\r\n\r\n";
				output.write(header.getBytes());				
				output.flush();
				output.write(frame.getData(), 0, frame.getLength());
				output.flush();

			} catch (IOException e) {
				e.printStackTrace();
				getStream().removeCaptionSink(this);
			} 			
		}

		@Override
		public void consume(CaptionFrame frame) {
			writeFrame(frame);
		}
	}
	
	class JpegSink extends ConnectionSink<CaptionFrame> {
		private JpegSink() {}

		public void writeFrame(CaptionFrame frame) {
			try {	
				// handleRequest writes no response for this sink, so the first frame is sent as a
				// complete HTTP response carrying the JPEG.
				RtspResponse response = new StaticResponse(writer, output, "image/jpeg", frame.getData(), frame.getLength());
				response.property("Access-Control-Allow-Origin", "*");
				response.write();
				closeConnection();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The sink is removed whether or not the write succeeds, so it serves exactly one
				// snapshot.
				getStream().removeCaptionSink(this);
			}			
		}

		@Override
		public void consume(CaptionFrame frame) {
			writeFrame(frame);
		}
	}

	abstract class ConnectionSink<T> implements FrameSink<T> {
		private ConnectionSink() {}

		@Override
		public void process(T frame) {
			// frames are only forwarded once the request has been answered
			if (responded) {
				// Frames that arrive before handleRequest finishes are dropped, not queued.
				consume(frame);
			}
		}		

		protected abstract void consume(T frame);
	}
	
	public LiveStreamHandler(final CameraServer server, final StreamBase stream, InputStream input, OutputStream output, RtspRequest request) {
		super(stream, input, output);	
		this.server = server;
		// The request is handled before startSession, so sinks and headers are in place first.
		handleRequest(request);
		startSession();
	}

	public LiveStreamHandler(final CameraServer server, final StreamBase stream, Socket client, RtspRequest request) {
		super(stream, client);	
		this.server = server;
		handleRequest(request);   
        startSession();
	}
	
	/**
	 * Answers with a fixed dynamic DASH manifest whose initialization and media templates both
	 * point at live.mp4.
	 */
	private void sendManifest(RtspResponse response) {
		 response.property("Content-Type", "application/dash+xml");
		// Build response
			String manifest =   "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				    "<MPD availabilityStartTime=\"1970-01-01T00:00:00Z\" maxSegmentDuration=\"PT3S\" " +
				    "minBufferTime=\"PT2S\" minimumUpdatePeriod=\"P100Y\" " +
				    "profiles=\"urn:mpeg:dash:profile:isoff-live:2011,urn:com:dashif:dash264\" " +
				    "timeShiftBufferDepth=\"PT5M\" type=\"dynamic\" " +
				    "ns1:schemaLocation=\"urn:mpeg:dash:schema:mpd:2011 DASH-MPD.xsd\" " +
				    "xmlns=\"urn:mpeg:dash:schema:mpd:2011\" " +
				    "xmlns:ns1=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
				    "   <ProgramInformation>\n" +
				    "      <Title>Media Presentation Description by MobiTV. Powered by MDL Team@Sweden.</Title>\n" +
				    "   </ProgramInformation>\n" +
				    "   <BaseURL>http://192.168.13.142:8080/</BaseURL>\n" +
				    
				    "<Period id=\"p0\" start=\"PT0S\" ns2:publishTime=\"1970-01-01T00:00:00Z\" xmlns:ns2=\"urn:mobitv\">\n" +
				    "      <AdaptationSet contentType=\"video\" maxFrameRate=\"60/2\" maxHeight=\"360\" maxWidth=\"640\" " +
				    "mimeType=\"video/mp4\" minHeight=\"320\" minWidth=\"240\" par=\"16:9\" segmentAlignment=\"true\" " +
				    "startWithSAP=\"1\" ns2:qualityLevel=\"SD\">\n" +
				    "         <Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"main\" />\n" +
				    "         <SegmentTemplate duration=\"3\" initialization=\"live.mp4\" media=\"live.mp4\"  />\n" +
				    "         <Representation bandwidth=\"300000\" codecs=\"avc1.42E01E\" frameRate=\"60/2\" " +
				    "height=\"320\"  sar=\"1:1\" width=\"240\" />\n" +
				    "      </AdaptationSet>\n" +
				    "   </Period>\n" +
				    "</MPD>";
			
			response.content(manifest);

	}

	/**
	 * Rejects a path when a ".." segment, split on either slash, appears in the raw or the
	 * URL-decoded form. For example, "/a/%2e%2e/b" decodes to "/a/../b" and is refused. A path
	 * that cannot be decoded is refused too.
	 */
	private static boolean staysInWebRoot(String path) {
		String decoded;
		try {
			decoded = java.net.URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			return false;
		}
		for (String candidate : new String[] { path, decoded }) {
			for (String segment : candidate.split("[/\\\\]")) {
				if (segment.equals("..")) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void handleRequest(RtspRequest request) {
		RtspResponse response = new RtspResponse(writer);
		boolean close = false;
		
		String uri = request.getPath();
		// Drops the query and takes the first path segment as the route, e.g. "/api/status?x=1"
		// gives route "api" with "status" passed on as its sub-path.
		String baseUri = new java.util.StringTokenizer(uri, "?").nextToken();	
		StringTokenizer paths = new StringTokenizer(baseUri, "/");		
		String path = ""; 
		if (paths.hasMoreTokens()) {
			path = paths.nextToken();
		}

		// ONVIF, API, manifest and static replies close the connection once written; the stream
		// routes keep it open for their sinks.
		if (path.equals("onvif")) {
			response = new OnvifResponse(writer, request, paths.hasMoreTokens() ? paths.nextToken() : "");
			close = true;
		} else if (path.equals("api")) {
			response = new APIResponse(writer, request, paths.hasMoreTokens() ? paths.nextToken() : "", server);
			close = true;
		} else if (path.equals("live.mjpeg")) {
			getStream().addCaptionSink(new MjpegSink(response));
		} else if (path.equals("live.jpg")) {
			getStream().addCaptionSink(new JpegSink());	
			// A null response means nothing is written here; JpegSink writes the whole reply
			// itself.
			response = null;
		} else if (path.equals("live.h264")) {
			getStream().addVideoSink(new H264Sink(request, response));
		} else if (path.equals("live.mp4")) {
			getStream().addVideoSink(new LiveMp4Sink(response));
		} else if (path.equals("live.aac")) {
			getStream().addMetaSink(new AacSink(request, response));
		} else if (path.equals("live.mp3")) {
			getStream().addAudioSink(new Mp3Sink(response));
		} else if (path.equals("livews.mp4")) { 
			getStream().addVideoSink(new LiveWsMp4Sink(request, response));
		} else if (path.equals("live.dsp")) {
			sendManifest(response);
			close = true;
		}else {
			try {	
				String webPath = baseUri;
				// An empty path or "/" serves "/index.html".
				if (baseUri.equals("/") || baseUri.length() == 0) {
					webPath = "/index.html";
				}
				
				close = true;
				// Paths that could leave the web root get a 404 without touching StaticResponse.
				if (staysInWebRoot(webPath)) {
					response = new StaticResponse(writer, output, webPath); 
					response.property("Access-Control-Allow-Origin", "*");
				} else {
					response = new RtspResponse(writer);
					response.code(404);
				}
				close = true;
			} catch (Exception e) {
				// If building the static response throws, a 500 is sent and the connection is left
				// open.
				response = new RtspResponse(writer);
				response.code(500);
			} 	
		}
			
		if (response != null) { // send the response
			try {					
				// Every reply written here carries the permissive CORS header, even when a sink
				// constructor has already set it.
				response.property("Access-Control-Allow-Origin", "*");				
				response.write();
				if (close) {
					closeConnection();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// This is set even when writing failed, so registered sinks start receiving frames from
		// here on.
		responded = true;
	}
}
