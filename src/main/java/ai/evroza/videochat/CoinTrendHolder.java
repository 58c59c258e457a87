/*
 * Shows a coin's weekly price trend as a line chart, along with its current price, in a list row.
 * bind stores the coin and shows a placeholder price, then requestTrend runs the fetch on the
 * adapter's loader. showTrend posts the chart, price and hint updates to the main thread, and a
 * null result hides the chart and its container instead. The expanded flag is set only through
 * setChartVisible and gates onClick, which opens the full trend screen for the coin and for the
 * unit recorded by the last successful fetch.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.dalveno.library.entry.CoinTrendListEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;

public class CoinTrendHolder extends BaseWalletSymbolHolder {

    /**
     * True while the chart is visible; while it is false, clicks on the chart or the hint are
     * ignored.
     */
    private boolean expanded = false;

    private LineChart chart;
    private TextView hintView;
    private TextView amountView;
    private ImageView arrowView;
    private ViewGroup chartContainer;

    /**
     * Reused across updates: when the chart already has data, the first data set is taken back
     * from it, so a new LineDataSet is built only on the first load.
     */
    private LineDataSet dataSet;

    private String unit;
    private CoinTrendListEntry trendEntry;


    private CoinItem item;

    public CoinTrendHolder(Activity activity, WalletTransactionFragment host, WalletSymbolAdapter data, ViewGroup parent, int index, LayoutInflater inflater, DonateConfig imageCache, int resId) {
        super(activity, host, data, parent, index, inflater, imageCache, resId);

        chart = (LineChart) itemView.findViewById(R.id.o7);
        hintView = (TextView) itemView.findViewById(R.id.a_r);
        amountView = (TextView) itemView.findViewById(R.id.tu);
        chartContainer = (ViewGroup) itemView.findViewById(R.id.o8);
        arrowView = (ImageView) itemView.findViewById(R.id.ayf);

        // Stays hidden until a trend with points arrives; setChartVisible keeps it in step with
        // the chart.
        arrowView.setVisibility(View.GONE);

        setupChart();
        // Both the hint and the chart route to this holder's onClick, which acts only while
        // expanded.
        hintView.setOnClickListener(this);
        chart.setOnClickListener(this);
    }


    private void setChartVisible(boolean visible) {
        expanded = visible;
        arrowView.setVisibility(visible ? View.VISIBLE : View.GONE);
        chart.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setContainerVisible(boolean visible) {
        chartContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupChart() {
        // Drag, scale and pinch are turned off, so the small chart cannot be panned or zoomed
        // inside the row.
        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawGridBackground(false);


        Legend l = chart.getLegend();
        l.setEnabled(false);

        // disable description and axes
        chart.getDescription().setEnabled(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
    }

    private void setChartData(List<Entry> entries) {
        // Builds the single data set the chart shows: a filled line in one fixed color, with no
        // circles and no value labels.
        dataSet = new LineDataSet(entries, "DataSet evbeNex");

        dataSet.setDrawIcons(false);

        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);

        // draw dashed line
        dataSet.enableDashedLine(10f, 0f, 0f);

        // line thickness and point size
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);

        dataSet.setDrawCircleHole(true);

        // draw selection line as dashed
        dataSet.enableDashedHighlightLine(10f, 0f, 0f);

        // set the filled area
        dataSet.setDrawFilled(true);
        dataSet.setMode(LineDataSet.Mode.LINEAR);

        // Highlighting is turned off, so taps do not mark individual points.
        dataSet.setHighlightEnabled(false);

        dataSet.setColor(activity.getResources().getColor(R.color.lp));

        if (Utils.getSDKInt() >= 18) {
            // drawables only supported on api level 18 and above
            Drawable drawable = activity.getResources().getDrawable(R.drawable.aj);
            dataSet.setFillDrawable(drawable);
        } else {
            dataSet.setFillColor(activity.getResources().getColor(R.color.ep));
        }
    }

    private void loadTrend() {
        requestTrend();
    }

    private void requestTrend() {
        // Without the adapter or its loader there is nowhere to run the fetch, so the placeholder
        // price set in bind stays.
        if (data == null || data.loader == null) {
            return;
        }
        data.loader.submit(new SafeTask() {
            @Override
            public void runTask() {
                // The wallet manager is resolved lazily inside the task and kept in the field for
                // later fetches.
                if (imageLoader == null) {
                    imageLoader = ServiceLocator.getWalletManager();
                }
                // Fetches week-period trend points for the coin bound most recently, inside the
                // task submitted to the loader.
                final CoinTrendListEntry entry = TrendDataUtils.fetchCoinTrend(imageLoader, item.coinCode, ErrorCodeTable.Period.weekUnit);

                // show to ui
                showTrend(entry);

                // showTrend ignores null, so a failed fetch is handled here: both the chart and
                // its container are hidden through the loader's post.
                if (entry == null) {
                    data.loader.post(new Runnable() {
                        @Override
                        public void run() {
                            setChartVisible(false);
                            setContainerVisible(false);
                        }
                    });
                }
            }
        });
    }

    private void showTrend(final CoinTrendListEntry entry) {
        if (entry == null) {
            return;
        }
        // Set on the calling thread before the post, so the posted runnable and a later onClick
        // both see this unit.
        trendEntry = entry;
        unit = imageLoader.getCurrencyUnit();
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {

                // A missing or empty point list hides the chart, but the container, price and hint
                // below are still shown.
                if (entry.items != null && entry.items.size() > 0) {
                    setChartVisible(true);

                    ArrayList<Entry> values = new ArrayList<Entry>();

                    // Each point becomes an Entry with x equal to its index and y equal to its
                    // price as a float; for example, prices 1.0, 1.2, 0.9 give (0,1.0), (1,1.2),
                    // (2,0.9).
                    for (int i = 0; i < entry.items.size(); i++) {
                        float val = (float) (entry.items.get(i).price);
                        values.add(new Entry(i, val, null));
                    }
                    // If the chart already holds data from an earlier bind, the values are swapped
                    // in place and both the data and the chart are notified; otherwise a fresh
                    // data set is built and attached, and the chart is redrawn.
                    if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                        dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
                        dataSet.setValues(values);
                        chart.getData().notifyDataChanged();
                        chart.notifyDataSetChanged();
                    } else {
                        setChartData(values);

                        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                        dataSets.add(dataSet);
                        LineData data = new LineData(dataSets);
                        chart.setData(data);

                        chart.invalidate();
                    }

                    // Reported on every chart draw, under the same event name that onClick uses.
                    WalletReporter.reportSimple("YeeWalletProjectInfoClick", item.coinCode);
                } else {
                    setChartVisible(false);
                }

                setContainerVisible(true);
                // Double.compare treats NaN as equal to NaN, so this branch needs a price that is
                // neither zero nor NaN. For example, a price of 0 falls back to priceText, and an
                // empty priceText leaves the label with an empty amount.
                if (entry.price != 0 && Double.compare(entry.price, Double.NaN) != 0) {
                    amountView.setText(activity.getResources().getString(R.string.au5, TransactionUiHelper.formatAmount(String.valueOf(entry.price))) + " " + unit);
                } else {
                    if (!TextUtils.isEmpty(entry.priceText)) {
                        amountView.setText(entry.priceText);
                    } else {
                        amountView.setText(activity.getResources().getString(R.string.au5, ""));
                    }
                }
                // The hint is shown only when a link exists. The show event is reported only when a link
                // exists.
                if (TextUtils.isEmpty(entry.link)) {
                    hintView.setVisibility(View.GONE);
                } else {
                    hintView.setVisibility(View.VISIBLE);
                    WalletReporter.reportSimple("YeeWalletProjectInfoShow", item.coinCode);
                }
            }
        });
    }

    @Override
    public void bind(CoinItem item, int index) {
        // A gone activity or a missing adapter stops the bind before any fetch starts.
        if (item == null || data == null || data.isActivityGone()) {
            return;
        }
        this.item = item;
        // Placeholder amount shown until showTrend replaces it.
        amountView.setText(activity.getResources().getString(R.string.au5," ----"));
        loadTrend();
    }

    @Override
    public void onClick(View v) {
        // expanded stays false until a trend with points has been drawn, so clicks before then, or
        // after a failed fetch, open nothing.
        if (v == null || !expanded) {
            return;
        }
        ViewUtils.disableClickTemporarily(v);

        Bundle extras = new Bundle();
        // The coin code and the unit from the last showTrend are passed to the trend screen.
        extras.putString("key.coin.unit.trend.fragment", item.coinCode);
        extras.putString("key.coin.unit", unit);
        DalvenoContainerActivity.presentFragmentWithAnim(activity, WalletTrendFragment.class, extras, 1);

        WalletReporter.reportSimple("YeeWalletProjectInfoClick", item.coinCode);
    }

}
