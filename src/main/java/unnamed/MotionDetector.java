/*
 * Detects motion by comparing each gray frame with the previous one, and offers an overlay sink
 * that draws the contours found. process converts the frame's YUV buffer to gray and calls
 * detectMotion, which sets hasMotion and contours. The overlay reads those two fields, so it draws
 * whatever detection ran last.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class MotionDetector extends TimedQueues<Object>
        implements FrameSink<ImageFrame> {

    static {
        // Native OpenCV must be loaded before any Mat is created; the static block runs before the
        // field initializers of the first instance.
        nu.pattern.OpenCV.loadLocally();
    }

    Mat previous = new Mat();
    Mat current = new Mat();
    private boolean hasMotion;
    private int threshold = 15;
    List<MatOfPoint> contours;


    // Draws the contours of the last detected motion onto the frame
    private FrameSink<ImageFrame> overlay = new FrameSink<ImageFrame>() {
        private int count = 0;

        @Override
        public void process(ImageFrame frame) {
            if (hasMotion) {
                Mat luma = new Mat(frame.getHeight(), frame.getWidth(), CvType.CV_8UC1);
                luma.put(0, 0, frame.getData());

                // Index -1 draws every contour; 255 is white in the single-channel luma Mat.
                Imgproc.drawContours(luma, contours, -1, new Scalar(255.0, 255.0, 255.0));

                luma.get(0, 0, frame.getData());
                luma.release();
            }
        }
    };

    public FrameSink<ImageFrame> getOverlay() {
        return overlay;
    }

    @Override
    public void process(ImageFrame frame) {
        // One byte per element for 1.5 times the height: the luma rows followed by the chroma
        // rows.
        Mat mYuv = new Mat(frame.getHeight() + frame.getHeight() / 2, frame.getWidth(), CvType.CV_8UC1);
        mYuv.put(0, 0, frame.getData());

        Mat mGray = new Mat(frame.getHeight(), frame.getWidth(), CvType.CV_8UC3);

        // The gray conversion works in place, on the same buffer.
        Imgproc.cvtColor(mYuv, mGray, Imgproc.COLOR_YUV2BGR_YV12, 3);
        Imgproc.cvtColor(mGray, mGray, Imgproc.COLOR_RGB2GRAY);
        mYuv.release();

        detectMotion(mGray);

        mGray.release();
        // Each call consumes one reference to the frame.
        frame.release();
    }



    // Compares the image with the previous one and flags motion when a changed area is large enough
    public void detectMotion(Mat image) {
        // The first frame, or one of a new size, only becomes the reference, and no motion is
        // reported for it.
        if (previous.empty() || !previous.size().equals(image.size())) {
            image.copyTo(previous);
            hasMotion = false;
            return;
        }
        Mat result = new Mat();
        Core.absdiff(previous, image, result);
        // Pixels whose brightness changed by more than 50 become 255; the rest become 0.
        Imgproc.threshold(result, result, 50.0, 255.0, Imgproc.THRESH_BINARY);
        Mat erodeElement = new Mat(5, 5, CvType.CV_8U, new Scalar(1.0));
        // Erosion then dilation with a 5x5 kernel removes specks smaller than the kernel but keeps
        // larger regions.
        Imgproc.erode(result, result, erodeElement);
        Imgproc.dilate(result, result, erodeElement);

        contours = new ArrayList<MatOfPoint>();

        Mat hierarchy = new Mat();
        Imgproc.findContours(result, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        hasMotion = false;
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint2f curve = new MatOfPoint2f(contours.get(i).toArray());
            Imgproc.approxPolyDP(curve, approxCurve, 5.0, true);
            curve.release();
            // One polygon larger than 10 square pixels is enough, and the loop stops at the first.
            if (Imgproc.contourArea(approxCurve) > 10) {
                hasMotion = true;
                break;
            }
        }

        previous.release();
        image.copyTo(previous);
        result.release();
        image.release();
        erodeElement.release();
        hierarchy.release();
        approxCurve.release();

    }
}
