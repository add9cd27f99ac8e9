/*
 * Shows the camera preview in a resizable surface and, while recording, hands each NV21 preview
 * frame to a sink. Frames arrive through buffer callbacks: start queues a pooled buffer, and
 * onPreviewFrame passes the filled frame on and queues a fresh one. stop only marks the state as
 * stopping; the next callback completes the stop by not queuing another buffer. A change to the
 * resolution setting reconfigures the camera and resizes the view, and the state changes and
 * camera callbacks synchronize on the view.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;

/**
 * A basic Camera preview class
 */
@SuppressLint("ViewConstructor")
public class CameraPreview extends SurfaceView
        implements Camera.PreviewCallback, SurfaceHolder.Callback, MediaSource<ImageFrame>, AppSettings.SettingListener
{
    /**
     * Its data array is the buffer currently queued with the camera, and onPreviewFrame checks
     * incoming bytes against it.
     */
    private ImageFrame currentFrame;
    private FrameSink<ImageFrame> sink;

    private FramePool<ImageFrame> pool = new FramePool<ImageFrame>(ImageFrame.class);
    
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Bytes per preview frame, computed as width*height*bits/8; NV21 at 640x480 gives 307200*12/8
     * = 460800.
     */
    private int frameBytes;
    private SurfaceHolder surfaceHolder;
    /**
     * play delivers frames, and stopping lasts until the next callback turns it into stop.
     */
    private RecordState state;
    /**
     * Starts at 0, so the first setDisplayOrientation call with 180 degrees or more changes
     * nothing.
     */
    private int orientation;

    public CameraPreview(Context context, Camera camera)
    {
        super(context);
        
        AppSettings settings = AppSettings.getInstance();

        this.camera = camera;
 
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params); 
        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;

        frameBytes = previewWidth * previewHeight *
                ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;

        // The largest byte size over all supported preview sizes becomes the pool's initial frame
        // size, so the arrays of the first pooled frames fit any supported resolution.
        int bufferSize = 0;

        for (Camera.Size size : sizes) {
            bufferSize = Math.max(bufferSize,
                    size.width * size.height *
                            ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8);
        }

        pool = new FramePool<ImageFrame>(ImageFrame.class, bufferSize);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        
        state = RecordState.stop;

        settings.addListener(AppSettings.SettingKey.resolution, this);

        // Applies the stored resolution right away when the camera's current preview size differs
        // from it.
        if (previewWidth != settings.getWidth() || previewHeight != settings.getHeight()) {
            onSettingChanged(AppSettings.SettingKey.resolution, settings);
        }
    }

    @Override
    public void setSink(FrameSink<ImageFrame> sink) {
        this.sink = sink;
    }

    @Override
    synchronized public void onSettingChanged(AppSettings.SettingKey key, AppSettings settings) {
        int measuredWidth;

        // Any failure to stop is ignored, so the reconfiguration carries on.
        try {
            camera.stopPreview();
        } catch (Exception e) {

        }

        Camera.Parameters parameters = camera.getParameters();

        parameters.setPreviewFrameRate(30);

        parameters.setPreviewSize(AppSettings.getInstance().getWidth(),
                AppSettings.getInstance().getHeight());

        parameters.setPreviewFormat(ImageFormat.NV21);

        camera.setParameters(parameters);
        // The size is read back after setParameters, so later sizes use what the camera reports
        // rather than the raw setting.
        previewWidth = parameters.getPreviewSize().width;
        previewHeight = parameters.getPreviewSize().height;

        // keep the preview's aspect ratio at the view's current height
        measuredWidth = (int) ((float) getHeight() /
                camera.getParameters().getPreviewSize().height *
                camera.getParameters().getPreviewSize().width);

        // With a view 720 px tall and a 640x480 preview, measuredWidth is 720/480*640 = 960; when
        // the view has no layout params, only the camera is reconfigured.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null) {
            layoutParams.height = getHeight();
            layoutParams.width = measuredWidth;
            setLayoutParams(layoutParams);
            getHolder().setSizeFromLayout();
        }

        try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallbackWithBuffer(this);

                camera.startPreview();

            int size = previewWidth * previewHeight;
            int bits = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            frameBytes = size * bits / 8;
            // Frames taken from the pool later are sized to the new resolution.
            pool.setFrameSize(frameBytes);

            // stop followed by start replaces the current frame with one sized for the new
            // resolution.
            if (state == RecordState.play) {
                stop();
                start();
            }

            } catch (Exception e){
                Log.d("View", "Error starting camera preview: " + e.getMessage());
            }
        }

    @Override
    public synchronized void stop() {
        // Only play moves forward here; the stop finishes in onPreviewFrame, which then queues no
        // buffer, so the callbacks cease.
        if (state == RecordState.play) {
            state = RecordState.stopping;
        }
    }

    @Override
    public synchronized void start() {
        // Waits at most 1500 rounds of about a millisecond for a pending stop; wait gives up the
        // monitor even when start is entered again from onSettingChanged.
        for (int i = 0; state == RecordState.stopping && i < 1500; i++) {
            try {
                wait(1); // lets onPreviewFrame take the lock and settle the stop
            } catch (InterruptedException e) {

            }
        }

        if (state != RecordState.play){
            state = RecordState.play;
            // Retained so this view holds a reference until onPreviewFrame releases it; the frame of
            // the stopped session goes back first.
            if (currentFrame != null) {
                currentFrame.release();
            }
            currentFrame = (ImageFrame) pool.obtain().retain();
            // setLength only ever grows the array, so a pooled array sized for a larger resolution
            // is queued whole.
            currentFrame.setLength(frameBytes);

            camera.addCallbackBuffer(currentFrame.getData());
        }
    }

    @Override
    public boolean isRunning() {
        return state == RecordState.play;
    }

    public void toggleFlash() {
        // Does nothing on devices without a flash; any flash mode other than off turns the torch
        // off.
        PackageManager pm = AppSettings.getInstance().getActivity().getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF))
                enableTorch();
            else
                disableTorch();
        }
    }

    public void enableTorch() {
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);
    }

    public void disableTorch() {
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
    }

    public void focus() {
        // Starts autofocus with no completion callback.
        camera.autoFocus(null);
    }

    public RecordState getState() {
        return state;
    }

    @Override
    synchronized public void onPreviewFrame(byte[] bytes, Camera camera) {
        // This branch also covers stopping: the state becomes stop, and no buffer is queued again.
        if (state != RecordState.play) {
            state = RecordState.stop;
        }

        else if (currentFrame.getData() != bytes) {
            // A buffer that does not match is not queued again.
            Log.w("Camera", "Wrong buffer. This shouldn't happen");
        }

        else {
            try {
                // The height goes into dataOffset and the width into flags, which ImageFrame's
                // getHeight and getWidth read back.
                currentFrame.setDataOffset(previewHeight);
                currentFrame.setFlags(previewWidth);

                currentFrame.updateTimestamp();
                currentFrame.setLength(frameBytes);
                sink.process(currentFrame);
            } catch (Exception e) {
            }

            // Sink errors are swallowed so the camera always gets a new buffer; release drops this
            // view's hold, so the frame goes back to the pool unless the sink retained it.
            currentFrame.release();
            currentFrame = (ImageFrame) pool.obtain().retain();
            currentFrame.setLength(frameBytes);

            camera.addCallbackBuffer(currentFrame.getData());
        }
    }

    public void setDisplayOrientation(int degrees) {
        // At 180 degrees or more the display is set to 0, and below that to 180: 270 gives 0 and
        // 90 gives 180.
        int newOrientation = degrees >= 180 ? 0 : 180;

        if (newOrientation != orientation) {
            orientation = newOrientation;
            camera.setDisplayOrientation(newOrientation);
        }
    }

    @Override
    synchronized public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // fit the view's width to the preview's aspect ratio
        try {
            // Uses the same aspect fit as onSettingChanged; a missing layout params object throws
            // here, and the exception is only printed.
            int viewWidth = (int) ((float) getHeight() /
                    camera.getParameters().getPreviewSize().height *
                    camera.getParameters().getPreviewSize().width);

            holder.setFixedSize(viewWidth, getHeight());

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = getHeight();
            layoutParams.width = viewWidth;
            setLayoutParams(layoutParams);

            holder.setSizeFromLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    synchronized public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallbackWithBuffer(this);
            // No buffer is queued here, so frames reach onPreviewFrame only after start adds one.
            camera.startPreview();
        } catch (Exception e){
            Log.d("View", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
