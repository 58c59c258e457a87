/*
 * Shows a dialog with three stacked list levels that let the user drill down through configuration
 * items, then reports the chosen path. The top list is filled from the given strings, or from a
 * resource array, through ConfigListParser. A click on an enabled item loads the sub-list named by
 * its code into the next list and slides that list in. A click on any other item joins the codes
 * and labels gathered in selectedItems and hands them to the OnResultListener. selectedItems is
 * shared by all three click listeners, and its size is the current depth.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import ai.evroza.videochat.ConfigListParser.ConfigItem;

public class CascadingListDialog extends AppDialog {
	public interface OnResultListener {
		/**
		 * keyList holds the selected codes joined by "|" and valueList holds their labels joined
		 * by spaces, in selection order from the top level down.
		 */
		void onResult(String keyList, String valueList);
	}
	
	private TextView titleView;
	private LinearLayout buttonBar;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;
	
	/**
	 * Holds the list levels in depth order: index n shows the children of the nth selected item,
	 * and the list count caps how deep a selection can go.
	 */
	protected List<ListView> listViews = new LinkedList<ListView>();
	private LayoutInflater inflater;
	
	private OnResultListener resultListener;
	
	/**
	 * Path of items clicked so far, top level first; its size is the index of the list currently
	 * in front. It is emptied only when a selection finishes.
	 */
	private List<ConfigItem> selectedItems = new LinkedList<ConfigItem>();
	
	public String[] items;
	private boolean useAltTitle;
	
	public CascadingListDialog(Context context, String[] items) {
		this(context, R.style.mx, items);
	}

	public CascadingListDialog(Context context, boolean useAltTitle) {
		this(context, R.style.mx, useAltTitle);
	}

	/**
	 * useAltTitle must be set before initViews, which picks the title from it; items stays null
	 * here, so loadItems falls back to the resource array.
	 */
	public CascadingListDialog(Context context, int theme, boolean useAltTitle) {
		super(context, theme);
		this.useAltTitle = useAltTitle;
		initViews();
	}

	/**
	 * items is assigned before initViews because initViews ends by calling loadItems, which reads
	 * it; subclasses that override loadItems rely on the same order.
	 */
	public CascadingListDialog(Context context, int theme, String[] items) {
		super(context, theme);
		this.items = items;
		initViews();
	}
	
	private void initViews() {
		setContentView(R.layout.at);
		
		// Views are looked up before setTitle and the button setters run, since those write to
		// them.
		titleView = (TextView) findViewById(R.id.amr);
		buttonBar = (LinearLayout) findViewById(R.id.ld);
		positiveButton = (Button) findViewById(R.id.abl);
		negativeButton = (Button) findViewById(R.id.nj);
		neutralButton = (Button) findViewById(R.id.ua);
		
		if (useAltTitle) {
			setTitle(R.string.a6y);
		} else {
			setTitle(R.string.hg);
		}
		
		// The lists are added in depth order, which gives each its level index; each gets its own
		// click listener, but all share selectedItems.
		ListView listView = (ListView) findViewById(R.id.atv);
		listView.setOnItemClickListener(new ItemClickListener());
		listViews.add(listView);
		
		listView = (ListView) findViewById(R.id.atw);
		listView.setOnItemClickListener(new ItemClickListener());
		listViews.add(listView);
		
		listView = (ListView) findViewById(R.id.atu);
		listView.setOnItemClickListener(new ItemClickListener());
		listViews.add(listView);
		
		// Kept for the adapters, which inflate rows with it.
		inflater = LayoutInflater.from(getContext());
		
		// Fixes the list area at half the screen height; e.g. a 1920-pixel screen gives 960. A
		// subclass's loadItems runs later and may replace these params.
		FrameLayout fl = (FrameLayout)findViewById(R.id.su);
		int screenHeight = DisplayUtils.getScreenHeight();
		int screenHeightHalf = screenHeight / 2;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeightHalf);
		fl.setLayoutParams(layoutParams);
		
		// By default the positive button only dismisses the dialog; callers can rebind it.
		setPositiveButton(R.string.bb, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				DialogUtil.dismissDialog(CascadingListDialog.this);
			}
		});
		
		// Runs last, after the lists, inflater and height are set up, because it fills the top
		// list and overrides may resize the area.
		loadItems();
	}

	/**
	 * Fills only the top list; deeper lists get adapters when an item is clicked. A null or empty
	 * parse leaves the top list with no adapter.
	 */
	protected void loadItems() {
		List<ConfigItem> list = new LinkedList<ConfigItem>();
		if(items != null && items.length > 0) {
			list = ConfigListParser.parseList(AppContext.get(), items);
		} else {
			list = ConfigListParser.loadByResourceId(AppContext.get(), R.array.e);
		}

		if(list == null || list.isEmpty()) {
			return;
		}

		ItemListAdapter adapter = new ItemListAdapter(list);
		listViews.get(0).setAdapter(adapter);
	}

	@Override
	public void setTitle(int titleId) {
		setViewVisibility(titleView, View.VISIBLE);
		titleView.setText(titleId);
	}

	@Override
	public void setTitle(CharSequence title) {
		setViewVisibility(titleView, View.VISIBLE);
		titleView.setText(title);
	}

	@Override
	public void setPositiveButton(int textId, OnClickListener listener) {
		positiveButton.setText(textId);
		bindButton(positiveButton, listener);
	}

	@Override
	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		positiveButton.setText(text);
		bindButton(positiveButton, listener);
	}

	@Override
	public void setPositiveButton(int textId, OnClickListener listener, int style) {
		// which 2 selects the positive button; see setButtonStyle for the style values.
		setButtonStyle(2, style);

		positiveButton.setText(textId);
		bindButton(positiveButton, listener);
	}

	@Override
	public Button getPositiveButton() {
		return positiveButton;
	}

	public void setPositiveButtonPressed(boolean pressed) {
		positiveButton.setPressed(pressed);
	}

	@Override
	public void setNegativeButton(int textId, OnClickListener listener) {
		negativeButton.setText(textId);
		bindButton(negativeButton, listener);
	}

	@Override
	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		negativeButton.setText(text);
		bindButton(negativeButton, listener);
	}

	@Override
	@Deprecated
	public void setNegativeButton(int textId, OnClickListener listener, boolean pressed) {
		setNegativeButton(textId, listener);
		setNegativeButtonPressed(pressed);
	}

	@Override
	@Deprecated
	public void setNegativeButton(CharSequence text, OnClickListener listener, boolean pressed) {
		setNegativeButton(text, listener);
		setNegativeButtonPressed(pressed);
	}

	@Override
	public void setNegativeButton(int textId, OnClickListener listener, int style) {
		setButtonStyle(1, style);

		negativeButton.setText(textId);
		bindButton(negativeButton, listener);
	}

	public void setNegativeButtonPressed(boolean pressed) {
		negativeButton.setPressed(pressed);
	}

	public Button getNeutralButton() {
		return neutralButton;
	}

	@Override
	public void setNeutralButton(int textId, OnClickListener listener) {
		neutralButton.setText(textId);
		bindButton(neutralButton, listener);
	}

	@Override
	public void setNeutralButton(CharSequence text, OnClickListener listener) {
		neutralButton.setText(text);
		bindButton(neutralButton, listener);
	}

	@Override
	@Deprecated
	public void setNeutralButton(int textId, OnClickListener listener, boolean pressed) {
		setNeutralButton(textId, listener);
		setNeutralButtonPressed(pressed);
	}

	public void setNeutralButtonPressed(boolean pressed) {
		neutralButton.setPressed(pressed);
	}

	/**
	 * Shows both the button and the bar, then wraps listener so it receives this dialog. A null
	 * listener leaves the button visible but inert. Every button passes 1 as the which argument,
	 * so a shared listener cannot tell them apart by it.
	 */
	private void bindButton(View button, final OnClickListener listener) {
		setViewVisibility(button, View.VISIBLE);
		setViewVisibility(buttonBar, View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClick(CascadingListDialog.this, 1);
			}
		});
	}

	/**
	 * Skips setVisibility when the view already has the wanted value.
	 */
	private void setViewVisibility(View view, int visibility) {
		if(view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Sets the style of a dialog button.
	 * 
	 * @param which
	 *            1 for the negative, 2 for the positive and 3 for the neutral button
	 * @param style
	 *            1, 2 or 3; any other value leaves the button unchanged
	 */
	@Override
	public void setButtonStyle(int which, int style) {
		Button button = null;
		if (which == 1) {
			button = negativeButton;
		} else if (which == 2) {
			button = positiveButton;
		} else if (which == 3) {
			button = neutralButton;
		}

		// Both stay -1 for an unknown style, so the positive-id check below leaves the button as
		// it is.
		int color = -1;
		int res = -1;
		if (style == 2) {
			color = R.color.i6;
			res = R.drawable.fj;
		} else if (style == 3) {
			color = R.color.k6;
			res = R.drawable.ht;
		} else if (style == 1) {
			color = R.color.i9;
			res = R.drawable.fl;
		}

		if (color > 0 && res > 0) {
			button.setTextColor(getContext().getResources().getColor(color));
			button.setBackgroundResource(res);
		}
	}
	
	/**
	 * Runs both animations for 300 ms. The old list moves left by half the screen width and is set
	 * GONE when done, while the new list enters from a full screen width to the right; e.g. on a
	 * 1080-pixel screen the old list ends at -540 and the new one starts at 1080. The new list is
	 * made visible and brought to the front first, so it draws over the old one.
	 */
	public void slideToList(ListView oldListView, ListView newListView) {
		int slideOffset = DisplayUtils.getScreenWidth() / 2;
		TranslateAnimation animOld = new TranslateAnimation(0.0f, -slideOffset, 0.0f, 0.0f);
		animOld.setDuration(300);
		animOld.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				oldListView.setVisibility(View.GONE);
			}
		});
		
		int screenWidth = DisplayUtils.getScreenWidth();
		TranslateAnimation animNew = new TranslateAnimation(screenWidth, 0.0f, 0.0f, 0.0f);
		animNew.setDuration(300);
		
		newListView.setVisibility(View.VISIBLE);
		newListView.bringToFront();
		newListView.startAnimation(animNew);
		oldListView.startAnimation(animOld);
	}

	/**
	 * Row tag: label is bound once per inflated row, and item is rebound on each getView, so a
	 * click reads whatever item the row shows now.
	 */
	class ItemViewHolder {
		public TextView label;
		public ConfigItem item;

		private ItemViewHolder() {}
	}
	
	@SuppressLint("InflateParams")
	public class ItemListAdapter extends BaseAdapter {
		/**
		 * Own copy of the entries; a null or empty argument leaves it empty, so getCount returns
		 * 0.
		 */
		private List<ConfigItem> items = new LinkedList<ConfigItem>();
		
		public ItemListAdapter(List<ConfigItem> items) {
			if(items == null || items.isEmpty())
				return;
			
			this.items.addAll(items);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}
		
		public ConfigItem getItemAt(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConfigItem item = getItemAt(position);
			
			// Recycled rows already carry a holder; only new rows are inflated and tagged.
			View itemView = convertView;
			if(itemView == null) {
				itemView = inflater.inflate(R.layout.mw, parent, false);
				
				ItemViewHolder holder = new ItemViewHolder();
				holder.label = (TextView)itemView.findViewById(R.id.amr);
				
				itemView.setTag(holder);
			}
			
			ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
			holder.item = item;
			holder.label.setText(item.label);
			
			return itemView;
		}
		
	}
	
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Drops clicks while this list's slide is still running, so the path cannot grow
			// mid-transition.
			Animation animation = parent.getAnimation();
			if(animation != null && !animation.hasEnded())
				return;
			
			// The clicked item is read from the tag, so rows without an ItemViewHolder are
			// ignored.
			Object tagObj = view.getTag();
			if(!(tagObj instanceof ItemViewHolder)) {
				return;
			}
			
			ItemViewHolder holder = (ItemViewHolder) tagObj;
			// The item joins the path before branching. An enabled item that cannot open a
			// further level is taken out of the path again, with no slide.
			selectedItems.add(holder.item);
			
			if(holder.item.enabled) {
				// try to slide into next layer
				List<ConfigItem> subList = ConfigListParser.loadByResourceName(AppContext.get(), holder.item.code);
				// The number of lists caps the depth: with three lists, a click on the third level
				// makes the size 3, and the item is dropped again. The same happens when no
				// sub-list exists; in both cases no result is reported.
				if(subList == null || subList.isEmpty() || selectedItems.size() >= listViews.size()) {
					selectedItems.remove(selectedItems.size() - 1);
					return;
				}
				
				// After the add, the size is the index of the next level; e.g. a first click makes
				// it 1, filling listViews[1] and sliding away from listViews[0].
				ListView nextListView = listViews.get(selectedItems.size());
				nextListView.setAdapter(new ItemListAdapter(subList));
				
				ListView prevListView = listViews.get(selectedItems.size()-1);
				slideToList(prevListView, nextListView);
				
			} else {
				// A non-enabled item ends the selection; e.g. codes a and b with labels X and Y
				// give "a|b" and "X Y".
				StringBuilder keyList = new StringBuilder();
				StringBuilder valueList = new StringBuilder();
				
				for(int i = 0; i < selectedItems.size(); ++i) {
					keyList.append(selectedItems.get(i).code);
					valueList.append(selectedItems.get(i).label);
					if(i != selectedItems.size() - 1) {
						keyList.append("|");
						valueList.append(" ");
					}
				}
				
				// The path is emptied before the listener runs; the joined strings already hold
				// the result.
				selectedItems.clear();
				
				Intent i=new Intent();
				i.putExtra("extra_string_key_list", keyList.toString());
				i.putExtra("extra_string_name_list", valueList.toString());
				
				if(resultListener != null)
					resultListener.onResult(keyList.toString(), valueList.toString());
			}
		}
	}
	
	/**
	 * Without a listener, a finished selection only clears the path.
	 */
	public void setResultListener(OnResultListener resultListener) {
		this.resultListener = resultListener;
	}
}
