/*
 * Backs a list of sticker packages in which each row shows a localized title, a preview image and,
 * depending on edit mode, either a button or a status icon. Binding a row shows a cached preview
 * if there is one, then reloads the preview on a background thread. The reloaded preview goes into
 * the shared cache and is set on the row only if the image is still tagged with that package id.
 * The button's confirm action checks the network, shows a non-cancelable loading dialog and calls
 * deletePackage in the background. removeItem and insertItem keep the title bar's positive button
 * in step with the item count.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.data.entry.StoreDetailEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;

public class StoreDetailAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor's list; getCount treats a null list as empty.
     */
    private List<StoreDetailEntry> items = new ArrayList<>();
    private YCTitleBar titleBar;
    /**
     * Shared between binding on the main thread and loader threads, hence the synchronized blocks;
     * the map holds its keys weakly and each key is a newly built string, so entries may be
     * dropped after garbage collection.
     */
    private WeakHashMap<String, Drawable> drawableCache = new WeakHashMap<>();
    private boolean editMode = false;
    private Activity activity;
    /**
     * Holds only the most recently shown loading dialog; dismissProgress and the delete callbacks
     * dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;

    public StoreDetailAdapter(Activity activity, List<StoreDetailEntry> items, YCTitleBar titleBar) {
        this.activity = activity;
        this.items = items;
        this.titleBar = titleBar;
    }

    @Override
    public int getCount() {
        return (null == items ? 0 : items.size());
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class StoreItemHolder {
        View rootView;
        View infoArea;
        TextView titleText;
        ImageView previewImage;
        ImageButton downloadButton;
        ImageView statusIcon;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final StoreDetailEntry item = (StoreDetailEntry) getItem(position);

        final StoreItemHolder itemHolder;
        if (null == view) {
            itemHolder = new StoreItemHolder();
            // Inflated with the application context, not the activity.
            view = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.e7, null);
            itemHolder.rootView = view;
            itemHolder.infoArea = view.findViewById(R.id.rk);
            itemHolder.titleText = (TextView) view.findViewById(R.id.amr);
            itemHolder.previewImage = (ImageView) view.findViewById(R.id.a1z);
            itemHolder.downloadButton = (ImageButton) view.findViewById(R.id.afp);
            itemHolder.statusIcon = (ImageView) view.findViewById(R.id.aj2);
        } else {
            itemHolder = (StoreItemHolder) view.getTag();
        }
        view.setTag(itemHolder);
        // The package id tag is what the preview loader compares against to tell whether the row
        // was recycled meanwhile.
        itemHolder.previewImage.setTag(item.packageId);

        if (editMode) {
            itemHolder.downloadButton.setVisibility(View.GONE);
            itemHolder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            itemHolder.downloadButton.setVisibility(View.VISIBLE);
            itemHolder.statusIcon.setVisibility(View.GONE);
        }

        String localeTitle;
        // If the title JSON fails to parse, the text is cleared.
        try {
            localeTitle = FormatUtils.getLocalizedJsonValue(item.title);
            itemHolder.titleText.setText(localeTitle);
        } catch (JSONException e) {
            e.printStackTrace();
            itemHolder.titleText.setText("");
        }

        // On a cache miss the image is left as it is, so a recycled row keeps its old picture
        // until the loader below posts.
        synchronized (drawableCache) {
            if (drawableCache.containsKey("key.sticker.item.preview-PREFIX-bytes-" + item.packageId)) {
                Drawable drawable = drawableCache.get("key.sticker.item.preview-PREFIX-bytes-" + item.packageId);
                itemHolder.previewImage.setImageDrawable(drawable);
            }
        }

        // Reattached on every bind so the listener captures this row's position and holder.
        itemHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editMode) {
                    return;
                }

                if (!NetworkMonitor.isConnected()) {
                    SnackbarUtils.showSnackbar(itemHolder.downloadButton, R.string.b47, -1);
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setMessage(R.string.po);
                    dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again on confirm because the connection may have dropped
                            // while the dialog was open.
                            if (!NetworkMonitor.isConnected()) {
                                SnackbarUtils.showSnackbar(itemHolder.downloadButton, R.string.n1, -1);
                                return;
                            }

                            // Reads the entry at the bound position when the user confirms, not
                            // the one captured at bind time.
                            final StoreDetailEntry item = (StoreDetailEntry) getItem(position);
                            progressDialog = new LoadingDialog(activity);
                            progressDialog.setMessage(AppContext.getContext().getResources().getString(R.string.b46));
                            // Not cancelable, so it stays up until a background result or
                            // dismissProgress dismisses it.
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            ThreadDispatcher.execute(new Runnable() {
                                @Override
                                public void run() {
                                    boolean deleted = UserDataManager.getStickerManager().deletePackage(item.packageId);
                                    // On success the dialog is dismissed without checks; on
                                    // failure only while the activity is still running.
                                    if (deleted) {
                                        SnackbarUtils.showSnackbar(itemHolder.downloadButton, R.string.jh, -1);
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogUtils.dismissDialog(progressDialog);
                                            }
                                        });
                                    } else {
                                        SnackbarUtils.showSnackbar(itemHolder.downloadButton, R.string.pq, -1);
                                        ThreadDispatcher.postToMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (null != activity && !activity.isFinishing()) {
                                                    DialogUtils.dismissDialog(progressDialog);
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    });


                    dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Runs on every bind, even when the preview was already cached.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                StickerManager stickerManager = UserDataManager.getStickerManager();
                // Falls back to version 1 when no stored detail exists for the package.
                int version = 1;
                StoreDetailEntry detailEntry = stickerManager.getPackageDetail(item.packageId);
                if (detailEntry != null) {
                    version = detailEntry.version;
                }
                StickerPackage stickerPackage = stickerManager.getPackageInfo(item.packageId, version);

                Bitmap bitmap = null;
                if (stickerPackage != null) {
                    bitmap = stickerManager.loadPackagePreview(item.packageId, version, item.packageId, stickerPackage.avatarName);
                }

                // If the package info is missing or its preview fails to load, the package avatar
                // is tried instead.
                if (bitmap == null) {
                    bitmap = stickerManager.getAvatarPreview(item.packageId, item.packageId);
                }

                // The drawable is built even when both loads returned null, and it is cached and
                // posted anyway.
                final Drawable drawable = new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
                synchronized (drawableCache) {
                    drawableCache.put("key.sticker.item.preview-PREFIX-bytes-" + item.packageId, drawable);
                }

                ThreadDispatcher.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (itemHolder.previewImage != null && drawable != null) {
                            // Skip if the view has been recycled for another package
                            Object id = itemHolder.previewImage.getTag();
                            if (id == null) {
                                return;
                            }

                            if (!(id instanceof String)) {
                                return;
                            }

                            if (!item.packageId.equals(id)) {
                                return;
                            }

                            itemHolder.previewImage.setImageDrawable(drawable);
                        }
                    }
                });
            }
        });

        itemHolder.infoArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageId = item.packageId;
                Bundle args = new Bundle();
                args.putString("extra.package.id", packageId);
                args.putBoolean("extra.show.back", true);
                // Opens the package's preview screen with its id and a flag to show a back
                // control.
                DalvenoContainerActivity.presentFragmentWithAnim(activity, StickerPreviewFragment.class, args, 1);
            }
        });
        // In edit mode the area takes no touch, so the list's drag gets the finger on the title or picture.
        itemHolder.infoArea.setClickable(!editMode);

        return view;
    }

    /**
     * Keeps the given list itself, so removeItem and insertItem change the caller's list too.
     */
    public void setItems(List<StoreDetailEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeItem(int pos) {
        // Positions outside the list are ignored.
        if (pos < 0 || pos >= items.size()) {
            return;
        }

        StoreDetailEntry entry = items.remove(pos);
        notifyDataSetChanged();
        updatePositiveButton();
    }

    public void insertItem(StoreDetailEntry entry, int pos) {
        // List.add throws for a position past the end, so pos must be between 0 and the current
        // size.
        items.add(pos, entry);
        notifyDataSetChanged();
        updatePositiveButton();
    }

    private void updatePositiveButton() {
        if (null != titleBar) {
            // The button is enabled only with more than one package: with 2, a removeItem leaves 1
            // and disables it.
            titleBar.setPositiveEnable(getCount() > 1);
        }
    }

    public void setEditMode(boolean mode) {
        this.editMode = mode;
        // The refresh rebinds every row, switching button and icon visibility and the info area's
        // clickability.
        notifyDataSetChanged();
    }

    public void dismissProgress() {
        DialogUtils.dismissDialog(progressDialog);
    }
}
