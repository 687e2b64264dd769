// Stand-in for the TourGuide library's ToolTip: the title/description box shown beside the target.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;

public class ToolTip {
    String mTitle;
    String mDescription;
    int mBackgroundColor = Color.DKGRAY;
    int mGravity = Gravity.BOTTOM;
    Animation mEnterAnimation;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        mEnterAnimation = animation;
        return this;
    }
}
