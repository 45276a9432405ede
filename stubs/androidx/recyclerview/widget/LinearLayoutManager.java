/* Stand-in for androidx LinearLayoutManager (not served here): lays the RecyclerView stand-in's
   rows out vertically (the only orientation the callers use); stackFromEnd anchors them at the
   bottom. */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    boolean stackFromEnd;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Orientation and reverseLayout are ignored here; AndroidX honours both.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    public void setStackFromEnd(boolean stackFromEnd) {
        this.stackFromEnd = stackFromEnd;
    }
}
