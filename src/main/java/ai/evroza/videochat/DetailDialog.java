/*
 * Shows a bottom-anchored confirmation sheet listing transaction details in a RecyclerView driven
 * by TransactionAdapter. Callers fill a Builder with a price, an optional fee, a footer, extra
 * rows and listeners, and build() derives the total before constructing the dialog. The
 * constructor copies the builder fields and filters the caller's rows through addItem. onCreate
 * then sets up the window and runs initViews, which appends generated rows after the caller's rows
 * in a fixed order: total, subtitle, note, price, fee, footer. The confirm and close views both
 * dismiss the dialog before they forward the click to the matching listener.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DetailDialog extends AppDialog {
    private Activity activity;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;

    /**
     * Set only by Builder.build from price, or from price plus fee, and shown with totalLabel in
     * the first generated row; it stays null when no price was given.
     */
    private BigInteger total;
    private String totalLabel;
    private String subtitle;
    private int kind;

    private DonateConfig dataSource;

    private String note;
    private TaskQueue source;

    private String caption;
    private int mode;

    private BigInteger price;
    private String priceLabel;

    private BigInteger fee;
    private String feeLabel;

    private String footer;

    /**
     * Rows passed to the adapter: first the builder's rows that pass addItem, then the rows that
     * initViews appends.
     */
    private List<DetailItem> items = new ArrayList<>();

    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    private DetailDialog(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        total = builder.total;
        totalLabel = builder.totalLabel;
        subtitle = builder.subtitle;
        kind = builder.kind;
        dataSource = builder.dataSource;
        note = builder.note;
        source = builder.source;
        caption = builder.caption;
        mode = builder.mode;
        price = builder.price;
        priceLabel = builder.priceLabel;
        fee = builder.fee;
        feeLabel = builder.feeLabel;
        footer = builder.footer;
        confirmListener = builder.confirmListener;
        cancelListener = builder.cancelListener;
        // The builder's rows go through addItem, so any row whose type is not 1 and whose value is
        // empty is dropped here, before the dialog is shown.
        setItems(builder.items);
    }

    private void setItems(List<DetailItem> details) {
        items.clear();
        for (int i = 0; i < details.size(); i++) {
            DetailItem item = details.get(i);
            addItem(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d6);
        // The window is configured after setContentView, and initViews runs last because it looks
        // up views inside the inflated layout.
        configureWindow();
        initViews();
    }

    private void configureWindow() {
        Window win = getWindow();
        if (win != null) {
            Resources res = activity.getResources();
            win.setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.hr)));
            // The sheet fills the screen width and takes only the height of its content.
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Together with setLayout this pins the sheet to the bottom edge; a dim amount of 0.5
            // darkens the screen behind it by half.
            win.setGravity(Gravity.END | Gravity.BOTTOM);
            win.setDimAmount(0.5f);

            win.setWindowAnimations(R.style.o8);
        }
        // Touches outside the sheet do not close it, so it is normally closed through the confirm
        // or close views.
        setCanceledOnTouchOutside(false);
    }

    // Items of type 1 are kept even without a value.
    private void addItem(DetailItem item) {
        // This filter also applies to every row that initViews builds, so a generated row with an
        // empty value never reaches the adapter.
        if (item.type != 1 && TextUtils.isEmpty(item.value)) {
            return;
        }
        items.add(item);
    }

    private void initViews() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm view reacts only when a confirm listener is set; dismiss runs before
                // the listener, so the callback runs once the dialog is already closing.
                if (v.getId() == R.id.l8 && confirmListener != null) {
                    dismiss();

                    confirmListener.onClick(v);

                } else if (v.getId() == R.id.ou) {
                    // The close view always dismisses the dialog, and the cancel listener is
                    // optional.
                    dismiss();

                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }
            }
        };
        TextView sendBtn = (TextView) findViewById(R.id.l8);
        if (sendBtn != null) {
            sendBtn.setOnClickListener(onClickListener);
        }

        View closeBtn = findViewById(R.id.ou);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(onClickListener);
        }
        recyclerView = (RecyclerView) findViewById(R.id.b3x);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        // source is handed to the adapter as it is; the Builder shown here never assigns it, so it
        // is whatever its field default holds.
        adapter = new TransactionAdapter(activity, source);
        recyclerView.setAdapter(adapter);

        // The total row needs a precision from dataSource for totalLabel; when getDecimals returns
        // null the row is left out. The formatted amount becomes the title and the label becomes
        // the value.
        if (total != null && !TextUtils.isEmpty(totalLabel) && dataSource != null) {
            DetailLinkRow item = new DetailLinkRow(6);
            Integer precision = dataSource.getDecimals(totalLabel);
            if (precision != null) {
                item.title = DecimalUtils.formatScaled(total, precision);
                item.value = totalLabel;
                addItem(item);
            }
        }

        if (!TextUtils.isEmpty(subtitle)) {
            DetailLinkRow item = new DetailLinkRow(4);
            // The row carries the total's label as its key, next to the subtitle text and kind.
            item.key = totalLabel;
            item.title = activity.getString(R.string.at7);
            item.value = subtitle;
            item.kind = kind;
            addItem(item);
        }

        // The row is created when either text is set, but its value is caption, so when only note
        // is set addItem drops the row because its value is empty.
        if (!TextUtils.isEmpty(note) || !TextUtils.isEmpty(caption)) {
            DetailItem item = new DetailItem(2);
            item.title = activity.getString(R.string.at8);
            item.value = caption;
            item.note = note;
            addItem(item);
        }

        if (price != null && !TextUtils.isEmpty(priceLabel) && dataSource != null) {
            DetailItem item = new DetailItem(3);
            Integer precision = dataSource.getDecimals(priceLabel);
            if (precision != null) {
                String amount = DecimalUtils.formatScaled(price, precision);
                item.title = activity.getString(R.string.aqj);
                // The value reads as the scaled amount, a space, then the label, for example "1.5
                // X" when the label is "X".
                item.value = amount.concat(" ").concat(priceLabel);
                addItem(item);
            }
        }

        if (fee != null && !TextUtils.isEmpty(feeLabel) && dataSource != null) {
            DetailItem item = new DetailItem(3);
            // The fee is formatted the same way as the price, using the precision dataSource
            // reports for the fee's own label.
            if (dataSource != null) {
                Integer precision = dataSource.getDecimals(feeLabel);
                if (precision != null) {
                    String value = DecimalUtils.formatScaled(fee, precision);
                    item.title = activity.getString(R.string.av1);
                    item.value = value.concat(" ").concat(feeLabel);
                    addItem(item);
                }
            }
        }

        if (!TextUtils.isEmpty(footer)) {
            // The footer row uses the same title resource as the price row and shows the footer
            // text unchanged.
            DetailItem item = new DetailItem(3);
            item.title = activity.getString(R.string.aqj);
            item.value = footer;
            addItem(item);
        }

        // The adapter gets the rows only when at least one row is present; otherwise it keeps
        // whatever it started with.
        if (items != null && items.size() > 0) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    public static class Builder {
        private Activity activity;
        private BigInteger total;
        private String totalLabel;

        private String subtitle;
        private int kind;

        private DonateConfig dataSource;

        private String note;
        private TaskQueue source;

        private String caption;
        private int mode;

        private BigInteger price;
        private String priceLabel;

        private BigInteger fee;
        private String feeLabel;

        private String footer;

        private List<DetailItem> items = new ArrayList<>();

        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;

        public Builder(Activity activity, DonateConfig ds) {
            this.activity = activity;
            this.dataSource = ds;
        }

        /**
         * A null list keeps the current one. A non-null list is stored as given, and the dialog
         * later copies only the rows that pass addItem.
         */
        public Builder setItems(List<DetailItem> details) {
            if (details != null) {
                items = details;
            }
            return this;
        }

        public Builder setCaption(String caption, int mode) {
            this.caption = caption;
            this.mode = mode;
            return this;
        }

        public Builder setPrice(BigInteger price, String symble) {
            // The price and its label are stored together or not at all, so a null price or empty
            // label leaves any earlier values in place.
            if (price != null && !TextUtils.isEmpty(symble)) {
                this.price = price;
                this.priceLabel = symble;
            }
            return this;
        }

        public Builder setFee(BigInteger fee, String symble) {
            // As with setPrice, the fee and its label are accepted only as a pair.
            if (fee != null && !TextUtils.isEmpty(symble)) {
                this.fee = fee;
                this.feeLabel = symble;
            }
            return this;
        }

        public Builder setFooter(String footer) {
            this.footer = footer;
            return this;
        }

        public Builder setConfirmListener(View.OnClickListener listener) {
            confirmListener = listener;
            return this;
        }

        public Builder setCancelListener(View.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        public DetailDialog build() {
            // The fee counts toward the total only when its label equals the price's label. With
            // price 100 "X" and fee 5 "X" the total is 105 "X"; with a fee of 5 "Y" the total
            // stays 100 "X". The total always takes the price's label.
            if (fee != null && TextUtils.equals(priceLabel, feeLabel)) {
                total = price.add(fee);
            } else {
                total = price;
            }
            totalLabel = priceLabel;
            return new DetailDialog(this);
        }
    }
}
