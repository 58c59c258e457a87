package ai.evroza.videochat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ToggleItemViewHolder extends BaseWalletViewHolder implements View.OnClickListener {

    private TextView titleView;
    private TextView valueView;
    private TextView toggleView;
    private DetailLinkRow pairData = null;
    private boolean expanded = true;
    private Integer textColor;
    private DonateConfig service;

    public ToggleItemViewHolder(Activity activity, RecyclerView.Adapter callback, ViewGroup container,
                                LayoutInflater inflater, int layoutId) {
        super(activity, callback, container, inflater, layoutId);
        service = ServiceLocator.getWalletManager();
        titleView = (TextView) itemView.findViewById(R.id.b3z);
        valueView = (TextView) itemView.findViewById(R.id.b40);
        toggleView = (TextView) itemView.findViewById(R.id.b3y);
        toggleView.setOnClickListener(this);
    }

    @Override
    public void bind(DetailItem item, int pos) {
        titleView.setText(item.title);
        valueView.setText(item.value);
        textColor = item.textColor;
        // Hidden on every bind; updateDisplay shows it again only for a qualifying pair row.
        toggleView.setVisibility(View.GONE);
        if(item instanceof DetailLinkRow) {
            pairData = (DetailLinkRow)item;
        } else {
            pairData = null;
        }
        updateDisplay();
    }

    private void updateDisplay() {
        if(pairData != null && "bch".equalsIgnoreCase(pairData.coinType) && pairData.lines != null && 2 == pairData.lines.size()) {
            valueView.setText(expanded ? pairData.lines.get(0).text : pairData.lines.get(1).text);
            toggleView.setText(expanded ? pairData.lines.get(0).subText : pairData.lines.get(1).subText);
            toggleView.setVisibility(View.VISIBLE);
        }
        // Highlighting runs after the text is set, on every bind and on every toggle.
        if (textColor != null) {
            TransactionUiHelper.highlightAddress(activity, valueView, textColor, service);
        }
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        updateDisplay();
    }
}
