/*
 * Metadata frame type that supplies the factory and self hooks Frame needs for copies and
 * recycling.
 */
package unnamed;

public class MetadataFrame extends Frame {
    public MetadataFrame self() { return this; }

    public MetadataFrame create() { return new MetadataFrame();}

    @Override
    public Frame newInstance() {
        return create();
    }

    @Override
    public Frame getSelf() { return self(); }
}
