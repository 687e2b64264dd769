// Stand-in for the TourGuide library's Sequence: an ordered list of steps played one after another.
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Sequence {
    public enum ContinueMethod { OverlayListener }

    /** Index of the next step to show; the step before it is the one on screen. */
    public int mCurrentSequence;
    private final TourGuide[] mTourGuideArray;
    final ContinueMethod mContinueMethod;

    private Sequence(TourGuide[] steps, ContinueMethod method) {
        mTourGuideArray = steps;
        mContinueMethod = method;
    }

    public TourGuide[] getTourGuideArray() {
        return mTourGuideArray;
    }

    public static class SequenceBuilder {
        private final List<TourGuide> mSteps = new ArrayList<>();
        private ContinueMethod mContinueMethod;

        public SequenceBuilder add(TourGuide... steps) {
            Collections.addAll(mSteps, steps);
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod method) {
            mContinueMethod = method;
            return this;
        }

        public Sequence build() {
            return new Sequence(mSteps.toArray(new TourGuide[0]), mContinueMethod);
        }
    }
}
