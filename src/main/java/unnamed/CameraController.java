/*
 * Wires the camera and microphone to the network. The constructor builds a preview over the
 * camera, a session over the preview and an AudioRecorder2, and a server over that session. start
 * opens the server before the session starts, and stop closes it first. Filters are switched by
 * name through the session, which then starts or stops the parts its sinks need.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

/**
 * Builds the app's parts and joins them: the camera preview and the microphone feed the stream
 * session, whose frames the server hands to its clients.
 */
public class CameraController {
    private final CameraPreview preview;
    private final AudioRecorder2 recorder;
    private final StreamSession session;
    private final CameraServer server;

    public CameraController(Activity activity, Camera camera) {
        // Done first so the settings can list the camera's preview sizes before any part reads
        // them.
        AppSettings.getInstance().setCamera(camera);
        preview = new CameraPreview(activity, camera);
        recorder = new AudioRecorder2();
        session = new StreamSession(preview, recorder);
        server = new CameraServer(this, session);
    }

    public AppSettings getSettings() {
        return AppSettings.getInstance();
    }

    public StreamSession getFilters() {
        return session;
    }

    public View getPreview() {
        return preview;
    }

    CameraPreview getCameraPreview() {
        return preview;
    }

    public void start() {
        server.start();
        session.start();
    }

    public void stop() {
        server.stop();
        session.stop();
    }

    public void setOrientation(int orientation) {
        preview.setDisplayOrientation(orientation);
    }

    /**
     * Switches a named analysis sink on; the sources it needs start.
     */
    public void enableFilter(String name) {
        session.enableSink(name);
        session.startNeededParts();
    }

    public void disableFilter(String name) {
        session.disableSink(name);
        session.stopUnneededSources();
    }
}
