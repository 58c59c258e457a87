/*
 * Shows a coin's price trend as a line chart above a volume bar chart, with four tabs choosing
 * day, week, month or year. onCreateView wires the views, configures both charts and selects the
 * week tab. selectTab moves the indicator and calls loadTrend, which shows a cached entry or
 * fetches one in the background behind a progress dialog and caches it by tab index. showEntry
 * passes the entry to steps that each post chart work to the main thread, ending with an alignment
 * pass so the two plot areas line up. Highlights are mirrored between the charts.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.CoinTrendListEntry;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.wallet.trend.view.YCBarChart;
import com.dalveno.ui.wallet.trend.view.YCLineChart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WalletTrendFragment extends BaseContainerFragment implements View.OnClickListener,
        OnChartGestureListener, OnChartValueSelectedListener {

    /**
     * Wallet data source; if still null it is taken from ServiceLocator on the first background
     * fetch.
     */
    protected DonateConfig dataSource;
    private TextView tabOne;
    private TextView tabTwo;
    private TextView tabThree;
    private TextView tabFour;
    private TextView[] tabViews;
    private ImageView indicator;
    /**
     * Width of one tab in px, a quarter of the screen; the indicator is sized to it and slides by
     * multiples of it.
     */
    private int tabWidth;
    private TextView priceLabel;
    private TextView volumeLabel;
    private XAxis barXAxis;
    /**
     * Runs the background fetches and posts the dialog dismissal; released in onDestroy.
     */
    public TaskQueue requestManager;
    private ViewGroup rootView;
    private YCLineChart lineChart;
    private YCBarChart barChart;
    private LineDataSet lineDataSet;
    private BarDataSet barDataSet;
    private String coinCode;
    private String coinUnit;
    private int initialTab = 0;
    /**
     * Index of the highlighted tab; it starts at 0, so the initial selectTab(1, ...) in
     * onCreateView passes the same-tab check.
     */
    private int selectedIndex = 0;
    private int tabCount = 4;
    /**
     * Periods already reported to WalletReporter, so each one is reported at most once per
     * fragment instance.
     */
    private HashSet<String> trackedTabs = new HashSet<>();
    /**
     * Fetched entries per period, indexed by tabIndexOf (day 0, week 1, month 2, year 3); a slot
     * stays null until a fetch for that period succeeds.
     */
    private CoinTrendListEntry[] entryCache = new CoinTrendListEntry[4];

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout,
                                 YCTitleBar toolbar) {
        super.setupTitleBar(activity, appBarLayout, toolbar);
        toolbar.setTitleTextColor(getColorValue(R.color.a3));
        toolbar.setNavigationIcon(R.drawable.ah2);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletTrendFragment.this.present(1);
            }
        });
        toolbar.setBackgroundColor(getColorValue(R.color.ep));
        setStatusBarColor(getColorValue(R.color.a3));
        // An empty state set matches every state, so on Lollipop and later the app bar's elevation
        // is held at 0 and it casts no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(appBarLayout, "elevation", new float[]{0.0f}));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The task queue is created before selectTab below, which may enqueue the first fetch.
        this.requestManager = new TaskQueue(this);
        this.rootView = (ViewGroup) inflater.inflate(R.layout.rw, container, false);
        this.lineChart = (YCLineChart) this.rootView.findViewById(R.id.a58);
        this.barChart = (YCBarChart) this.rootView.findViewById(R.id.d8);
        this.tabOne = (TextView) this.rootView.findViewById(R.id.abs);
        this.tabTwo = (TextView) this.rootView.findViewById(R.id.abv);
        this.tabThree = (TextView) this.rootView.findViewById(R.id.abt);
        this.tabFour = (TextView) this.rootView.findViewById(R.id.abw);
        this.indicator = (ImageView) this.rootView.findViewById(R.id.a4c);
        this.priceLabel = (TextView) this.rootView.findViewById(R.id.anq);
        this.volumeLabel = (TextView) this.rootView.findViewById(R.id.av7);
        this.tabOne.setOnClickListener(this);
        this.tabTwo.setOnClickListener(this);
        this.tabThree.setOnClickListener(this);
        this.tabFour.setOnClickListener(this);
        this.tabViews = new TextView[]{this.tabOne, this.tabTwo, this.tabThree, this.tabFour};
        int screenWidth = DisplayUtils.getScreenWidth();
        int screenHeight = DisplayUtils.getScreenHeight();
        // Example: a 1080 px wide screen gives tabs of 270 px each.
        this.tabWidth = screenWidth / 4;
        LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) this.indicator.getLayoutParams();
        if (indicatorParams != null) {
            indicatorParams.width = this.tabWidth;
            this.indicator.setLayoutParams(indicatorParams);
        }
        LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) this.barChart.getLayoutParams();
        if (barParams != null) {
            // The bar chart gets a fifth of the screen height left after the indicator height,
            // with integer division: (1920 - 8) / 5 = 382 px.
            barParams.height = (screenHeight - indicatorParams.height) / 5;
        }
        this.barChart.setLayoutParams(barParams);
        Bundle args = getArguments();
        // The unit fills the price and volume captions; the code read from the second key names
        // the coin in the title and in every trend request.
        if (args != null) {
            this.coinUnit = args.getString("key.coin.unit");
            this.coinCode = args.getString("key.coin.unit.trend.fragment");
        }
        if (this.titleBar != null) {
            this.titleBar.setTitle(getResources().getString(R.string.au7, this.coinCode));
        }
        this.priceLabel.setText(getResources().getString(R.string.auc, this.coinUnit));
        this.volumeLabel.setText(getResources().getString(R.string.aue, this.coinUnit));
        initCharts();
        // If the network is down, selectTab returns early and the charts show their no-data text
        // until a later tab selection succeeds.
        selectTab(1, YeeWalletApi.Period.weekUnit);
        bindChartListeners();
        return this.rootView;
    }

    private void initCharts() {
        configureLineChart();
        configureBarChart();
    }

    private void configureBarChart() {
        // Values are read from the line chart: the left axis and the legend are off, and full-bar
        // highlighting marks the whole bar when a highlight is mirrored from the line chart.
        this.barChart.setScaleEnabled(false);
        this.barChart.setDrawGridBackground(false);
        this.barChart.getAxisLeft().setEnabled(false);
        this.barChart.getLegend().setEnabled(false);
        this.barChart.setDrawValueAboveBar(false);
        this.barChart.setDescription(null);
        this.barChart.setHighlightFullBarEnabled(true);
        this.barChart.setNoDataText(getResources().getString(R.string.au6));
        this.barXAxis = this.barChart.getXAxis();
        this.barXAxis.setEnabled(true);
        this.barXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        this.barXAxis.setDrawGridLines(false);
        // Two bottom labels; their texts come from the time labels handed to the x-axis renderer
        // in updateBarData.
        this.barXAxis.setLabelCount(2);
        this.barXAxis.setTextSize(10.0f);
        this.barXAxis.setTextColor(this.activity.getResources().getColor(R.color.fl));
        YAxis rightAxis = this.barChart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setLabelCount(2);
        // The volume axis starts at zero and shows compact labels such as 1.23M through
        // CompactAxisFormatter.
        rightAxis.setAxisMinimum(0.0f);
        rightAxis.setValueFormatter(new CompactAxisFormatter());
        rightAxis.setGridColor(this.activity.getResources().getColor(R.color.lx));
        rightAxis.setTextColor(this.activity.getResources().getColor(R.color.lx));
    }

    private void configureLineChart() {
        // Touch and drag are on but scaling is off; the x-axis line is drawn without labels, since
        // dates appear only under the bar chart.
        this.lineChart.setTouchEnabled(true);
        this.lineChart.setDragEnabled(true);
        this.lineChart.setScaleEnabled(false);
        this.lineChart.setPinchZoom(true);
        this.lineChart.setDrawGridBackground(false);
        this.lineChart.getLegend().setEnabled(false);
        this.lineChart.getDescription().setEnabled(false);
        this.lineChart.getAxisLeft().setEnabled(false);
        this.lineChart.setNoDataText(getResources().getString(R.string.au6));
        XAxis lineXAxis = this.lineChart.getXAxis();
        lineXAxis.setEnabled(true);
        lineXAxis.setDrawLabels(false);
        lineXAxis.setDrawGridLines(false);
        // Points sit at x = 0 to n-1; the -0.5 minimum and the 0.5 extra space leave half a slot
        // of room at each end.
        lineXAxis.setAxisMinimum(-0.5f);
        lineXAxis.setSpaceMax(0.5f);
        lineXAxis.setAxisLineColor(this.activity.getResources().getColor(R.color.lx));
        YAxis rightAxis = this.lineChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setGridColor(this.activity.getResources().getColor(R.color.lx));
        rightAxis.setTextColor(this.activity.getResources().getColor(R.color.lx));
        rightAxis.setValueFormatter(new TrendAxisFormatter());
        // Forces exactly five evenly spaced price labels, formatted by TrendAxisFormatter.
        rightAxis.setLabelCount(5, true);
    }

    // Lines up the plot areas of the line and bar charts by matching their offsets and right axis widths.
    private void syncChartOffsets() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                float lineOffsetLeft = WalletTrendFragment.this.lineChart.getViewPortHandler().offsetLeft();
                float barOffsetLeft = WalletTrendFragment.this.barChart.getViewPortHandler().offsetLeft();
                float lineOffsetRight = WalletTrendFragment.this.lineChart.getViewPortHandler().offsetRight();
                float barOffsetRight = WalletTrendFragment.this.barChart.getViewPortHandler().offsetRight();
                float extraOffset;
                if (barOffsetLeft < lineOffsetLeft) {
                    extraOffset = Utils.convertPixelsToDp(lineOffsetLeft - barOffsetLeft);
                    WalletTrendFragment.this.barChart.setExtraLeftOffset(extraOffset);
                } else if (barOffsetLeft > lineOffsetLeft) {
                    extraOffset = Utils.convertPixelsToDp(barOffsetLeft - lineOffsetLeft);
                    WalletTrendFragment.this.lineChart.setExtraLeftOffset(extraOffset);
                }
                // Both right axes get the same fixed width, the larger right offset in dp, so both
                // plot areas end at the same x.
                float yOffset = barOffsetRight < lineOffsetRight
                        ? Utils.convertPixelsToDp(lineOffsetRight)
                        : Utils.convertPixelsToDp(barOffsetRight);
                YAxis lineYAxis = WalletTrendFragment.this.lineChart.getAxisRight();
                lineYAxis.setMaxWidth(yOffset);
                lineYAxis.setMinWidth(yOffset);
                YAxis barYAxis = WalletTrendFragment.this.barChart.getAxisRight();
                barYAxis.setMaxWidth(yOffset);
                barYAxis.setMinWidth(yOffset);
                // Redraws both charts so the new offsets and axis widths take effect.
                WalletTrendFragment.this.barChart.invalidate();
                WalletTrendFragment.this.lineChart.invalidate();
            }
        });
    }

    /**
     * dismissed is a one-element array so the anonymous dismiss listener can set a flag the caller
     * holds; the dialog closes with back but not with a touch outside it.
     */
    private Dialog createLoadingDialog(final boolean[] dismissed) {
        Dialog dialog = ProgressDialogs.createProgressDialog(this.activity, this.activity.getString(R.string.b8e));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0] = true;
            }
        });
        return dialog;
    }

    private void loadTrend(final String dateUnit) {
        final CoinTrendListEntry cachedEntry = getCachedEntry(dateUnit);
        // A cached period is shown at once, with no dialog and no request.
        if (cachedEntry != null) {
            showEntry(cachedEntry);
        } else {
            boolean[] dismissed = new boolean[1];
            final Dialog loadingDialog = createLoadingDialog(dismissed);
            loadingDialog.show();
            // On a cache miss the fetch runs in the background while the progress dialog is
            // showing.
            this.requestManager.execute(new SafeTask() {
                @Override
                public void doInBackground() {
                    if (WalletTrendFragment.this.dataSource == null) {
                        WalletTrendFragment.this.dataSource = ServiceLocator.getWalletManager();
                    }
                    CoinTrendListEntry trendEntry = TrendDataUtils.fetchCoinTrend(
                            WalletTrendFragment.this.dataSource,
                            WalletTrendFragment.this.coinCode,
                            dateUnit);
                    // Only a successful fetch is shown and cached, so a failed period stays
                    // uncached and is fetched again the next time it is selected.
                    if (trendEntry != null) {
                        // showEntry runs here off the main thread; each of its chart steps posts
                        // its view work to the main thread.
                        WalletTrendFragment.this.showEntry(trendEntry);
                        int idx = WalletTrendFragment.this.tabIndexOf(dateUnit);
                        if (idx != -1) {
                            WalletTrendFragment.this.entryCache[idx] = trendEntry;
                        }
                    }
                    // The dialog is dismissed whether or not the fetch returned data.
                    WalletTrendFragment.this.requestManager.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissDialog(loadingDialog);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null for an empty or unknown period, or when that period has not been fetched yet.
     */
    public CoinTrendListEntry getCachedEntry(String dateUnit) {
        int idx;
        if (TextUtils.isEmpty(dateUnit)) {
            Logger.info("lack params");
            return null;
        }
        idx = tabIndexOf(dateUnit);
        return idx == -1 ? null : this.entryCache[idx];
    }

    /**
     * Maps a period unit to its tab index and cache slot; any other string gives -1, which callers
     * treat as not cacheable.
     */
    private int tabIndexOf(String dateUnit) {
        return YeeWalletApi.Period.dayUnit.equals(dateUnit) ? 0
                : YeeWalletApi.Period.weekUnit.equals(dateUnit) ? 1
                : YeeWalletApi.Period.monthUnit.equals(dateUnit) ? 2
                : YeeWalletApi.Period.yearUnit.equals(dateUnit) ? 3 : -1;
    }

    /**
     * Markers, line data and bar data come first, and the offset alignment comes last because it
     * reads the offsets of the updated charts.
     */
    private void showEntry(CoinTrendListEntry entry) {
        if (entry == null) {
            return;
        }
        applyRenderers(entry);
        updateLineData(entry);
        updateBarData(entry);
        syncChartOffsets();
    }

    private void applyRenderers(final CoinTrendListEntry entry) {
        if (entry == null) {
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // Markers are set up only while the activity is alive and the entry has items;
                // labels hold each item's time from TimeFormatter, one per x index.
                if (WalletTrendFragment.this.isActivityAlive()) {
                    if (entry.items != null && entry.items.size() > 0) {
                        ArrayList<String> labels = new ArrayList<>();
                        for (int i = 0; i < entry.items.size(); i++) {
                            labels.add(String.valueOf(TimeFormatter.formatDateMinute(entry.items.get(i).time)));
                        }
                        // All three markers use layout R.layout.r0; the bar chart takes two of
                        // them with the labels, the line chart takes one.
                        FormattedMarkerView barMarker = new FormattedMarkerView(WalletTrendFragment.this.activity, R.layout.r0);
                        SimpleMarkerView barHighlightMarker = new SimpleMarkerView(WalletTrendFragment.this.activity, R.layout.r0);
                        TrendMarkerView lineMarker = new TrendMarkerView(WalletTrendFragment.this.activity, R.layout.r0);
                        WalletTrendFragment.this.barChart.setupMarkers(barMarker, barHighlightMarker, labels);
                        WalletTrendFragment.this.lineChart.setupMarkers(lineMarker, labels);
                    }
                }
            }
        });
    }

    private void createLineDataSet(List<Entry> values) {
        lineDataSet = new LineDataSet(values, "DataSet lineName");
        lineDataSet.setDrawIcons(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        // A dash of 10 with a gap of 0 draws an unbroken line, while the highlight line is dashed
        // 5 on, 5 off.
        lineDataSet.enableDashedLine(10f, 0f, 0f);
        lineDataSet.enableDashedHighlightLine(5f, 5f, 0f);
        lineDataSet.setDrawHighlightIndicators(true);
        lineDataSet.setLineWidth(2.0f);
        lineDataSet.setCircleRadius(3.0f);
        lineDataSet.setDrawCircleHole(true);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setHighLightColor(activity.getResources().getColor(R.color.lp));
        lineDataSet.setHighlightLineWidth(0.5f);
        lineDataSet.setColor(activity.getResources().getColor(R.color.lp));

        // This chart library supports fill drawables only from API 18, so older devices get a
        // plain fill colour.
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.aj);
            lineDataSet.setFillDrawable(drawable);
        } else {
            lineDataSet.setFillColor(activity.getResources().getColor(R.color.lp));
        }
    }

    private void updateLineData(final CoinTrendListEntry entry) {
        if (entry == null) {
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                float maxValue;
                // An entry without items leaves the chart as it was, still showing the previous
                // period.
                if (entry.items != null && entry.items.size() > 0) {
                    ArrayList<Entry> values = new ArrayList<>();
                    maxValue = 0.0f;
                    // Each item's price becomes a point at its index: prices 1.5 and 2.0 give the
                    // points (0, 1.5) and (1, 2.0).
                    for (int i = 0; i < entry.items.size(); i++) {
                        float val = (float) entry.items.get(i).price;
                        if (val > maxValue) {
                            maxValue = val;
                        }
                        values.add(new Entry((float) i, val, null));
                    }
                    // An existing data set is reused: its values are replaced and highlights
                    // cleared, since an old index may not exist in the new data, then the data and
                    // the chart are both notified so their ranges are recalculated.
                    if (WalletTrendFragment.this.lineChart.getData() != null
                            && WalletTrendFragment.this.lineChart.getData().getDataSetCount() > 0) {
                        WalletTrendFragment.this.lineDataSet = (LineDataSet) WalletTrendFragment.this.lineChart.getData().getDataSetByIndex(0);
                        WalletTrendFragment.this.lineDataSet.setValues(values);
                        WalletTrendFragment.this.lineChart.highlightValues(null);
                        WalletTrendFragment.this.lineChart.getData().notifyDataChanged();
                        WalletTrendFragment.this.lineChart.notifyDataSetChanged();
                    } else {
                        // The first load builds a styled data set and sets it as the chart's only
                        // LineData.
                        WalletTrendFragment.this.createLineDataSet(values);
                        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                        dataSets.add(WalletTrendFragment.this.lineDataSet);
                        WalletTrendFragment.this.lineChart.setData(new LineData(dataSets));
                    }
                    WalletTrendFragment.this.lineChart.invalidate();
                }
            }
        });
    }

    private void updateBarData(final CoinTrendListEntry entry) {
        if (entry == null) {
            return;
        }
        // When offline, the bar update is skipped with a snackbar, even for an entry from the
        // cache, while the line chart still updates.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(this.activity, R.string.aqz, -1);
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (entry.items != null && entry.items.size() > 0) {
                    ArrayList<BarEntry> values = new ArrayList<>();
                    ArrayList<String> labels = new ArrayList<>();
                    for (int i = 0; i < entry.items.size(); i++) {
                        // Volume is parsed from its text form; a value that is not a number throws
                        // NumberFormatException.
                        float val = Float.valueOf(entry.items.get(i).volume).floatValue();
                        values.add(new BarEntry((float) i, val));
                        labels.add(String.valueOf(TimeFormatter.formatDateMinute(entry.items.get(i).time)));
                    }

                    ((EdgeLabelXAxisRenderer) WalletTrendFragment.this.barChart.getRendererXAxis()).setLabels(labels);

                    // Same reuse-or-create pattern as updateLineData, with old highlights cleared
                    // before the notify calls.
                    if (WalletTrendFragment.this.barChart.getData() != null
                            && WalletTrendFragment.this.barChart.getData().getDataSetCount() > 0) {
                        WalletTrendFragment.this.barDataSet = (BarDataSet) WalletTrendFragment.this.barChart.getData().getDataSetByIndex(0);
                        WalletTrendFragment.this.barDataSet.setValues(values);
                        WalletTrendFragment.this.barChart.highlightValues(null);
                        WalletTrendFragment.this.barChart.getData().notifyDataChanged();
                        WalletTrendFragment.this.barChart.notifyDataSetChanged();
                    } else {
                        WalletTrendFragment.this.barDataSet = new BarDataSet(values, "The year 2017");
                        WalletTrendFragment.this.barDataSet.setDrawIcons(false);
                        WalletTrendFragment.this.barDataSet.setDrawValues(false);
                        WalletTrendFragment.this.barDataSet.setColor(WalletTrendFragment.this.activity.getResources().getColor(R.color.lp));
                        BarData barData = new BarData(WalletTrendFragment.this.barDataSet);
                        barData.setValueTextSize(10.0f);
                        // Bars 0.9 wide at unit spacing leave a 0.1 gap between neighbours.
                        barData.setBarWidth(0.9f);
                        WalletTrendFragment.this.barChart.setData(barData);
                    }
                    WalletTrendFragment.this.barChart.invalidate();
                }
            }
        });
    }

    /**
     * Selecting a point in either chart highlights the same index in the other; both charts hold
     * one data set with points at x = item index, so the Highlight carries over. The one-argument
     * highlightValue does not call the listener, so highlights don't bounce back and forth.
     */
    private void bindChartListeners() {
        this.lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                WalletTrendFragment.this.barChart.highlightValue(h);
            }

            @Override
            public void onNothingSelected() {
            }
        });
        this.barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                WalletTrendFragment.this.lineChart.highlightValue(h);
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tab order day, week, month, year matches tabIndexOf and the cache slots.
        if (v != null) {
            if (v == this.tabOne) {
                selectTab(0, YeeWalletApi.Period.dayUnit);
            } else if (v == this.tabTwo) {
                selectTab(1, YeeWalletApi.Period.weekUnit);
            } else if (v == this.tabThree) {
                selectTab(2, YeeWalletApi.Period.monthUnit);
            } else if (v == this.tabFour) {
                selectTab(3, YeeWalletApi.Period.yearUnit);
            }
        }
    }

    private void selectTab(int index, String dateUnit) {
        // Tapping the current tab does nothing; when offline, a snackbar shows and the selection
        // stays unchanged.
        if (index == this.selectedIndex) {
            return;
        }
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(this.activity, R.string.a8e, -1);
            return;
        }
        // The load starts before the animation: a cached entry is drawn at once, otherwise the
        // progress dialog appears.
        loadTrend(dateUnit);
        // fromX uses the old selectedIndex, so it must be read before selectedIndex is updated
        // below: going from tab 1 to tab 3 with 270 px tabs slides the indicator from 270 to 810
        // px.
        float fromX = (float) (this.tabWidth * this.selectedIndex);
        float toX = (float) (this.tabWidth * index);
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0.0f, 0.0f);
        // fillAfter keeps the indicator drawn at its end position after the 500 ms animation, and
        // the next animation starts from the old tab's offset.
        animation.setFillAfter(true);
        animation.setDuration(500);
        this.indicator.startAnimation(animation);
        // The new tab gets the selected colour and the previous tab goes back to the normal one.
        this.tabViews[index].setTextColor(this.activity.getResources().getColor(R.color.f0));
        this.tabViews[this.selectedIndex].setTextColor(this.activity.getResources().getColor(R.color.fo));
        this.selectedIndex = index;
        // Each period is reported once per fragment instance, on its first selection that passes
        // the checks above.
        if (!this.trackedTabs.contains(dateUnit)) {
            this.trackedTabs.add(dateUnit);
            WalletReporter.reportSimple("YeeWalletProjectInfoClick", dateUnit);
        }
    }

    /**
     * The fragment's own gesture and selection callbacks below have empty bodies; highlight
     * syncing goes through the anonymous listeners in bindChartListeners.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the task queue and drops the cached entries when the fragment is destroyed.
        if (this.requestManager != null) {
            this.requestManager.release();
        }
        this.entryCache = null;
    }

    @Override
    public String getPageTag() {
        return "YCWalletTrendFragment";
    }
}
