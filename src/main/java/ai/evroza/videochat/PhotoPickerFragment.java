/*
 * Hosts a tabbed media picker whose layout depends on pickType: three tabs (photos, videos,
 * folders) for type 1, or two (photos, folders) for type 2. Folder lists are loaded from
 * MediaLoader on a background thread into albums, then split so that index 0 feeds the photo grid,
 * index 1 feeds the video grid in the full layout, and the rest go to the folder tab. The
 * selection lives in the static SelectedPhotos lists shared with the grids and the preview, and
 * every grid callback refreshes the tabs and the send button. Sending returns the selected items
 * as the activity result, as long as every file still exists.
 */
package ai.evroza.videochat;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.cmp.YcViewPager;
import com.dalveno.ui.DalvenoContainerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickerFragment extends BaseContainerFragment
        implements PhotoFolderFragment.SelectionCounter,
        PhotoFolderFragment.BackListener, MediaLoader.MediaLoadListener,
        PhotoGridFragment.PhotoGridListener, View.OnClickListener {

    /**
     * Filled on a background thread and read on the main thread, so every access locks on the list
     * itself.
     */
    private final List<MediaFolder> albums = new ArrayList<>();

    /**
     * Static, and read by the grid's click handler; set back to 10 in each onCreate.
     */
    public static int maxSelectCount = 10;

    // ////////////////////////////////////////////////////////////////
    // view holder
    private CoordinatorLayout coordinatorLayout;
    private Button sendButton;
    private YCTitleBar titleBar2;
    private YcViewPager viewPager;
    private TabLayout tabLayout;
    private View bottomBar;

    // end view holder
    // ////////////////////////////////////////////////////////////////

    private PhotoGridFragment videoFragment, photoFragment;
    private PhotoFolderFragment folderFragment;

    private PhotoPagerAdapter pagerAdapter;

    /**
     * Its length is the pager's page count, and its entries are the tab titles, looked up by
     * position.
     */
    private int[] tabTitles;
    private int pickType = 0;
    WorkerPool taskExecutor;

    /**
     * Static selection state shared by the picker, its grids and the preview page. The picker sets
     * selectedPhotos to null on back and on destroy, and the getter then creates a new empty list,
     * so each picker session starts empty.
     */
    public static class SelectedPhotos {
        private static List<MediaItem> selectedPhotos = new ArrayList<>();
        private static List<MediaItem> pendingPhotos = new ArrayList<>();

        public static ArrayList<MediaItem> getSelectedPhotos() {
            if (selectedPhotos == null) {
                selectedPhotos = new ArrayList<>();
            }
            return (ArrayList<MediaItem>) selectedPhotos;
        }

        public static List<MediaItem> getPendingPhotos() {
            if (pendingPhotos == null) {
                pendingPhotos = new ArrayList<>();
            }
            return pendingPhotos;
        }

        /**
         * Stores the caller's reference. The grid passes its own item list, which the preview then
         * reads.
         */
        public static void setPendingPhotos(List<MediaItem> pendingPhotos) {
            SelectedPhotos.pendingPhotos = pendingPhotos;
        }
    }

    public PhotoPickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            pickType = bundle.getInt("key.photo.pick.type");
            // Runs only when arguments exist: if hardware decoding is not allowed, the layout
            // falls back to type 2, which has no video tab.
            if (!MediaSourceFactory2.isHardwareDecodeAllowed()) {
                pickType = 2;
            }
        }

        // One pool per picker, passed to each child fragment by the pager adapter and shut down in
        // onDestroy.
        taskExecutor = new WorkerPool(new CircularDeque<Runnable>(), 0, 2, 0, 1);
        maxSelectCount = 10;

        switch (pickType) {
            case 1:
                tabTitles = new int[]{R.string.a_, R.string.aa, R.string.l0};
                break;
            case 4:
                break;
            case 2:
                tabTitles = new int[]{R.string.a_, R.string.l0};
                break;
        }

        // Registers for MediaLoader changes, which call onDataChanged; onDestroy removes the
        // registration.
        MediaLoader.getInstance().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.jp,
                container, false);

        initViews(view);

        if (DeviceInfo.shouldHideBottomBar()) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
        // Must come after initViews, because the refresh posted by loadAlbums binds data through
        // pagerAdapter.
        loadAlbums();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Selection may have changed on the preview page, so the label and enabled state are
        // recomputed on every return.
        updateSendButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK. The preview's result triggers a send only when it is OK and
        // its send extra is true.
        if (resultCode != -1) {
            return;
        } else if(data.getBooleanExtra("send", false)) {
            sendSelected();
        }
    }

    @Override
    public void onDestroy() {
        // Setting the field to null drops the reference without clearing the list, so a list
        // already put in a result intent keeps its items.
        SelectedPhotos.selectedPhotos = null;
        MediaLoader.getInstance().removeListener(this);
        if (taskExecutor != null) {
            taskExecutor.shutdown();
            taskExecutor = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        SelectedPhotos.selectedPhotos = null;
        finishPage(3);
    }

    /**
     * The shared list is cleared first, then refilled only if the loader returned folders. The tab
     * refresh is posted only in that case, so an empty result leaves the tabs showing their
     * earlier data.
     */
    private void loadAlbums() {

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {

                List<MediaFolder> albums = MediaLoader.getInstance().getFolders(pickType);

                synchronized (PhotoPickerFragment.this.albums) {
                    PhotoPickerFragment.this.albums.clear();
                }

                if (albums.size() > 0) {
                    synchronized (PhotoPickerFragment.this.albums) {
                        PhotoPickerFragment.this.albums.addAll(albums);
                    }

                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {

                            Activity activity = getActivity();
                            // Skips binding if the page has gone away while loading.
                            if (activity == null || activity.isFinishing() || !PhotoPickerFragment.this.isAdded()) {
                                return;
                            }

                            refreshTabs();
                        }
                    });
                }
            }
        });
    }

    /**
     * Types 1 and 4 bind all three tabs and type 2 binds two; the send button is then updated to
     * match the current selection.
     */
    private void refreshTabs() {
        switch (pickType) {
            case 1:
                bindFullTabs();
                break;
            case 4:
                bindFullTabs();
                break;
            case 2:
                bindPartialTabs();
                break;
        }
        updateSendButton();
    }

    /**
     * Expects albums laid out as [all photos, videos, folder...]. For [P, V, A, B], the folder tab
     * gets [A, B], the photo grid gets P's items and the video grid gets V's items. Each part
     * copies its data under the lock before handing it to a child.
     */
    private void bindFullTabs() {

        //bind folder
        List<MediaFolder> folders = new ArrayList<>();
        synchronized(albums) {
            for (int i = 2; i < albums.size(); i++) {
                folders.add(albums.get(i));
            }
        }

        pagerAdapter.getFolderFragment().setFolders(folders);
        // Set again on each bind so the folder tab can count selections and route back presses to
        // this page.
        pagerAdapter.getFolderFragment().counter = this;
        pagerAdapter.getFolderFragment().backListener = this;

        //bind photo
        List<MediaItem> photos = new ArrayList<>();
        synchronized(albums) {
            if (albums.size() > 0) {
                MediaFolder pcf = albums.get(0);
                if (pcf != null) {
                    photos.addAll(pcf.items);
                }
            }
        }
        pagerAdapter.getPhotoFragment().setPhotos(photos);

        //bind video
        List<MediaItem> videos = new ArrayList<>();
        synchronized(albums) {
            if (albums.size() > 1) {
                MediaFolder vcf = albums.get(1);
                if (vcf != null) {
                    videos.addAll(vcf.items);
                }
            }
        }
        pagerAdapter.getVideoFragment().setPhotos(videos);
    }

    /**
     * Same as bindFullTabs but with no video entry. For [P, A, B], the folder tab gets [A, B] and
     * the photo grid gets P's items.
     */
    private void bindPartialTabs() {

        //bind folder
        List<MediaFolder> folders = new ArrayList<>();
        synchronized(albums) {
            for (int i = 1; i < albums.size(); i++) {
                folders.add(albums.get(i));
            }
        }

        pagerAdapter.getFolderFragment().setFolders(folders);
        pagerAdapter.getFolderFragment().counter = this;
        pagerAdapter.getFolderFragment().backListener = this;

        //bind photo
        List<MediaItem> photos = new ArrayList<>();
        synchronized(albums) {
            if (albums.size() > 0) {
                MediaFolder pcf = albums.get(0);
                if (pcf != null) {
                    photos.addAll(pcf.items);
                }
            }
        }
        pagerAdapter.getPhotoFragment().setPhotos(photos);
    }

    /**
     * An offscreen limit of 2 keeps up to three pages alive, so each grid keeps its loaded
     * thumbnails when the user switches tabs.
     */
    private void initViews(View view) {
        viewPager = (YcViewPager) view.findViewById(R.id.aui);
        viewPager.setTrackHost(this);

        pagerAdapter = new PhotoPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) view.findViewById(R.id.akz);
        // The tabs take their labels from getPageTitle and follow the pager's adapter.
        tabLayout.setupWithViewPager(viewPager);

        titleBar2 = (YCTitleBar) view.findViewById(R.id.amv);
        titleBar2.setTitle(R.string.ll);
        titleBar2.setNavigationIcon(R.drawable.apl);
        titleBar2.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        view.findViewById(R.id.e);

        sendButton = (Button) view.findViewById(R.id.lm);
        sendButton.setOnClickListener(this);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.a4z);
        bottomBar = view.findViewById(R.id.ve);
    }

    /**
     * Zero items shows a disabled default label. Otherwise the count is put into a format string;
     * for example, 3 gives the text formatted with "3". Both paths are skipped once the activity
     * is gone.
     */
    private void updateSendButton() {
        if (isActivityGone()) {
            return;
        }

        int size = SelectedPhotos.getSelectedPhotos().size();
        if (size == 0) {
            sendButton.setText(R.string.k1);
            sendButton.setEnabled(false);
        } else {
            sendButton.setText(getStringSafe(R.string.lk, "" + size));
            sendButton.setEnabled(true);
        }
    }

    /**
     * The first missing file stops the send: it is reported, removed from the selection and the
     * tabs are redrawn, then false is returned so the user must press send again. If all files
     * exist, the list is returned as RESULT_OK under photoInfos and the page closes.
     */
    private boolean sendSelected() {
        List<MediaItem> list = SelectedPhotos.getSelectedPhotos();

        for (MediaItem item: list) {
            File f = new File(item.path);
            if (!f.exists()) {
                onFileMissing();
                SelectedPhotos.getSelectedPhotos().remove(item);

                refreshTabs();
                updateSendButton();
                return false;
            }
        }

        Intent intent = new Intent();
        intent.putCharSequenceArrayListExtra("photoInfos",
                (ArrayList) SelectedPhotos.getSelectedPhotos());

        getActivity().setResult(-1, intent);
        onBackPressed();
        return true;
    }

    /**
     * Returns an empty string while the fragment is not attached, because getString needs an
     * attached context.
     */
    private String getStringSafe(int id, Object... args) {

        if (!isAdded()) {
            return "";
        }

        return getString(id, args);
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int post, long l) {
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // MediaLoadListener

    @Override
    public void onDataChanged() {
        // Reloads every folder when MediaLoader reports a change, which rebinds all tabs.
        loadAlbums();
    }

    // end MediaLoadListener
    // ///////////////////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////////////////
    // SelectionCounter

    @Override
    public int countSelectedIn(MediaFolder folder) {
        int sum = 0;
        List<MediaItem> items = folder.items;
        for (MediaItem item : SelectedPhotos.getSelectedPhotos()) {
            for (MediaItem item2 : items) {
                if (item.id == item2.id) {
                    sum++;
                }
            }
        }
        return sum;
    }

    // end SelectionCounter
    // ///////////////////////////////////////////////////////////////////////////////////

    // ///////////////////////////////////////////////////////////////////////////////
    // photo grid listener
    @Override
    public void onSelectionChanged(boolean selected) {
        // Rebinding the tabs redraws the other grids as well, since the same item can appear in
        // the all-photos grid and in a folder.
        updateSendButton();
        refreshTabs();
    }

    @Override
    public void onSelectLimitReached() {
        // A duration of -1 is Snackbar.LENGTH_SHORT.
        Snackbar.make(coordinatorLayout,
                R.string.lo,
                -1).show();
    }

    @Override
    public void onPhotoInvalid(MediaItem item) {

        // Only types 1 and 2 have a message; any other type is refused without feedback.
        if (1 == item.type) {
            Snackbar.make(coordinatorLayout,
                    R.string.lm,
                    -1).show();
        } else if (2 == item.type) {
            Snackbar.make(coordinatorLayout,
                    R.string.ln,
                    -1).show();
        }
    }

    @Override
    public void onFileMissing() {
        Snackbar.make(coordinatorLayout,
                R.string.li,
                -1).show();
    }
    // end photo grid listener
    // /////////////////////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////
    // OnClickListener
    @Override
    public void onClick(View v) {
        // The send button is the only view that registers this listener.
        sendSelected();
    }

    // end OnClickListener
    // ////////////////////////////////////////////////////////////////

    // ////////////////////////////////////////////////////////////////
    // view pager adapter
    public class PhotoPagerAdapter extends FragmentPagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each child is created on the first call and kept in the outer fields, so getItem and the
         * tab binding always get the same instance. Each child receives the pick type, the shared
         * pool, the page as its listener, and an empty-state text.
         */
        public PhotoGridFragment getPhotoFragment() {
            if (photoFragment == null) {
                photoFragment = new PhotoGridFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key.photo.pick.type", pickType);
                photoFragment.setArguments(bundle);

                photoFragment.setEmptyText(getStringSafe(R.string.lf));
                photoFragment.setTaskExecutor(taskExecutor);
                photoFragment.listener = PhotoPickerFragment.this;
            }
            return photoFragment;
        }

        public PhotoGridFragment getVideoFragment() {
            if (videoFragment == null) {
                videoFragment = new PhotoGridFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key.photo.pick.type", pickType);
                videoFragment.setArguments(bundle);

                videoFragment.setTaskExecutor(taskExecutor);
                videoFragment.setEmptyText(getStringSafe(R.string.lh));
                videoFragment.listener = PhotoPickerFragment.this;
            }
            return videoFragment;
        }

        public PhotoFolderFragment getFolderFragment() {
            if (folderFragment == null) {
                folderFragment = new PhotoFolderFragment();
                folderFragment.setTaskExecutor(taskExecutor);
            }
            return folderFragment;
        }

        /**
         * For type 1, positions 0, 1 and 2 are photos, videos and folders; for type 2, positions 0
         * and 1 are photos and folders. Other cases return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (pickType) {
                case 1: {
                    switch (position) {
                        case 0:
                            return getPhotoFragment();
                        case 1:
                            return getVideoFragment();
                        case 2:
                            return getFolderFragment();
                    }
                }
                break;
                case 4: {
                }
                break;
                case 2: {
                    switch (position) {
                        case 0:
                            return getPhotoFragment();
                        case 1:
                            return getFolderFragment();
                    }
                }
                break;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getStringSafe(tabTitles[position]);
        }

        @Override
        public int getCount() {
            // Matches the number of titles chosen in onCreate for the pick type.
            return tabTitles.length;
        }
    }
    // end view pager adapter
    // ////////////////////////////////////////////////////////////////

    @Override
    protected void attachPage(DalvenoContainerActivity containerActivity,
                              AppBarLayout appBar, YCTitleBar actionBar) {
    }

    /**
     * Fixed name this page reports through getPageName.
     */
    @Override
    public String getPageName() {
        return "photoPicker";
    }
}
