/*
 * Adapter for a grid of eight search keywords plus one shuffle tile. loadHotwords, run off the UI
 * thread, reads trimmed non-empty lines from a bundled asset into words and then picks eight
 * random indices; the new indices, the loaded flag and the change notification are applied
 * together on the main thread. Until then the adapter reports no items. Tapping a word passes it
 * to listener.search, and tapping the shuffle tile picks a fresh set on an IO thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.res.AssetManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

class HotwordsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Static pixel sizes, reset from 8dp and 32dp whenever an adapter is built, used as tile
     * margin and tile height.
     */
    private static int margin = -1;
    private static int tileHeight = -1;
    final HotwordListener listener;
    final Activity activity;
    final Random random = new Random();
    boolean loaded = false;
    final CellAdapter<String> words = new CellAdapter<>();
    /**
     * Indices into words for the eight tiles; replaced as a whole array on the main thread.
     */
    int[] shownIndices = new int[8];

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTile((HotwordHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTile(parent, viewType);
    }

    public HotwordsAdapter(Activity activity, HotwordListener listener) {
        this.activity = activity;
        this.listener = listener;
        margin = DisplayUtils.dpToPx(8);
        tileHeight = DisplayUtils.dpToPx(32);
    }

    public boolean loadHotwords() {
        // The asset is read synchronously here, so callers must be on a background thread.
        ThreadUtils.ensureNonUiThread();

        AssetManager assetManager = activity.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open("giffy_hotwords.txt");
        } catch (Throwable t) {
        }
        if (null != is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                String line = null;
                while (null != (line = reader.readLine())) {
                    line = line.trim();
                    if (!TextUtils.isEmpty(line)) {
                        words.add(line);
                    }
                }

            } catch (Throwable t) {
                Logger.errorWithThrowable("error reading: " + is, t);
            } finally {
                // The reader is closed even after a read error, and the words read before it are
                // kept.
                AppContext.closeQuietly(reader);
            }
        }
        pickRandomWords();
        return false;
    }

    /**
     * Only the first valuesCount entries are searched, so the unfilled tail of a partly built
     * array is never matched.
     */
    boolean contains(int[] values, int valuesCount, int val) {
        if (null == values || values.length == 0) {
            return false;
        }

        for (int i = 0; i < values.length && i < valuesCount; i++) {
            if (val == values[i]) {
                return true;
            }
        }
        return false;
    }

    void pickRandomWords() {
        final int[] realShowIndices = new int[8];
        int maxRange = words.size();
        Logger.info("LIMIT:" + maxRange);
        for (int i = 0; i < realShowIndices.length; i++) {
            int id = random.nextInt(maxRange);
            // Each pick is redrawn until it differs from the picks already made this round and
            // from the previous set's entries at slots below i; at i = 3 it avoids
            // realShowIndices[0..2] and shownIndices[0..2].
            while (contains(realShowIndices, i, id) || contains(shownIndices, i, id)) {
                id = random.nextInt(maxRange);
            }
            realShowIndices[i] = id;
        }

        // Swapping in the finished array on the main thread keeps these writes on the same thread
        // as the rebinding that notifyDataSetChanged triggers.
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                shownIndices = realShowIndices;
                loaded = true;
                HotwordsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        if (!loaded) {
            return 0;
        }
        // Eight word tiles plus the shuffle tile, so 9 items.
        return shownIndices.length + 1;
    }

    public HotwordHolder createTile(ViewGroup parent, int viewType) {
        if (null == activity) {
            return null;
        }
        // Inflated without a parent, so bindTile supplies the layout params.
        View v = LayoutInflater.from(activity).inflate(R.layout.sj, null);
        v.setOnClickListener(this);
        TextView cell = (TextView) v;
        cell.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        cell.setGravity(Gravity.CENTER);
        return new HotwordHolder(v, 0);
    }

    public void bindTile(HotwordHolder holder, int position) {
        holder.position = position;
        holder.rowIndex = position + 1; // start with 0, need to increment this.
        TextView cell = (TextView) holder.cellView;
        // Position 8, the ninth item, is the shuffle tile.
        if (holder.rowIndex == 9) {
            final String shuffle = activity.getString(R.string.ji).toUpperCase();
            cell.setText(shuffle);
            cell.setBackgroundResource(0);
            cell.getPaint().setFakeBoldText(true);
            cell.setTextColor(activity.getResources().getColorStateList(R.drawable.fq));
            final float fontSize = activity.getResources().getDimension(R.dimen.hi);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        } else {
            // Word tiles reset colour, bold and background because a recycled view may last have
            // been the shuffle tile.
            cell.setTextColor(AppContext.get().getResources().getColor(R.color.ii));
            cell.setText(words.get(shownIndices[position]));
            cell.getPaint().setFakeBoldText(false);
            cell.setBackgroundResource(R.drawable.c3);
            final float fontSize = activity.getResources().getDimension(R.dimen.hh);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        // Full-width tiles of fixed height with a top and left margin.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, tileHeight);
        lp.topMargin = margin;
        lp.leftMargin = margin;
        cell.setLayoutParams(lp);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Clicks on views whose tag is not a HotwordHolder are ignored.
        if (null == tag || !(tag instanceof HotwordHolder)) {
            return;
        }
        HotwordHolder holder = (HotwordHolder) tag;
        // Shuffle tile clicked.
        if (holder.rowIndex == 9) {
            // The reshuffle runs on an IO thread; pickRandomWords posts its result back to the
            // main thread.
            ThreadHelper.executeIo(new Runnable() {
                @Override
                public void run() {
                    pickRandomWords();
                }
            });
            return;
        }
        // holder.position is the bound position, so it indexes the shown set just as bindTile did.
        listener.search(words.get(shownIndices[holder.position]));
    }

}
