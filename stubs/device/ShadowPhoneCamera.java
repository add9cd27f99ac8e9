// Stand-in for the phone's camera under Robolectric: while the preview runs, a moving NV21 picture
// (a bright square crossing a gradient) at the preview size and rate fills each buffer the app
// queues and goes to its preview callback. It has a torch.
package device;

import android.hardware.Camera;

import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    private static boolean present = true;
    private final LinkedBlockingQueue<byte[]> buffers = new LinkedBlockingQueue<>();
    private Camera.Parameters parameters;
    private Thread feeder;
    private volatile boolean previewing;

    /** A phone without a camera, for a test's own call. */
    public static void setPresent(boolean present) {
        ShadowPhoneCamera.present = present;
    }

    /**
     * With setPresent(false) this throws, whereas Camera.open() on a device without a back-facing
     * camera returns null; otherwise it always opens camera 0.
     */
    @Implementation
    protected static Camera open() {
        if (!present) {
            throw new RuntimeException("no camera");
        }
        return ShadowCamera.open(0);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        // Preview sizes and flash modes are fixed lists here, where a real camera reports what its
        // hardware supports.
        if (parameters == null) {
            parameters = super.getParameters();
            parameters.set("preview-size-values", "320x240,640x480,1280x720");
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        super.setParameters(params);
        parameters = params;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected synchronized void startPreview() {
        super.startPreview();
        if (!previewing) {
            previewing = true;
            feeder = new Thread(this::feed, "camera");
            feeder.setDaemon(true);
            feeder.start();
        }
    }

    @Implementation
    @Override
    protected synchronized void stopPreview() {
        super.stopPreview();
        previewing = false;
        if (feeder != null) {
            feeder.interrupt();
            feeder = null;
        }
    }

    private void feed() {
        int frame = 0;
        while (previewing) {
            try {
                Camera.Parameters p = getParameters();
                Thread.sleep(1000 / Math.max(1, p.getPreviewFrameRate()));
                byte[] buffer = buffers.poll();
                int w = p.getPreviewSize().width;
                int h = p.getPreviewSize().height;
                if (buffer == null || buffer.length < w * h * 3 / 2) {
                    continue;
                }
                draw(buffer, w, h, frame++);
                if (previewing) {
                    invokePreviewCallback(buffer);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** NV21: a horizontal luma gradient, a white square moving left to right, a blue-ish tint. */
    static void draw(byte[] nv21, int w, int h, int frame) {
        int size = h / 4;
        int left = (frame * 8) % Math.max(1, w - size);
        int top = (h - size) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean square = x >= left && x < left + size && y >= top && y < top + size;
                nv21[y * w + x] = (byte) (square ? 235 : 40 + 120 * x / w);
            }
        }
        for (int i = w * h; i < w * h * 3 / 2; i += 2) {
            nv21[i] = (byte) 110;
            nv21[i + 1] = (byte) 150;
        }
    }
}
