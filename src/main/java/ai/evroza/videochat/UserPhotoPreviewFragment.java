/*
 * Shows the user's photos in a swipeable pager and lets the user replace or delete the one on
 * screen. Arguments supply the photo list and the start index, and the adapter reads the shared
 * photos field for its count and pages. The adapter is attached only after the login entry has
 * been loaded off the main thread, since each page needs its hid. A photo-list-changed broadcast
 * reloads the list and rebuilds the pager at the same index, calling presentDefault when no photos
 * remain. Menu actions go to UserPhotoUploader, which also gets the first look at activity
 * results.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalveno.cmp.YcViewPager;
import com.dalveno.data.entry.UserPhotoEntry;
import com.dalveno.data.entry.UserPhotoListEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.editor.cell.UserPhotoPreviewCell;

import java.util.ArrayList;
import java.util.List;

import ai.evroza.videochat.Broadcasts.BroadcastListener;
import ai.evroza.videochat.UserPhotoUploader.UserPhotoListListener;
import android.view.Gravity;

public class UserPhotoPreviewFragment extends BaseFragment implements View.OnClickListener {
	UserPhotoListEntry photo_list;
	/**
	 * Starts empty, so getCount is 0 until arguments or a reload supply photos.
	 */
	List<UserPhotoEntry> photos = new ArrayList<UserPhotoEntry>();
	YcViewPager photoPager = null;
	int selectIndex = 0;
	
	UserPhotoUploader photoOperator;
	
	ImageView moreButton;
	

	/**
	 * Field initializers run before this body, so the null given to pagerAdapter below does not
	 * undo this assignment.
	 */
	public UserPhotoPreviewFragment() {
		pagerAdapter = new UserPhotoPagerAdapter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init utils
		photoOperator = new UserPhotoUploader(UserPhotoPreviewFragment.this);
		
		// retrieve data
		Bundle args = getArguments();
		if(args != null) {
			photo_list = (UserPhotoListEntry) args.getSerializable("extra.user-photo-list");
			if(photo_list != null) {
				photos = photo_list.photos;
			}
			
			selectIndex = args.getInt("extra.select-index", 0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStatusBarColor(AppContext.get().getResources().getColor(R.color.gx));
		View contentView = inflater.inflate(R.layout.pl, container, false);
		// Created per view and shut down in onDestroyView; each page cell gets it for loading its
		// photo.
		photoThreadPool = new TaskExecutor(new CellAdapter<Runnable>(), 0, 2, 0, 5);
		
		photoPager = (YcViewPager) contentView.findViewById(R.id.aut);
		photoPager.setTrackHost(this);
		
		// The adapter is attached only after loginEntry is set, because instantiateItem reads
		// loginEntry.hid; the isActivityGone check skips the attach if the screen has left
		// meanwhile.
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
				ThreadHelper.postToMain(new Runnable() {
					@Override
					public void run() {
						if(isActivityGone())
							return;
						photoPager.setAdapter(pagerAdapter);
						photoPager.setCurrentItem(selectIndex);
					}
				});
			}
		});
		moreButton = (ImageView) contentView.findViewById(R.id.a_q);
		moreButton.setOnClickListener(this);
		
		// Paired with the unregister in onDestroyView.
		Broadcasts.register(photoListChangedReceiver, "dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED");
		return contentView;
	}
	
	LoginEntry loginEntry;
	BasePagerAdapter pagerAdapter = null;
	private TaskExecutor photoThreadPool;
	
	BroadcastListener photoListChangedReceiver = new BroadcastListener() {

		@Override
		public void onReceive(Intent intent) {
			if(!"dalveno.action.ACTION_USER_PHOTO_LIST_CHANGED".equals(intent.getAction()))
				return;

			ThreadHelper.execute(new Runnable() {
				@Override
				public void run() {
					// Fetched off the main thread; fields and views change only in the main-thread
					// post.
					final UserPhotoListEntry list = ServiceLocator.getUserSocialManager().getUserPhotoList();
					
					ThreadHelper.postToMain(new Runnable() {
						@Override
						public void run() {
							if(isActivityGone())
								return;
							
							photo_list = list;
							photos = photo_list.photos;
							
							// Keeps the current page across the rebuild: the pages are dropped and
							// the adapter is reattached, then the old index is restored.
							int cur_index = photoPager.getCurrentItem();
							photoPager.removeAllViews();
							photoPager.setAdapter(pagerAdapter);
							photoPager.setCurrentItem(cur_index);
							pagerAdapter.notifyDataSetChanged();
							
							if(photos.size() == 0) {
								// no more photos, close activity
								presentDefault();
							}
						}
					});
				}
			});
		}
	};
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		Broadcasts.unregister(photoListChangedReceiver);
		
		if(photoThreadPool != null) {
			photoThreadPool.shutdown();
			photoThreadPool = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == moreButton) {
			// Each string id doubles as its menu item id, so the checks below compare against the
			// same ids.
			showPopupMenu(v, new int[] { R.string.tf, R.string.te, R.string.tc }, new OptionMenuAdapter.PopupMenuCallback() {
				@Override
				public boolean onMenuItemSelected(OptionMenuAdapter source, MenuItem item) {
					if(item.getItemId() == R.string.tf) {
						photoOperator.replaceWithGallery(photoPager.getCurrentItem());
					}
					else if(item.getItemId() == R.string.te) {
						photoOperator.replaceWithCamera(photoPager.getCurrentItem());
					}
					else if(item.getItemId() == R.string.tc) {
						UserPhotoEntry p = photos.get(photoPager.getCurrentItem());
						if(p != null) {
							photoOperator.deletePhoto(p.order, p.md5);
						}
					}
					return true;
				}
				
				@Override
				public void onMenuModeChange(OptionMenuAdapter source) {
				}
			});
		}
	}
	
	protected void showPopupMenu(View anchorView, int[] items, final OptionMenuAdapter.PopupMenuCallback callback) {
		final OptionMenuAdapter menuAdapter = new OptionMenuAdapter(activity);
		menuAdapter.setCallback(callback);
		
		final Resources res = AppContext.get().getResources();
		for(int i = 0; i < items.length; ++i) {
			int item_id = items[i];
			// The string id serves as the item id, and its text as the title.
			menuAdapter.add(0, item_id, 0, res.getString(item_id));
		}

		final AnchoredPopup popup = new AnchoredPopup(activity, anchorView);
		popup.setMenu(menuAdapter);
		popup.setGravity(Gravity.NO_GRAVITY);
		popup.setForceShowIcon(true);
		
		int[] view_loc = new int[2];
		anchorView.getLocationOnScreen(view_loc);
		// Places the popup near the anchor's right edge and above its vertical middle; e.g. an
		// anchor at (600, 100) sized 48x48, with 8dp = 16 px and 3dp = 6 px, gives (632, 82).
		int x = view_loc[0] + anchorView.getWidth() - DisplayUtils.dpToPx(8);
		int y = view_loc[1] - anchorView.getHeight()/2 + DisplayUtils.dpToPx(3);
		popup.show(x, y);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results the uploader does not claim reach the base class.
		if(photoOperator == null || !photoOperator.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected int getPresentType() {
		return 1;
	}
	
	@Override
	public String getTrackName() {
		return "userPhotoPreview";
	}
	
	/**
	 * Each page is a UserPhotoPreviewCell that also serves as the page key, so isViewFromObject
	 * compares by identity.
	 */
	public class UserPhotoPagerAdapter extends BasePagerAdapter implements UserPhotoListListener {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return photos.size();
		}
		
		@Override
		public void destroyItem(ViewGroup g, int pos, Object itemObj) {
			g.removeView((View) itemObj);
		}

		@Override
		public Object instantiateItem(ViewGroup g, int pos) {
			UserPhotoEntry photo = photos.get(pos);
			UserPhotoPreviewCell photoCell = new UserPhotoPreviewCell(getContext());
			photoCell.setPhotoThreadPool(photoThreadPool);
			photoCell.showPhoto(UserPhotoPreviewFragment.this, photo, loginEntry.hid, pos);
			g.addView(photoCell);
			
			return photoCell;
		}

		public void onPhotoListChanged(UserPhotoListEntry photo_list) {
			setPhotoList(photo_list);
		}

		/**
		 * A null list keeps the current photos but still clears the pager's views and refreshes.
		 */
		public void setPhotoList(UserPhotoListEntry photo_list) {
			UserPhotoPreviewFragment.this.photo_list = photo_list;
			if(UserPhotoPreviewFragment.this.photo_list != null) {
				UserPhotoPreviewFragment.this.photos = photo_list.photos;
			}
			
			photoPager.removeAllViews();
			notifyDataSetChanged();
		}

		@Override
		public UserPhotoListEntry getPhotoList() {
			return UserPhotoPreviewFragment.this.photo_list;
		}
	}
}
