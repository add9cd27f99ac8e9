package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules the frame pipeline rests on. */
public class FrameRulesTest {

    private static ImageFrame image(int w, int h, int squareLeft) {
        ImageFrame frame = new ImageFrame();
        frame.setLength(w * h * 3 / 2);
        frame.setFlags(w);
        frame.setDataOffset(h);
        byte[] data = frame.getData();
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < w * h ? 20 : 128);
        }
        for (int y = h / 4; y < h / 2; y++) {
            for (int x = squareLeft; x < squareLeft + w / 4; x++) {
                data[y * w + x] = (byte) 230;
            }
        }
        return frame;
    }

    @Test
    public void sinkRegistryEnablesOnlyAddedNames() {
        List<String> seen = new ArrayList<>();
        SinkRegistry<String> registry = new SinkRegistry<>();
        registry.addSink("a", seen::add);
        registry.enableSink("a");
        registry.enableSink("never added");
        assertEquals(1, registry.activeCount());
        registry.process("x");
        registry.disableSink("a");
        registry.process("y");
        assertEquals(List.of("x"), seen);
    }

    @Test
    public void dispatcherGoesOnPastAFailingListener() {
        List<String> seen = new ArrayList<>();
        Dispatcher<String> dispatcher = new Dispatcher<>();
        dispatcher.addListener(f -> { throw new IllegalStateException("broken sink"); });
        dispatcher.addListener(seen::add);
        dispatcher.process("frame");
        assertEquals(List.of("frame"), seen);
    }

    @Test
    public void rateLimitFilterHoldsTheCallerToItsRate() {
        List<ImageFrame> seen = new ArrayList<>();
        RateLimitFilter<ImageFrame> filter = new RateLimitFilter<>(10, seen::add);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            filter.process(new ImageFrame());
        }
        assertEquals(4, seen.size());
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void boundedFramePoolRateFollowsTheFrameSize() throws Exception {
        Dispatcher<VideoFrame> out = new Dispatcher<>();
        BoundedFramePool pool = new BoundedFramePool(800, out);
        VideoFrame frame = new VideoFrame();
        frame.setLength(160);
        pool.process(frame);
        assertEquals(25, (int) (Integer) AppTestBase.field(pool, "intervalMs"));
        frame.setLength(8);
        pool.process(frame);
        assertEquals(1, (int) (Integer) AppTestBase.field(pool, "intervalMs"));
        frame.setLength(800000);
        pool.process(frame);
        assertEquals(1000, (int) (Integer) AppTestBase.field(pool, "intervalMs"));
    }

    @Test
    public void framePoolReusesReleasedFrames() {
        FramePool<VideoFrame> pool = new FramePool<>(VideoFrame.class, 100);
        VideoFrame frame = (VideoFrame) pool.obtain().retain();
        assertEquals(100, frame.getLength());
        frame.retain();
        frame.release();
        assertFalse(pool.pool.contains(frame));
        frame.release();
        assertSame(frame, pool.obtain());
        VideoFrame copy = (VideoFrame) frame.obtainCopy();
        assertTrue(copy != frame);
    }

    @Test
    public void parseSpsPpsSplitsAtTheSecondStartCode() {
        VideoFrame frame = new VideoFrame();
        byte[] data = { 0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 9, 9, 0x55 };
        frame.setData(data, 15);
        Pair<byte[], byte[]> spsPps = frame.parseSpsPps();
        assertArrayEquals(new byte[] { 0x67, 1, 2, 3 }, spsPps.first);
        assertArrayEquals(new byte[] { 0x68, 9, 9 }, spsPps.second);
        assertEquals(7, frame.getNalType());
    }

    @Test
    public void swapUvPlanesSwapsEachChromaPair() {
        ImageFrame frame = image(4, 2, 0);
        byte[] data = frame.getData();
        data[8] = 1;
        data[9] = 2;
        data[10] = 3;
        data[11] = 4;
        frame.swapUvPlanes();
        assertArrayEquals(new byte[] { 2, 1, 4, 3 }, java.util.Arrays.copyOfRange(data, 8, 12));
    }

    @Test
    public void rotate180TurnsLumaAndKeepsEachChromaPair() {
        ImageFrame frame = image(4, 2, 0);
        byte[] data = frame.getData();
        for (int i = 0; i < 12; i++) {
            data[i] = (byte) i;
        }
        new Rotate180Filter().process(frame);
        assertArrayEquals(new byte[] { 7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9 }, java.util.Arrays.copyOf(frame.getData(), 12));
    }

    @Test
    public void motionDetectorDrawsWhereThePictureMoved() {
        MotionDetector detector = new MotionDetector();
        detector.process(image(64, 48, 0));
        detector.process(image(64, 48, 0));
        ImageFrame still = image(64, 48, 0);
        detector.getOverlay().process(still);
        assertArrayEquals(image(64, 48, 0).getData(), still.getData());
        detector.process(image(64, 48, 32));
        ImageFrame moved = image(64, 48, 32);
        detector.getOverlay().process(moved);
        assertFalse(java.util.Arrays.equals(image(64, 48, 32).getData(), moved.getData()));
    }
}
