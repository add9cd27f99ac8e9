/*
 * Caption frame type that supplies the factory and self hooks Frame needs for unpooled copies and
 * recycling.
 */
package unnamed;

public class CaptionFrame extends Frame {
    public CaptionFrame self() { return this; }

    public CaptionFrame create() { return new CaptionFrame();}

    @Override
    public Frame newInstance() {
        return create();
    }

    @Override
    public Frame getSelf() { return self(); }
}
