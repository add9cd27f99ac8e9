/*
 * Fans each frame out to every registered sink by iterating a copy of the listener list that is
 * rebuilt only after an add or remove. An exception from one sink is printed and the rest still
 * receive the frame.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class Dispatcher<T> implements FrameSink<T> {

    private List<FrameSink<T>> listeners = new LinkedList<>();
    private Vector<FrameSink<T>> snapshot = new Vector<>();
    private boolean dirty = true;

    private void refreshSnapshot()
    {
        synchronized (listeners) {
            if (dirty) {
                dirty = false;
                snapshot = new Vector<>(listeners);
            }
        }
    }

    public int  size()
    {
        return listeners.size();
    }

    public void addListener(FrameSink<T> sink)
    {
        synchronized (listeners)
        {
            listeners.add(sink);
            dirty = true;
        }
    }

    @Override
    public void process(T f)
    {
        refreshSnapshot();
        // A sink added or removed during this loop takes effect from the next process call; a sink
        // added twice gets each frame twice.
        for (FrameSink<T> t : snapshot)
        {
            try {
                t.process(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeListener(FrameSink<T> sink)
    {
        synchronized (listeners) {
            listeners.remove(sink);
            dirty = true;
        }
    }
}
