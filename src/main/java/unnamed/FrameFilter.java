/*
 * Base for a stage that takes frames of one type and passes results on through emit. emit casts to
 * the output type without a check, so a wrong frame type fails inside the next sink.
 */
package unnamed;

/**
 * A sink that hands what it makes on to one sink of its own; with a null sink nothing is emitted.
 */
public abstract class FrameFilter<I, O> implements FrameSink<I> {
    protected FrameSink<O> sink;

    protected FrameFilter() {
    }

    protected FrameFilter(FrameSink<O> sink) {
        this.sink = sink;
    }

    @SuppressWarnings("unchecked")
    protected void emit(Object frame) {
        if (sink != null) {
            sink.process((O) frame);
        }
    }
}
