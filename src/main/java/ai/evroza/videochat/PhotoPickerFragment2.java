/*
 * Fills a PhotoGridFragment with the items of the folder named by the folderId argument and
 * answers its PhotoGridListener callbacks with messages and send-button updates. The send button
 * checks that every selected file still exists, then returns RESULT_OK with a send extra and
 * closes with presentWithAnim(-1); a send result from a screen opened here is forwarded the same
 * way. Back navigation closes with presentWithAnim(1). Whenever a title argument is given,
 * setupTitleBar must run before onCreateView, because onCreateView writes the title to the bar
 * stored there.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picker for one media folder. The selection lives in the shared PhotoPickerFragment.SelectedPhotos, so
 * the count and the send result include picks made on other screens.
 */
public class PhotoPickerFragment2 extends BaseContainerFragment implements PhotoGridFragment.PhotoGridListener, View.OnClickListener {
    final int sendButtonId = R.id.lm;
    final int coordinatorId = R.id.a4z;

    PhotoGridFragment gridFragment;
    private List<MediaItem> folderItems = new ArrayList<>();
    WorkerPool taskExecutor;
    Button sendButton;
    private CoordinatorLayout coordinator;
    private YCTitleBar titleBar3;
    private String title = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.jr, container, false);
        sendButton = (Button)view.findViewById(sendButtonId);
        sendButton.setOnClickListener(this);
        // Reflects selections already made elsewhere before the grid reports any change.
        updateSendButton();
        coordinator = (CoordinatorLayout)view.findViewById(coordinatorId);

        // This fragment owns the pool and hands it to the grid. onDestroy shuts it down.
        taskExecutor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
        gridFragment = new PhotoGridFragment();
        gridFragment.setTaskExecutor(taskExecutor);
        // commit() only schedules the transaction, so the grid is attached later; meanwhile the
        // listener and the photos are set on the object directly.
        getChildFragmentManager().beginTransaction().replace(R.id.zf, gridFragment).commit();
        gridFragment.listener = this;
        // Stays -1 when no arguments are given, and the grid then gets an empty list.
        int folderId = -1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            folderId = bundle.getInt("folderId", -1);
            // When getFolder returns null, the list stays empty.
            MediaFolder folder = MediaLoader.getInstance().getFolder(folderId);
            if (folder != null) {
                folderItems.addAll(folder.items);
            }
            title = bundle.getString("title");
        }
        if (!TextUtils.isEmpty(title)){
            titleBar3.setTitle(title);
        }
        gridFragment.setPhotos(folderItems, folderId);
        return view;
    }

    /**
     * Closing by default and through the back arrow both use presentWithAnim(1); sending uses -1.
     */
    @Override
    public void presentDefault() {
        presentWithAnim(1);
    }

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        titleBar3 = titleBar;
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentWithAnim(1);
            }
        });
    }

    /**
     * A RESULT_OK with send true from a screen opened here becomes this fragment's own result, and
     * it closes just as after its own send.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("send", false)) {
            Intent intent = new Intent();
            intent.putExtra("send", true);
            setResultWithIntent(Activity.RESULT_OK, intent);
            presentWithAnim(-1);
        }
    }

    @Override
    public String getPageName() {
        return "photoPickerOnly";
    }

    /**
     * allowNew is ignored; only the count on the button is refreshed.
     */
    @Override
    public void onSelectionChanged(boolean allowNew) {
        updateSendButton();
    }

    @Override
    public void onSelectLimitReached() {
        Snackbar.make(coordinator, R.string.lo, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Types other than 1 and 2 get no message.
     */
    @Override
    public void onPhotoInvalid(final MediaItem item)
    {
        if (1 == item.type) {
            Snackbar.make(coordinator, R.string.lm, Snackbar.LENGTH_SHORT).show();
        } else if (2 == item.type) {
            Snackbar.make(coordinator, R.string.ln, Snackbar.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onFileMissing() {
        Snackbar.make(coordinator, R.string.b77, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Every selected item is checked, including items picked in other folders.
     */
    @Override
    public void onClick(View view) {
        if (view == sendButton) {
            List<MediaItem> selectedPhotos = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos();
            for (MediaItem item : selectedPhotos) {
                File file = new File(item.path);
                // On the first missing file, the item is dropped, the grid and button are
                // refreshed and nothing is sent; the return also ends the loop right after the
                // list was changed.
                if (!file.exists()) {
                    onFileMissing();
                    PhotoPickerFragment.SelectedPhotos.getSelectedPhotos().remove(item);
                    gridFragment.setPhotos(folderItems);
                    updateSendButton();
                    return;
                }
            }
            Intent intent = new Intent();
            intent.putExtra("send", true);
            setResultWithIntent(Activity.RESULT_OK, intent);
            presentWithAnim(-1);
        }
    }

    /**
     * With no selection the button is disabled and drawn in R.color.a4; otherwise it is enabled
     * and shows the count in R.color.f9.
     */
    private void updateSendButton() {
        int count = PhotoPickerFragment.SelectedPhotos.getSelectedPhotos().size();
        if (count == 0) {
            sendButton.setText(R.string.k1);
            sendButton.setEnabled(false);
            sendButton.setTextColor(getResources().getColor(R.color.a4));
        } else {
            sendButton.setText(getString(R.string.lk, "" + count));
            sendButton.setEnabled(true);
            sendButton.setTextColor(getResources().getColor(R.color.f9));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreateView never created a pool.
        if (taskExecutor != null) {
            taskExecutor.shutdown();
            taskExecutor = null;
        }
    }
}
