/*
 * The single-method callback that frames are pushed through, one frame per call.
 */
package unnamed;

/**
 * Receives frames. Whoever keeps a frame after process returns must retain it.
 */
public interface FrameSink<T> {
    void process(T frame);
}
