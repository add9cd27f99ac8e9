/*
 * Captures mono 16-bit PCM from the CAMCORDER audio source on a background thread and hands each
 * chunk to a sink. start builds and starts an AudioRecord through initRecorder and then spawns a
 * reader thread. readLoop reads into one retained pooled frame while holding the object lock and
 * passes that frame on. stop takes the same lock to tear the recorder down. The thread field marks
 * the current session, so a reader thread left over from an earlier start exits.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder2 implements MediaSource<AudioFrame> {

    /**
     * Must be set before start: readLoop calls it for every successful read, and a null sink
     * throws on the first one, which ends the loop in the thread's catch.
     */
    private FrameSink<AudioFrame> sink;
    /**
     * Bytes per read, taken from getMinBufferSize in initRecorder; it is also the length of
     * currentFrame.
     */
    private int frameSize;

    int bufferSize = 1024;
    
    int channels = 2;

    private AudioRecord recorder = null;
    private Thread thread = null;

    /**
     * Set only by initRecorder on success, and cleared by stop or by a finishing reader thread
     * that still owns the session.
     */
    private boolean recording = false;
    private FramePool<AudioFrame> pool = new FramePool<AudioFrame>(AudioFrame.class);
    /**
     * The same frame is reused for every read, so a sink sees one object and one buffer each time
     * and must be done with the data before returning, because the next read overwrites it.
     */
    private AudioFrame currentFrame = (AudioFrame) pool.obtain().retain();

    public AudioRecorder2() {

        AudioSetup audioSetup = new AudioSetup();
        audioSetup.apply();

        AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    private void readLoop() {
        while (recording) {
            synchronized (AudioRecorder2.this) {
                if (thread != Thread.currentThread()) {
                    return; // stopped, or a newer start reads now
                }
                // The read runs under the lock, so stop cannot release the recorder in the middle
                // of a read, and it also waits until sink.process returns.
                int ret = recorder.read(currentFrame.getData(), 0,
                        currentFrame.getLength());

                // on a read error the frame is dropped
                if (ret == AudioRecord.ERROR_INVALID_OPERATION ||
                        ret == AudioRecord.ERROR_BAD_VALUE) {
                }

                else {
                    currentFrame.updateTimestamp();

                    sink.process(currentFrame);
                }
            }
        }
    }

    @Override
    public void setSink(FrameSink<AudioFrame> sink) {
        this.sink = sink;
    }

    @Override
    synchronized public void stop() {
        if (recording) {
            // The flag and thread are cleared under the lock, so the reader returns at its next
            // identity check before it can touch the nulled recorder.
            recording = false;
            recorder.stop();
            recorder.release();
            recorder = null;
            thread = null;
        }
    }

    @Override
    synchronized public void start() {
        // When initRecorder fails, recording stays false; the thread is still started, but its
        // loop ends at once.
        if (!isRunning()) {
            initRecorder();

            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        readLoop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Clears the flag of its own session even when the loop ends with an
                        // exception, so start can run again.
                        synchronized (AudioRecorder2.this) {
                            if (thread == Thread.currentThread()) {
                                recording = false;
                            }
                        }
                    }
                }
            }, "AudioRecorder Thread");

            thread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return recording;
    }

    protected void initRecorder() {

        AudioSetup audioSetup = new AudioSetup();
        audioSetup.apply();

        try {
            int sampleRate = AppSettings.getInstance().getSampleRate();
            // Each frame is sized to the minimum buffer for the sample rate.
            frameSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    frameSize);

            currentFrame.setLength(frameSize);
            recorder.startRecording();
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }
}
