package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the support library's LinearLayoutManager: the vertical list of a RecyclerView
 * stand-in, whose ListView lays the rows out; the members the app calls.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	/** The first row shown whole, or NO_POSITION when none is. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return RecyclerView.NO_POSITION;
		}
		ListView list = recyclerView.list;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getTop() >= list.getPaddingTop()
					&& row.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.list.setSelection(position);
		}
	}
}
