/*
 * Audio frame type that supplies the factory and self hooks Frame needs for unpooled copies and
 * recycling.
 */
package unnamed;

public class AudioFrame extends Frame {
    public AudioFrame self() { return this; }

    public AudioFrame create() { return new AudioFrame();}

    @Override
    public Frame newInstance() {
        return create();
    }

    @Override
    public Frame getSelf() { return self(); }
}
