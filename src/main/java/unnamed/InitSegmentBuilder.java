/*
 * Uses mp4parser's fragmented builder to make only the start of a fragmented MP4. buildInitSegment
 * puts the movie's ftyp box and then its moov box into a new container, with no fragments.
 */
package unnamed;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.FragmentedMp4Builder;

/**
 * The init segment of a fragmented MP4: ftyp and moov.
 */
public class InitSegmentBuilder extends FragmentedMp4Builder {
    public Container buildInitSegment(Movie movie) {
        BasicContainer container = new BasicContainer();
        container.addBox(createFtyp(movie));
        container.addBox(createMoov(movie));
        return container;
    }
}
