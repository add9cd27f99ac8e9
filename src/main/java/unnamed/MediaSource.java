/*
 * Frame producer that feeds one settable sink and can be started, stopped and queried.
 */
package unnamed;

public interface MediaSource<T> {

    void setSink(FrameSink<T> sink);

    void stop();
    void start();

    boolean isRunning();
}
