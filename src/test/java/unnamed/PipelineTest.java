package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Camera and microphone to the encoders and sinks, as CameraController joins them. */
public class PipelineTest extends AppTestBase {

    private static <T extends Frame> List<Integer> collect(List<Integer> into, T frame) {
        into.add(frame instanceof VideoFrame ? ((VideoFrame) frame).getNalType() : frame.getLength());
        return into;
    }

    @Test
    public void snapshotHasTheSelectedSize() throws Exception {
        BufferedImage image = snapshot();
        assertEquals(AppSettings.getInstance().getWidth(), image.getWidth());
        assertEquals(AppSettings.getInstance().getHeight(), image.getHeight());
    }

    @Test
    public void h264ReachesVideoSinksAfterTheParameterSets() throws Exception {
        byte[] sps = stream.getSps();
        assertEquals(7, sps[0] & 0x1f);
        assertEquals(8, stream.getPps()[0] & 0x1f);
        assertEquals(7, stream.getKeyFrameTemplate().getNalType());
        List<Integer> types = new CopyOnWriteArrayList<>();
        FrameSink<VideoFrame> sink = frame -> collect(types, frame);
        stream.addVideoSink(sink);
        Thread.sleep(2500);
        stream.removeVideoSink(sink);
        assertTrue(types.toString(), types.contains(5));
    }

    @Test
    public void microphoneReachesPcmAndAacSinks() throws Exception {
        List<Integer> pcm = new CopyOnWriteArrayList<>();
        List<Integer> aac = new CopyOnWriteArrayList<>();
        FrameSink<AudioFrame> audio = frame -> collect(pcm, frame);
        FrameSink<MetadataFrame> meta = frame -> collect(aac, frame);
        stream.addAudioSink(audio);
        stream.addMetaSink(meta);
        Thread.sleep(1500);
        assertFalse(pcm.isEmpty());
        assertFalse(aac.isEmpty());
        assertTrue(pcm.get(0) > 0 && aac.get(0) > 0);
    }

    @Test
    public void sourcesStopWithTheLastSinkAndOverlaysStay() throws Exception {
        FrameSink<CaptionFrame> sink = frame -> { };
        stream.addCaptionSink(sink);
        Thread.sleep(500);
        assertTrue(controller.getCameraPreview().isRunning());
        stream.removeCaptionSink(sink);
        Thread.sleep(500);
        assertFalse(controller.getCameraPreview().isRunning());
        assertEquals(2, ((SinkRegistry<?>) field(stream, "overlaySinks")).activeCount());
        assertEquals(AppSettings.getInstance().getWidth(), snapshot().getWidth());
    }

    @Test
    public void settingsReachTheStream() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        settings.setResolutionIndex(2);
        Thread.sleep(500);
        BufferedImage image = snapshot();
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
        settings.setFps(12);
        settings.setBitrate(2048 * 1024);
        assertEquals(12, stream.frameRate);
        assertEquals(2048 * 1024, stream.bitrate);
    }

    @Test
    public void overlaysDrawTheImageAndTheTime() throws Exception {
        BufferedImage image = snapshot();
        int rgb = image.getRGB(3, 3);
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 0xFF) > ((rgb >> 8) & 0xFF) + 60);
        int bright = 0;
        for (int x = image.getWidth() / 5; x < image.getWidth() / 2; x++) {
            for (int y = 0; y < image.getHeight() / 8; y++) {
                bright += luma(image, x, y) > 230 ? 1 : 0;
            }
        }
        assertTrue(bright > 10);
    }

    @Test
    public void overlayOfATallBitmapScaledUp() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.WHITE);
        OverlayRenderer renderer = new OverlayRenderer();
        renderer.drawBitmap(bitmap, 64, 48, 0, 0, 8);
        byte[] frame = new byte[64 * 48 * 3 / 2];
        renderer.blendInto(frame);
        assertEquals(235, frame[15 * 64 + 7] & 0xFF);
        assertEquals(0, frame[16 * 64 + 7] + frame[8]);
    }

    @Test
    public void previewRestartsWithoutWaitingOutTheStop() throws Exception {
        CameraPreview preview = (CameraPreview) controller.getPreview();
        preview.start();
        Thread.sleep(300);
        long start = System.currentTimeMillis();
        preview.stop();
        preview.start();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(preview.isRunning());
    }

    @Test
    public void microphoneRestartKeepsOneReader() throws Exception {
        java.util.Set<Thread> readers = java.util.concurrent.ConcurrentHashMap.newKeySet();
        stream.addAudioSink(frame -> readers.add(Thread.currentThread()));
        AudioRecorder2 microphone = (AudioRecorder2) stream.audioSource;
        Thread.sleep(500);
        microphone.stop();
        microphone.start();
        Thread.sleep(500);
        readers.clear();
        Thread.sleep(500);
        assertTrue(microphone.isRunning());
        assertEquals(1, readers.size());
    }

    @Test
    public void analysisSinksShowOnceEnabled() throws Exception {
        BufferedImage plain = snapshot();
        int w = plain.getWidth();
        int h = plain.getHeight();
        assertTrue(luma(plain, 5, h - 5) < luma(plain, w - 5, h - 5));
        assertTrue(luma(plain, w - 5, 30) < 200);
        controller.enableFilter(Rotation.ROTATE_180);
        controller.enableFilter(Rotation.AUDIO_LEVEL);
        Thread.sleep(1500);
        BufferedImage turned = snapshot();
        assertTrue(luma(turned, 5, h - 5) > luma(turned, w - 5, h - 5));
        assertTrue(luma(turned, w - 5, 30) > 220);
        controller.disableFilter(Rotation.ROTATE_180);
        Thread.sleep(300);
        BufferedImage back = snapshot();
        assertTrue(luma(back, 5, h - 5) < luma(back, w - 5, h - 5));
    }
}
