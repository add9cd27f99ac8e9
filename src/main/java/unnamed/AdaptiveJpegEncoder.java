/*
 * A JpegEncoder that nudges its quality one step per frame so the estimated output bit rate tracks
 * targetBitrate; every emitted frame passes through adjustQuality first.
 */
package unnamed;

import android.util.Log;

public class AdaptiveJpegEncoder extends JpegEncoder {

    int targetBitrate = 1024;
    int initialRate = 20;
    int qualityStep = 1;
    double threshold = 0.01;

    // Steers the JPEG quality so the output rate approaches the target bit rate
    protected void adjustQuality(CaptionFrame f)
    {
        rateController.tick();
        int target = targetBitrate;
        // Estimated bits per second, e.g. a rate of 25 and a 10-byte frame give 2000; with target
        // 1024 the error is about -0.95, so quality drops by qualityStep, never below qualityStep.
        int actual = rateController.getRate() *f.getLength()*8;
        double error = (double) (target-actual) /target ;
        Log.v("JPG", String.valueOf(error) + " "+ String.valueOf(getQuality())
        +" "+String.valueOf(target)+" "+String.valueOf(actual));

        if (error < 0 && - error > threshold)
            setQuality(Math.max(qualityStep, getQuality() - qualityStep));
        else if (error > threshold)
            setQuality(Math.min(100, getQuality() + qualityStep));

        // super.emit rather than emit, since emit is overridden to call this method and would
        // recurse.
        super.emit(f);
    }

    @Override
    public void setTargetSize(int bitsPerSecond) {
        targetBitrate = bitsPerSecond;
    }

    @Override
    protected void emit(Object o) {
        adjustQuality((CaptionFrame) o);
    }

    @Override
    public void setStepSize(int rate) {
        initialRate = rate;
        rateController.reset(5, initialRate);
    }

    public AdaptiveJpegEncoder(FrameSink<CaptionFrame> sink)
    {
        super(25,sink);
        rateController.reset(5,25);
    }


    private RateController rateController = new RateController();
}
