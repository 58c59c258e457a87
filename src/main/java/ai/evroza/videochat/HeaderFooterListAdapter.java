package ai.evroza.videochat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/** List item adapter which has an header and an footer */

public abstract class HeaderFooterListAdapter<T, VH extends RecyclerView.ViewHolder> extends ItemListAdapter<T>  {

    // basic members
    private RecyclerView.ViewHolder headerHolder; // holder for list header
    /**
     * The footer is wrapped in HeaderHolder as well; that class only carries the view.
     */
    private RecyclerView.ViewHolder footerHolder; // holder for list footer

    // header and footer holder

    class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(View view) {
            super(view);
        }
    };

    /** base constructor */
    public HeaderFooterListAdapter(Context context) {
        super(context);
    }

    /** set the header specified */
    public void setHeader(View header_view) {
        // A holder is rebuilt and the list refreshed only when the view differs; passing the same
        // view again does nothing.
        if (null == headerHolder || header_view != headerHolder.itemView) {
            headerHolder = new HeaderHolder(header_view);
            notifyDataSetChanged();
        }
    }

    /** set the bottom footer specified */
    public void setFooter(View footer_view) {
        if (null == footerHolder || footer_view != footerHolder.itemView) {
            footerHolder = new HeaderHolder(footer_view);
            notifyDataSetChanged();
        }
    }

    /** Test if the position is at position of header */
    public boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    /** Test if the position specified is the position of footer */
    public boolean isFooterPosition(int position) {
        // The footer follows the last data row: 5 data rows plus a header put it at position 6.
        return hasFooter() && position == (getDataCount() + (hasHeader() ? 1 : 0));
    }

    /** get the position of data in adapter */
    private int toDataPosition(int position) {
        // With a header, adapter position 3 is data position 2.
        return position - (hasHeader() ? 1 : 0);
    }

    /** convert data position to adapter position */
    private int toAdapterPosition(int position) {
        return position + (hasHeader() ? 1 : 0);
    }

    // a) interfaces that shall be implemented by derived class

    // 1) data control interfaces

    /** get the data count */
    public int getDataCount() {
        return super.getItemCount();
    }

    // 2) interface to do refresh/invalidate
    @Override
    public void refreshItem(int position) {
        // Callers pass data positions; this shifts past the header before passing the value on.
        notifyItemChanged(toAdapterPosition(position));
    }

    // 3) interfaces for view creation and initialization

    /** test if does have a header element */
    public boolean hasHeader() {
        return null != headerHolder;
    }

    /** test if does have a bottom footer element */
    public boolean hasFooter() {
        return null != footerHolder;
    }

    /** called when the footer is bound */
    public abstract void onHeaderRefresh();

    /** get the view type for data specified, the max int type is reserved for system header */
    public int getDataItemType2(int position) {
        // Every data row defaults to type 0. Overrides must return at most Integer.MAX_VALUE - 2;
        // the two values above are reserved for header and footer.
        return 0;
    }

    /** create the view holder for data specified */
    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    /** the method to bind data with UI widget */
    public abstract void bindItem(VH holder, int position);

    // b) override methods as a RecyclerView adapter

    // 1) controlling methods

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Integer.MAX_VALUE) {
            // The stored holder is returned as is, so header and footer each have exactly one
            // holder and one view.
            return headerHolder; // reserved type for system header
        }
        else if (viewType == Integer.MAX_VALUE - 1) {
            return footerHolder; // reserved type for system footer
        }
        else {
            return createItemViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows never reach bindItem; binding the footer row calls
        // onHeaderRefresh.
        if (!isHeaderPosition(position) && !isFooterPosition(position)) {
            // Unchecked cast: any row that is not header or footer got its holder from
            // createItemViewHolder.
            bindItem((VH) holder, toDataPosition(position));
        }
        if (isFooterPosition(position)) {
            onHeaderRefresh();
        }
    }

    @Override
    public int getItemCount() {
        // Row count is data plus one each for header and footer: 5 data rows with both give 7.
        int itemCount = getDataCount();
        if (hasHeader()) itemCount++;
        if (hasFooter()) itemCount++;
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) return Integer.MAX_VALUE;
        else if (isFooterPosition(position)) return Integer.MAX_VALUE - 1;
        else {
            int type = getDataItemType2(toDataPosition(position));
            if (type > Integer.MAX_VALUE - 2) {
                throw new IllegalStateException("getDataItemType() must be less than " + (Integer.MAX_VALUE - 2) + ".");
            }
            return type;
        }
    }
}
