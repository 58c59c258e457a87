/*
 * Builds the horizontal quick-picture strip of the conversation panel. onCreateView inflates the
 * layout, then builds a QuickPictureAdapter on a worker thread and attaches it on the main thread
 * only if the host activity is still alive. Cell height comes from the stored panel height minus
 * 8dp, and is refreshed on attach and on every global layout of the root view. The fragment owns
 * the cellLoader executor and shuts it down with the adapter in onDestroyView; a new executor is
 * made the next time the view is created.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalveno.ui.conversation.ConversationActivity;

public class ConversationStickerPanelFragment extends BaseVideoFragment implements View.OnClickListener {

    RecyclerView recyclerView = null;
    QuickPictureAdapter adapter = null;
    View rootView;
    TextView titleText;
    ImageButton addButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bd = getArguments();
        // The target id is read only when the arguments carry the key; otherwise targetId keeps
        // its current value.
        if (bd != null && bd.containsKey("extras.key.HID")) {
            targetId = bd.getString("extras.key.HID");
        }

        // The field initializer makes the first executor, but onDestroyView sets it to null, so a
        // view created again after that needs a fresh one here.
        if (cellLoader == null) {
            cellLoader = new TaskExecutor(
                    new CellAdapter<Runnable>(), 0, 2, 0, 5);
        }

        View view = inflater.inflate(R.layout.gh, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.a5q);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Logger.debugWithThrowable("meet a IOOBE in RecyclerView", e);
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        addButton = (ImageButton) view.findViewById(R.id.a_r);
        addButton.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.ub);

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (isDetached() || activity == null || activity.isFinishing()) {
                    return;
                }

                ContactStoreProvider dataSource
                        = ServiceLocator.getPhotoPickerCache();
                // Example: a stored panel height of 300px at density 2 gives 300 - 16 = 284px per
                // cell.
                int itemHeight = ServiceLocator.getUserSettings().getPanelHeight()
                        - DisplayUtils.dpToPx(8);

                adapter = new QuickPictureAdapter(
                        (ConversationActivity) getActivity(),
                        ConversationStickerPanelFragment.this,
                        recyclerView, layoutManager,
                        titleText, cellLoader, dataSource, itemHeight);

                // The adapter is built off the main thread but attached on it, and the activity is
                // checked again because it may have finished in between.
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = getActivity();
                        if (isDetached() || activity == null || activity.isFinishing()) {
                            return;
                        }

                        recyclerView.setAdapter(adapter);
                    }
                });
            }
        });

        rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // On a first attach the adapter is still null, since it is only built in
                // onCreateView, so this update has an effect only when an adapter already exists.
                int itemHeight = ServiceLocator.getUserSettings().getPanelHeight()
                        - DisplayUtils.dpToPx(8);
                if (adapter != null) {
                    adapter.updateCellHeight(itemHeight);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any selection is dropped whenever the fragment leaves the foreground.
        clearPicker();
    }

    public void clearPicker() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (cellLoader != null) {
            cellLoader.shutdown();
            cellLoader = null;
        }

        if (adapter != null) {
            adapter.release();
        }

        if (rootView != null) {
            rootView.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(layoutListener);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The measured root height is used here, not the stored setting. Because
            // updateCellHeight ignores an unchanged value, the layout caused by its adapter
            // reattach does not start another refresh.
            int itemHeight = rootView.getHeight() - DisplayUtils.dpToPx(8);
            if (adapter != null) {
                adapter.updateCellHeight(itemHeight);
            }
        }
    };

    TaskExecutor cellLoader = new TaskExecutor(
            new CellAdapter<Runnable>(), 0, 2, 0, 5);

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.a_r: {
                // A true result means the read-storage permission is still being requested with
                // request code 32, so the picker opens only when the helper returns false.
                if(PermissionHelper.requestReadExternalStorageFragment(this, 32)) {
                    return;
                }

                openPicker();
            } break;
        }
    }
}
