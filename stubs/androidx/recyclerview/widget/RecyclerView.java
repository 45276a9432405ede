/* Stand-in for androidx RecyclerView (not served here): a vertical ScrollView holding one vertical
   LinearLayout with a row for every item of its adapter, in order. notifyDataSetChanged rebinds
   every row at once; a row whose view type is unchanged keeps its holder. */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LinearLayoutManager layoutManager;
    private int pendingPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setFillViewport(true);
    }

    /** Like the real list, nothing shows until both an adapter and a layout manager are set. */
    public void setLayoutManager(LayoutManager layoutManager) {
        // Any manager but LinearLayoutManager fails this cast with a ClassCastException, where
        // AndroidX accepts grid and other layout managers.
        this.layoutManager = (LinearLayoutManager) layoutManager;
        populate();
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null && this.adapter.recyclerView == this) this.adapter.recyclerView = null;
        this.adapter = adapter;
        for (ViewHolder holder : holders) holder.position = -1;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) adapter.recyclerView = this;
        populate();
    }

    /** Every row stays inflated here, so there is no cache to size. */
    public void setItemViewCacheSize(int size) {
    }

    /** Scrolls just enough, at the next layout, for the row at that position to show. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void populate() {
        if (adapter == null || layoutManager == null) return;
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        boolean first = holders.isEmpty();
        int count = a.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = a.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != type) {
                if (holder != null) {
                    holder.position = -1;
                    holders.remove(i);
                    rows.removeViewAt(i);
                }
                holder = a.onCreateViewHolder(rows, type);
                holder.viewType = type;
                holders.add(i, holder);
                rows.addView(holder.itemView, i);
            }
            holder.position = i;
            a.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(count).position = -1;
            rows.removeViewAt(count);
        }
        // stackFromEnd: a short list sits at the bottom and a long one opens at its end.
        rows.setGravity(layoutManager.stackFromEnd ? Gravity.BOTTOM : Gravity.TOP);
        if (first && layoutManager.stackFromEnd && count > 0) scrollToPosition(count - 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
            View row = rows.getChildAt(pendingPosition);
            int visible = getHeight() - getPaddingTop() - getPaddingBottom();
            if (row.getBottom() - getScrollY() > visible) {
                scrollTo(0, row.getBottom() - visible);
            } else if (row.getTop() < getScrollY()) {
                scrollTo(0, row.getTop());
            }
        }
        pendingPosition = -1;
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was last bound to, or -1 (NO_POSITION) when it shows none. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * An adapter notifies only the one list it was last set on; an AndroidX adapter notifies
         * every RecyclerView observing it.
         */
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            // Rebinds inside this call; AndroidX only marks the data as changed and rebinds at its
            // next layout pass.
            if (recyclerView != null) recyclerView.populate();
        }
    }
}
