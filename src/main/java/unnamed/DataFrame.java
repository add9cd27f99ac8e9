/*
 * Generic data frame type that supplies the factory and self hooks Frame needs for copies and
 * recycling.
 */
package unnamed;

public class DataFrame extends Frame {
    public DataFrame self() { return this; }

    public DataFrame create() { return new DataFrame();}

    @Override
    public Frame newInstance() {
        return create();
    }

    @Override
    public Frame getSelf() { return self(); }
}
