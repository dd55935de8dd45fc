// Stand-in for the support library's LinearLayoutManager: scrolls the rows of its
// RecyclerView through the ScrollView around it, and tells the first row shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.getChildCount()) {
            ViewParent parent = recyclerView.getParent();
            if (parent instanceof View) {
                ((View) parent).scrollTo(0, recyclerView.getChildAt(position).getTop());
            }
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            ViewParent parent = recyclerView.getParent();
            int top = (parent instanceof View ? ((View) parent).getScrollY() : 0);
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                // Only the row's top edge is checked; the library needs the whole row to be
                // visible.
                if (recyclerView.getChildAt(i).getTop() >= top) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
