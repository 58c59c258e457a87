/*
 * Empty abstract RecyclerView adapter base restricting holders to CardWrapperHolder subtypes.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;

public abstract class ContactListAdapterBase<VH extends CardWrapperHolder> extends RecyclerView.Adapter<VH> {
}
