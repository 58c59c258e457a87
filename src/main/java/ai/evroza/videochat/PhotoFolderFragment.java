package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The albums tab of the photo picker: one row per media folder (cover, name, item count and how
 * many of its items are selected). A tap opens the folder's grid (PhotoPickerFragment2).
 */
public class PhotoFolderFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** Counts the selected items that lie in a folder. */
    public interface SelectionCounter {
        int countSelectedIn(MediaFolder folder);
    }

    /** Told when the user leaves the picker from this tab. */
    public interface BackListener {
        void onBackPressed();
    }

    private final List<MediaFolder> folders = new ArrayList<>();
    private Executor taskExecutor;
    private FolderAdapter adapter;
    public SelectionCounter counter;
    public BackListener backListener;

    public void setFolders(List<MediaFolder> newFolders) {
        folders.clear();
        if (newFolders != null) {
            folders.addAll(newFolders);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setTaskExecutor(Executor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_photo_folder, container, false);
        ListView list = (ListView) view.findViewById(R.id.chat_photo_folder_list);
        adapter = new FolderAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaFolder folder = folders.get(position);
        Bundle args = new Bundle();
        args.putInt("folderId", folder.id);
        args.putString("title", folder.name);
        if (counter instanceof Fragment) {
            DalvenoContainerActivity.presentFragmentFromFragmentWithAnim((Fragment) counter, PhotoPickerFragment2.class, args, 4353, 1);
        } else {
            DalvenoContainerActivity.presentFragmentForResultWithAnim(getActivity(), PhotoPickerFragment2.class, args, 4353, 1);
        }
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return folders.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_photo_folder_item, parent, false);
            final MediaFolder folder = folders.get(position);
            TextView name = (TextView) row.findViewById(R.id.chat_photo_folder_name);
            TextView count = (TextView) row.findViewById(R.id.chat_photo_folder_count);
            final ImageView cover = (ImageView) row.findViewById(R.id.chat_photo_folder_cover);
            int size = folder.items == null ? 0 : folder.items.size();
            int selected = counter == null ? 0 : counter.countSelectedIn(folder);
            name.setText(folder.name);
            count.setText(selected > 0 ? selected + "/" + size : String.valueOf(size));
            cover.setImageResource(R.drawable.aft);
            cover.setTag(folder);
            final MediaItem first = folder.cover != null ? folder.cover
                    : (size > 0 ? folder.items.get(0) : null);
            if (first != null && first.type == 1 && taskExecutor != null) {
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 8;
                        final Bitmap bitmap = BitmapFactory.decodeFile(first.path, opts);
                        if (bitmap == null) {
                            return;
                        }
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (cover.getTag() == folder) {
                                    cover.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
            return row;
        }
    }
}
