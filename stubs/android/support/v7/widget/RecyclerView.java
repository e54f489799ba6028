package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's RecyclerView: the members the app calls. The rows show and
 * scroll in an android.widget.ListView that fills this view; the Adapter's holders reach it
 * through a BaseAdapter, which binds a recycled row or creates one.
 */
public class RecyclerView extends FrameLayout {
	public static final int NO_POSITION = -1;

	final ListView list;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		list = new ListView(context);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** A ListView measures its rows itself; the hint changes nothing there. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layout.recyclerView = this;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		list.setAdapter(adapter == null ? null : adapter.rows);
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The position of the row last bound to this holder, or NO_POSITION. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		private final Map<View, VH> holders = new HashMap<>();

		final BaseAdapter rows = new BaseAdapter() {
			@Override
			public int getCount() {
				return getItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				VH holder = convertView == null ? null : holders.get(convertView);
				if (holder == null) {
					// The app's adapter has one row type, 0.
					holder = onCreateViewHolder(parent, 0);
					holders.put(holder.itemView, holder);
				}
				holder.position = position;
				onBindViewHolder(holder, position);
				return holder.itemView;
			}
		};

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			rows.notifyDataSetChanged();
		}
	}
}
