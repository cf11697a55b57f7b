package aleksandar.mydiary.Helpers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager without predictive item animations, which avoids RecyclerView's
 * "Inconsistency detected" crash when the image list is replaced while a layout is pending.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * This turns predictive item animations off for every list that uses this manager.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
