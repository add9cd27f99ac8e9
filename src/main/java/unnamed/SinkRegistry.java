/*
 * Named set of sinks in which only the enabled ones receive frames. Sinks are registered once and
 * then switched on or off by key, and both maps are guarded by the lock of the registered map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SinkRegistry<T> implements FrameSink<T> {
    // receivers
    HashMap<String, FrameSink<T>> registered = new HashMap<>();
    // enabled receivers
    HashMap<String, FrameSink<T>> active = new HashMap<>();

    public int activeCount() {
        return active.size();
    }

    @Override
    public void process(T frame) {
        synchronized (registered) {
            Set<Map.Entry<String, FrameSink<T>>> entries = active.entrySet();

            // Sinks run while the lock is held, so enabling or disabling from another thread waits
            // for the whole fan-out; the order follows the HashMap, not insertion.
            for (Map.Entry<String, FrameSink<T>> entry : entries) {
                FrameSink<T> sink = entry.getValue();

                sink.process(frame);
            }
        }
    }

    public void enableSink(String key) {
        synchronized (registered) {
            FrameSink<T> sink = registered.get(key);
            // Unknown keys are ignored, so a sink must be added before it can be enabled.
            if (sink != null) {
                active.put(key, sink);
            }
        }
    }

    public void addSink(String key, FrameSink<T> sink) {
        synchronized (registered) {
            // Replacing a key leaves active untouched, so active keeps the old sink until the key
            // is enabled again.
            registered.put(key, sink);
        }
    }

    public void disableSink(String key) {
        synchronized (registered) {
            active.remove(key);
        }
    }
}
