package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

public class AudioRecorder implements FrameSink<AudioFrame>, MediaSource<DataFrame> {

    FrameSink<DataFrame> sink;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataFrame frame = new DataFrame();


    /**
     * Keeps the sink given here; setSink leaves it unchanged.
     */
    public AudioRecorder(FrameSink<DataFrame> sink) {
        this.sink = sink;
        int minBuffer = AudioRecord.getMinBufferSize(AppSettings.getInstance().getClientCount(),
                 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);


    }

    @Override
    public void setSink(FrameSink<DataFrame> sink) {

    }

    @Override
    public void process(AudioFrame audioFrame) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
