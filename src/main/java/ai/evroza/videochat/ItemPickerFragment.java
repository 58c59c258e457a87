/*
 * Hosts a horizontal strip of picked items, each a string path, shown through
 * SelectedPhotoAdapter, plus one action control whose kind depends on the mode. setMode and
 * setItems are meant to be called before the view is built, because onCreateView hands both to the
 * adapter; setItems after that pushes the list into the existing adapter. Taps on either control
 * forward the current mode as an action code to the registered ActionListener, and item taps
 * report the path and list size before toggling that item. getSelectedItems and getSelectedCount
 * return null or -1 until the adapter exists.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemPickerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Expected to be 1000, 1001 or 1002; read by onCreateView, updateButtons and onClick.
     */
    private int mode;

    private ArrayList<String> items;
    /**
     * Before onCreateView this only stores the list; afterwards it also replaces the adapter's
     * paths and redraws the strip.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        if (itemAdapter != null) {
            itemAdapter.setPaths(this.items);
            itemAdapter.notifyDataSetChanged();
        }
    }

    private TextView leftLabel;
    private ImageButton rightButton;

    private RecyclerView itemList;
    private SelectedPhotoAdapter itemAdapter;

    private ActionListener actionListener;

    private Activity hostActivity;

    /**
     * Receives action codes from dispatchAction and picked items from the adapter's select
     * callback; set it with setActionListener before either can fire, since both call it with no
     * null check.
     */
    public interface ActionListener {
        public void onAction(int action);
        public void onItemPicked(String filePath, int count);
    }

    public interface  ItemClickListener {
        void onItemClicked(int position, ArrayList<String> items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemPickerLayout = inflater.inflate(R.layout.e_, null);
        leftLabel = (TextView) itemPickerLayout.findViewById(R.id.uq);
        rightButton = (ImageButton) itemPickerLayout.findViewById(R.id.ur);
        itemList = (RecyclerView) itemPickerLayout.findViewById(R.id.afc);
        hostActivity = getActivity();
        // Layout passes that throw IndexOutOfBoundsException are logged and dropped instead of
        // ending the app.
        LinearLayoutManager llm = new LinearLayoutManager(hostActivity, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debugWithThrowable("[wq]meet a IOOBE in RecyclerView", e);
                }
            }
        };
        itemList.setLayoutManager(llm);

        // The adapter gets items and mode as they are now, so a later setMode changes this
        // fragment's controls but not the adapter.
        itemAdapter = new SelectedPhotoAdapter(hostActivity,
                ServiceLocator.getContactStore(),
                items,
                mode,
                itemList);
        itemList.setAdapter(itemAdapter);

        rightButton.setOnClickListener(this);
        leftLabel.setOnClickListener(this);

        itemAdapter.setOnSelectListener(new ItemClickListener() {
            @Override
            public void onItemClicked(int pos, ArrayList<String> items) {
                // Path and list size are read before toggleAt, so the listener sees the count as
                // it was before the toggle.
                String filePath = items.get(pos);
                actionListener.onItemPicked(filePath, items.size());
                itemAdapter.toggleAt(pos);
            }
        });

        // Initial state: the control is enabled only when a non-empty item list was supplied.
        if (items != null && items.size() > 0) {
            updateButtons(true);
        } else {
            updateButtons(false);
        }
        return itemPickerLayout;
    }

    @Override
    public void onClick(View view) {
        // Both controls send the same code, the current mode; updateButtons shows only one of them
        // for a given mode.
        switch (view.getId()) {
            case R.id.uq:
            case R.id.ur:
                dispatchAction(mode);
                break;
        }
    }

    /**
     * Forwards only 1000, 1001 and 1002 to the listener; any other code is dropped.
     */
    public void dispatchAction(int action) {
        switch (action) {
            case 1000:
                actionListener.onAction(1000);
                break;
            case 1001:
                actionListener.onAction(1001);
                break;
            case 1002:
                actionListener.onAction(1002);
                break;
            default:
                break;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Does nothing until onCreateView has found the views. Modes 1000 and 1001 show the left
     * label, coloured and enabled by selection; 1002 shows the right button with one of two
     * backgrounds; any other mode leaves the views as they are.
     */
    public void updateButtons(boolean item_selected) {
        if (rightButton == null) {
            return;
        }
        switch (mode) {
            case 1000:
                leftLabel.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                if (item_selected) {
                    leftLabel.setTextColor(hostActivity.getResources().getColor(R.color.il));
                    leftLabel.setEnabled(true);
                } else {
                    leftLabel.setTextColor(hostActivity.getResources().getColor(R.color.im));
                    leftLabel.setEnabled(false);
                }
                break;
            case 1001:
                leftLabel.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                if (item_selected) {
                    leftLabel.setTextColor(hostActivity.getResources().getColor(R.color.il));
                    leftLabel.setEnabled(true);
                } else {
                    leftLabel.setTextColor(hostActivity.getResources().getColor(R.color.im));
                    leftLabel.setEnabled(false);
                }
                break;
            case 1002:
                leftLabel.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
                if (item_selected) {
                    rightButton.setBackgroundResource(R.drawable.ajs);
                    rightButton.setEnabled(true);
                } else {
                    rightButton.setBackgroundResource(R.drawable.ajr);
                    rightButton.setEnabled(false);
                }
                break;
        }
    }


    public ArrayList<String> getSelectedItems() {
        if (itemAdapter != null) {
            return itemAdapter.getPaths();
        }
        return null;
    }

    /**
     * -1 means the view has not been created yet, which keeps it apart from a real count of 0.
     */
    public int getSelectedCount() {
        if (itemAdapter != null) {
            return itemAdapter.getSelectedCount();
        }
        return -1;

    }

    /**
     * Toggles the path in the adapter's selection rather than only adding it; calls before
     * onCreateView are ignored.
     */
    public void addItem(String path) {
        if (itemAdapter != null) {
            itemAdapter.toggleSelection(path);
        }
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

}
