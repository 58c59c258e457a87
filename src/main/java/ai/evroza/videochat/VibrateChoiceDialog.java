/*
 * Offers an On/Off choice for vibration under one key, inside a ConfirmDialog with a fixed-height
 * list of radio rows. The constructor builds the views and starts a background read of the current
 * setting: for the key "Calls" it reads a flag from the "CallsSet" shared preferences, for any
 * other key it asks the user's AppSettings, then it marks the matching row on the main thread. A
 * tap checks the tapped row and passes its position and label to the OptionListener; onItemClick
 * stores nothing itself.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class VibrateChoiceDialog extends ConfirmDialog implements
		AdapterView.OnItemClickListener {
	private TextView titleView;
	private Button actionButton;
	private Button closeButton;
	private LayoutInflater inflater;
	private ListView optionList;
	private OptionAdapter optionAdapter;

	private OptionListener listener;
	/**
	 * Position 0 is On and 1 is Off; loadVibrateState maps the stored flag to these positions, so
	 * the order must stay.
	 */
	String[] options = { "On", "Off" };

	private String vibrateKey;

	/**
	 * Views are built in the constructor, so the dialog is complete before show is called.
	 */
	public VibrateChoiceDialog(Context context, String vibrateKey) {
		super(context);
		this.vibrateKey = vibrateKey;
		initViews();
	}

	public void setOptionListener(OptionListener listener) {
		this.listener = listener;
	}

	public interface OptionListener {
		public void onOptionChosen(int position, String option);
	}

	public void initViews() {
		setContentView(R.layout.j2);
		titleView = (TextView) findViewById(R.id.amr);
		actionButton = (Button) findViewById(R.id.abl);
		closeButton = (Button) findViewById(R.id.nj);
		titleView.setText(R.string.ab5);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.dismissDialog(VibrateChoiceDialog.this);
			}
		});
		optionList = (ListView) findViewById(R.id.a9w);
		optionList.setOnItemClickListener(this);
		FrameLayout layout = (FrameLayout) findViewById(R.id.a5z);

		// The list container gets a fixed height of 135 dp, converted to pixels.
		int h = ScreenUtils.dpToPx(135);
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				h);
		layout.setLayoutParams(listParams);

		// The inflater is set before loadVibrateState attaches the adapter, because getView
		// inflates rows with it.
		inflater = LayoutInflater.from(getContext());

		loadVibrateState();
	}

	private void loadVibrateState() {
		optionAdapter = new OptionAdapter(options);
		optionList.setAdapter(optionAdapter);

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				boolean isVibrate;
				AppSettings appSettings = UserDataManager.getUserSettings();
				// When no user settings exist nothing is marked, so no row is checked.
				if (appSettings != null) {
					if(vibrateKey == "Calls") {
						SharedPreferences pref = AppContext.getContext().getSharedPreferences("CallsSet", Activity.MODE_MULTI_PROCESS);
						// A missing flag counts as on.
						isVibrate = pref.getBoolean("CallsVibrateSwitch", true);
					} else {
						isVibrate = appSettings.isVibraNotifyEnabled(vibrateKey);
					}
					// Enabled maps to row 0 (On), disabled to row 1 (Off).
					final int index = isVibrate ? 0 : 1;
					ThreadDispatcher.postToMain(new Runnable() {
						@Override
						public void run() {
							optionAdapter.markSelected(index);
						}
					});
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		optionAdapter.selectItem(position);
		if (listener != null) {
			listener.onOptionChosen(position, options[position]);
		}
	}

	public class OptionAdapter extends BaseAdapter {
		String[] items = new String[0];
		/**
		 * -1 means no row is checked; getView compares every position against this.
		 */
		int selectedIndex = -1;

		public OptionAdapter(String[] items) {
			// Null or empty input keeps the empty array, so the list shows no rows.
			if (items != null && items.length > 0) {
				this.items = items;
			}
		}

		public void selectItem(int index) {
			// Positions outside the item range are ignored and leave the current selection
			// unchanged.
			if (index >= 0 && index < items.length) {
				selectedIndex = index;
				notifyDataSetChanged();
			}
		}

		private void markSelected(int index) {
			// Called only with 0 or 1 from loadVibrateState, so only negative values are rejected
			// here.
			if (index >= 0) {
				selectedIndex = index;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return itemAt(position);
		}

		public String itemAt(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = itemAt(position);
			View view = convertView;
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if (view == null) {
				view = inflater.inflate(R.layout.n1, parent, false);
			}
			TextView itemTitle = (TextView) view.findViewById(R.id.amr);
			RadioButton selectedImage = (RadioButton) view
					.findViewById(R.id.aer);
			selectedImage.setBackgroundResource(R.color.hr);
			itemTitle.setText(item);
			// Every bind sets the checked state, so a recycled row never keeps another row's
			// check.
			selectedImage.setChecked(position == selectedIndex);
			return view;
		}
	}
}
