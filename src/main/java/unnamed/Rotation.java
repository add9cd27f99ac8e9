/*
 * Holds constants only and can't be instantiated. Each value is the exact name a sink is switched
 * by.
 */
package unnamed;

/**
 * The names of the analysis sinks that StreamSession switches on and off.
 */
public final class Rotation {
    public static final String ROTATE_180 = "rotate180";
    public static final String AUDIO_LEVEL = "audioLevel";
    public static final String MOTION_DETECTOR = "motionDetector";

    private Rotation() {
    }
}
