// Stand-in for the TourGuide library's Overlay: the veil's colour, hole shape and click handling.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;

public class Overlay {
    /**
     * Only Circle and Rectangle exist here, while TourGuide's Overlay.Style also offers NoHole.
     */
    public enum Style { Circle, Rectangle }

    int mBackgroundColor = Color.parseColor("#99000000");
    boolean mDisableClick;
    Style mStyle = Style.Circle;
    View.OnClickListener mOnClickListener;

    public Overlay disableClick(boolean disable) {
        mDisableClick = disable;
        return this;
    }

    public Overlay setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    public Overlay setStyle(Style style) {
        mStyle = style;
        return this;
    }
}
