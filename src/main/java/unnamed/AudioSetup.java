/*
 * Raises the thread that calls apply to Android's audio priority; other threads are not affected.
 */
package unnamed;

import android.os.Process;

/**
 * Gives the calling thread audio priority before the microphone is read.
 */
public class AudioSetup {
    public void apply() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    }
}
