/*
 * Turns a movie into one media fragment with mp4parser. The fragmenter set in the constructor
 * answers every track with a single fragment starting at sample 1, so createMoofMdat yields one
 * moof and mdat pair. buildMediaSegment collects that pair in order.
 */
package unnamed;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.FragmentedMp4Builder;

/**
 * A media segment of a fragmented MP4: one moof and mdat pair of all the samples.
 */
public class MediaSegmentBuilder extends FragmentedMp4Builder {
    public MediaSegmentBuilder() {
        setFragmenter(track -> new long[] { 1 });
    }

    public Container buildMediaSegment(Movie movie) {
        BasicContainer container = new BasicContainer();
        for (Box box : createMoofMdat(movie)) {
            container.addBox(box);
        }
        return container;
    }
}
