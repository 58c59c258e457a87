package com.dalveno.ui.sticker;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * The grid of the sticker preview pages. Header views take whole rows above the items: each header
 * fills the first cell of its row at the grid's full width, and the other cells of that row are
 * empty. Positions count the header cells first, as in a list with headers.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<FullWidthFrame> headers = new ArrayList<>();
    private ListAdapter itemAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a header row; call it before setAdapter, or the adapter is wrapped again. */
    public void addHeaderView(View view) {
        FullWidthFrame frame = new FullWidthFrame(getContext());
        frame.addView(view);
        headers.add(frame);
        if (itemAdapter != null) {
            setAdapter(itemAdapter);
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        itemAdapter = adapter;
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    /** Measures its header at the grid's inner width, whatever the column width is. */
    private class FullWidthFrame extends FrameLayout {
        FullWidthFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** The empty cells after a header, as tall as the header. */
    private static class RowFiller extends View {
        FullWidthFrame header;

        RowFiller(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = header == null ? 0 : header.getMeasuredHeight();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter items;

        HeaderAdapter(ListAdapter items) {
            this.items = items;
            items.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return items;
        }

        @Override
        public int getCount() {
            return headerCells() + items.getCount();
        }

        @Override
        public Object getItem(int position) {
            int cells = headerCells();
            return position < cells ? null : items.getItem(position - cells);
        }

        @Override
        public long getItemId(int position) {
            int cells = headerCells();
            return position < cells ? -1 : items.getItemId(position - cells);
        }

        @Override
        public boolean hasStableIds() {
            return items.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cells = headerCells();
            return position >= cells && items.isEnabled(position - cells);
        }

        @Override
        public int getViewTypeCount() {
            return items.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int cells = headerCells();
            return position < cells ? ITEM_VIEW_TYPE_IGNORE : items.getItemViewType(position - cells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cells = headerCells();
            if (position >= cells) {
                return items.getView(position - cells, convertView, parent);
            }
            FullWidthFrame header = headers.get(position / columns());
            if (position % columns() == 0) {
                return header;
            }
            RowFiller filler = new RowFiller(parent.getContext());
            filler.header = header;
            return filler;
        }
    }
}
