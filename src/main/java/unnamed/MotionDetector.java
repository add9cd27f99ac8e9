package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Computes a motion flag per frame and keeps the contours found, which the overlay sink draws onto
 * later frames.
 */
public class MotionDetector extends TimedQueues<Object>
        implements FrameSink<ImageFrame> {

    Mat previous = new Mat();
    Mat current = new Mat();
    private boolean hasMotion;
    private int threshold = 15;
    List<qk> contours;


    // Draws the contours of the last detected motion onto the frame
    private FrameSink<ImageFrame> overlay = new FrameSink<ImageFrame>() {
        private int count = 0;

        @Override
        public void process(ImageFrame frame) {
            // Draws only when the last detectMotion call set hasMotion, using the contour list
            // from that same call.
            if (hasMotion) {
                Mat mRgba = new Mat(frame.getHeight(), frame.getWidth(), qj.a);
                mRgba.a(0, 0, frame.getData());

                Imgproc.a(mRgba, contours, -1, new qo(255.0, 255.0, 255.0));

                mRgba.b(0, 0, frame.getData());
            }
        }
    };

    public FrameSink<ImageFrame> getOverlay() {
        return overlay;
    }

    @Override
    public void process(ImageFrame frame) {
        Mat mRgba = new Mat();
        // The buffer holds height plus half as many rows again, e.g. 720 rows give 1080, to take
        // the whole frame's data.
        Mat mYuv = new Mat(frame.getHeight() + frame.getHeight() / 2, frame.getWidth(), qj.a);
        mYuv.a(0, 0, frame.getData());

        Mat mGray = new Mat(frame.getHeight(), frame.getWidth(), qj.c);

        // Same object as mGray, so the following steps work in place on one buffer.
        Mat mIntermediateMat = mGray;
        Imgproc.a(mYuv, mIntermediateMat, 99, 3);
        Imgproc.a(mIntermediateMat, mIntermediateMat, 7);
        mYuv.g();

        detectMotion(mIntermediateMat);

        mIntermediateMat.g();
        frame.release();
    }



    // Compares the image with the previous one and flags motion when a changed area is large enough
    public void detectMotion(Mat image) {
        // On this branch the incoming image becomes the reference and no motion is reported for
        // this frame.
        if (previous.d() || !previous.i().equals(image.i())) {
            previous.i();
            image.i();
            image.a(previous);
            hasMotion = false;
            return;
        }
        Mat result = new Mat();
        Core.a(previous, image, result);
        Imgproc.a(result, result, 50.0, 255.0, 0);
        Mat erodeElement = new Mat(5, 5, 0, new qo(1.0));
        Imgproc.b(result, result, erodeElement);
        Imgproc.a(result, result, erodeElement);

        // A new list each frame, so the overlay never sees contours from an older comparison.
        contours = new ArrayList<qk>();

        Mat loc = new Mat();
        Imgproc.a(result, contours, loc, 0, 1);
        ql approxCurve = new ql();
        // Reset before the loop so a frame with no qualifying contour reports no motion.
        hasMotion = false;
        for (int i = 0; i < contours.size(); i++) {
            Imgproc.a(new ql(contours.get(i).l()), approxCurve, 5.0, true);
            // One contour above 10 is enough, so the loop stops at the first one.
            if (Imgproc.a(approxCurve) > 10) {
                hasMotion = true;
                break;
            }
        }

        previous.g();
        image.a(previous);
        result.g();
        image.g();

    }
}
