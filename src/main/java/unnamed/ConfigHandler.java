/*
 * Returns true for every request, whatever its method or path.
 */
package unnamed;

/**
 * The default connection filter: every request is accepted.
 */
public class ConfigHandler extends RtspServer {
    @Override
    public boolean accepts(RtspRequest request) {
        return true;
    }
}
