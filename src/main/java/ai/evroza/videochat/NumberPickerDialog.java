/*
 * Shows a dialog that lists int values as radio rows formatted with thousands separators. Tapping
 * a row selects it and reports its position and value to an optional listener; the confirm button
 * only dismisses the dialog. selectedValue is shared by the dialog and its inner ValueAdapter, and
 * select writes it. With enforceMinimum set, rows whose value is below it are greyed out with the
 * radio hidden, and taps on them are ignored.
 */
package ai.evroza.videochat;

import android.content.Context;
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

import java.text.DecimalFormat;
import java.util.Arrays;

public class NumberPickerDialog extends AppDialog implements ListView.OnItemClickListener {
	private TextView titleView;

	private Button confirmButton;
	/**
	 * The current value, or -1 when nothing is selected; with enforceMinimum it also acts as the
	 * lowest value that can be picked.
	 */
	int selectedValue = -1;
	private ListView listView;
	boolean enforceMinimum = false;
	private ValueAdapter adapter;
	private LayoutInflater inflater;
	private OnValueSelectedListener listener;
	int[] values;

	/**
	 * The fields are assigned before initViews because setupAdapter reads values, selectedValue
	 * and enforceMinimum.
	 */
	public NumberPickerDialog(Context context, int theme, int[] values, int selectedValue,
			boolean enforce) {
		super(context, theme);
		this.values = values;
		this.selectedValue = selectedValue;
		this.enforceMinimum = enforce;
		initViews();
	}

	/**
	 * The three-argument form enforces the minimum starting at selectedValue; the two-argument
	 * form starts with no selection and no minimum.
	 */
	public NumberPickerDialog(Context context, int[] values, int selectedValue) {
		this(context, R.style.mx, values, selectedValue, true);
	}

	public NumberPickerDialog(Context context, int[] values) {
		this(context, R.style.mx, values, -1, false);
	}

	public interface OnValueSelectedListener {
		public void onValueSelected(int position, int value);
	}

	public void selectPosition(int position) {
		if(adapter != null) {
			adapter.select(position);
		}
	}

	private void initViews() {

		setContentView(R.layout.gp);
		titleView = (TextView) findViewById(R.id.amr);
		confirmButton = (Button) findViewById(R.id.nj);

		titleView.setText(R.string.b4o);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.dismissDialog(NumberPickerDialog.this);
			}
		});

		listView = (ListView) findViewById(R.id.a9v);
		listView.setOnItemClickListener(this);
		FrameLayout container = (FrameLayout) findViewById(R.id.a5z);
		// The list container is fixed at 135dp high.
		int height = DisplayUtils.dpToPx(135);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

		inflater = LayoutInflater.from(this.getContext());
		setupAdapter();
	}

	private void setupAdapter() {
		adapter = new ValueAdapter(values);
		listView.setAdapter(adapter);
		// selectByValue uses a binary search, so values must be sorted ascending for the
		// preselection to be found. If the value is missing, no row is checked, but the minimum
		// still applies.
		if (enforceMinimum) {
			adapter.selectByValue(selectedValue);
		}
	}

	public void setOnValueSelectedListener(OnValueSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// With values {100, 500, 1000} and selectedValue 500, a tap on 100 is ignored. A tap on
		// 1000 selects it and raises the minimum to 1000, which then disables 500 as well.
		if (enforceMinimum && values[position] < selectedValue) {
			return;
		}

		adapter.select(position);
		selectedValue = values[position];

		if (listener != null) {
			listener.onValueSelected(position, values[position]);
		}
	}

	public class ValueAdapter extends BaseAdapter {
		/**
		 * A null or empty array falls back to this empty one, so getCount returns 0.
		 */
		int[] values = new int[0];
		int selectedPosition = -1;

		public ValueAdapter(int[] values) {
			if (values != null && values.length > 0) {
				this.values = values;
			}
		}

		@Override
		public Object getItem(int i) {
			return getValue(i);
		}

		public void select(int i) {

			// Out-of-range positions are ignored, so selectPosition is safe to call with any int.
			if (i < 0 || i >= values.length) {
				return;
			}

			selectedPosition = i;
			selectedValue = NumberPickerDialog.this.values[i];
			notifyDataSetChanged();

		}

		/**
		 * Only moves the checked row; selectedValue keeps the value the dialog was given.
		 */
		private void selectByValue(int value) {
			int i = Arrays.binarySearch(values, value);
			if (i >= 0) {
				selectedPosition = i;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return values.length;
		}

		public Integer getValue(int i) {
			return values[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Integer value = getValue(i);
			if (view == null) {
				view = inflater.inflate(R.layout.n1, viewGroup, false);
			}

			TextView titleView = (TextView) view.findViewById(R.id.amr);
			RadioButton radioButton = (RadioButton) view.findViewById(R.id.aer);
			radioButton.setBackgroundResource(R.color.hr);

			// The pattern groups thousands, so 12500 shows as "12,500" in a US-style locale.
			DecimalFormat formatter = new DecimalFormat(",###");
			titleView.setText(formatter.format(value.intValue()));
			radioButton.setChecked(i == selectedPosition);

			// Without enforceMinimum, the row's color and radio visibility are left as inflated.
			if (enforceMinimum) {
				// values below the current minimum cannot be picked
				boolean disabled = selectedValue > value;
				titleView.setTextColor(AppContext.getContext().getResources()
						.getColor(disabled ? R.color.fw : R.color.eu));
				if(disabled) {
					radioButton.setVisibility(View.INVISIBLE);
				} else {
					radioButton.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}
	}
}
