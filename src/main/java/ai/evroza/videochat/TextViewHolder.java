/*
 * Minimal RecyclerView holder that looks up one TextView inside the given row view and keeps it
 * for binding.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class TextViewHolder extends RecyclerView.ViewHolder {

    TextView textView;

    public TextViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.amr);
    }

}
