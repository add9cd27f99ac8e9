/*
 * Camera capture states; stopping lasts until the next preview frame finishes the stop.
 */
package unnamed;

public enum RecordState {
    play,
    stopping,
    stop
}
