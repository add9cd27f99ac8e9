/*
 * Base for filters that draw a prepared overlay into an image frame and emit that same frame;
 * subclasses set up renderer in resetSize and blend it in onFrame.
 */
package unnamed;

public abstract class OverlayFilter extends SizedFilter<ImageFrame, ImageFrame> {

    protected OverlayFilter(OverlayRenderer renderer)
    {
        this.renderer = renderer;
    }

    @Override
    public void process(ImageFrame i) {
        super.process(i);
        emit(i);
    }

    @Override
    protected abstract void onFrame(ImageFrame f);
    @Override
    protected abstract void resetSize();
    protected final OverlayRenderer renderer;
}
