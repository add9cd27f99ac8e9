package unnamed;

public class BinaryOverlay extends OverlayRenderer {

    // Inverts the luma of the covered pixels instead of blending
    @Override
    public void blendInto(byte[] framedata) {
        for(int i =0; i < count; i++) {
            int offset = offsets[i];
            // Offsets below pixelCount are luma; chroma entries are skipped.
            if (offset < pixelCount) {
                framedata[offset] = (byte) ((framedata[offset] & 0xFF) > 180 ? 0 : 255);
            }
        }
    }

}
