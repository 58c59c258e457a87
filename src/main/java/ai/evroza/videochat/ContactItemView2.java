/*
 * A contact row that shows a contact's masked name, an optional status text and an avatar, and on
 * tap offers to start a chat with that contact. bind stores the contact and the avatar source,
 * fills the texts and calls loadAvatar, which shows any bitmap available right away and otherwise
 * fetches one on a worker thread. A tap opens a confirmation dialog. Confirming moves to a worker
 * thread, which reads the local profile and then either enters the chat room on the main thread or
 * presents a profile edit screen carrying the conversation string.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class ContactItemView2 extends FrameLayout implements View.OnClickListener {
	static final boolean debug = DebugFlags.DEBUG;
    
    private Activity activity;

    public View rootView;
    
    public ImageView avatar;

    public TextView nameText;

    public TextView statusText;

    ContactEntry contact;

    ChatRoomManager avatarCache;

    Bitmap avatarBitmap;

    ContactStore callback;
    
    /**
     * The confirmation dialog currently shown, if any; onClick dismisses it before building a new
     * one, and each button sets it back to null.
     */
    AppDialog dialog = null;
	
	/**
	 * Inflates the row layout without attaching it to parent, and this constructor never adds
	 * rootView to this FrameLayout, so the caller must place rootView itself. Clicks are taken on
	 * rootView.
	 */
	public ContactItemView2(Activity activity, LayoutInflater inflater, ViewGroup parent){
		super(activity);
		this.activity = activity;
		
		rootView = inflater.inflate(R.layout.ni, parent, false);
		avatar = (ImageView) rootView.findViewById(R.id.o9);
        nameText = (TextView) rootView.findViewById(R.id.oa);
        statusText = (TextView) rootView.findViewById(R.id.o_);
        rootView.setOnClickListener(this);
	}

    /**
     * Rebinds this row to item and must run before any click, because onClick and the chat-room
     * path read contact. The name is only set when getMaskedDisplayName is non-null.
     */
    public void bind(ChatListAdapter adapter, int pos, ChatRoomManager banner,
            ContactStore callback, final ContactEntry item) {

        avatarCache = banner;
        contact = item;
        this.callback = callback;

        if(contact.getMaskedDisplayName() != null)
            nameText.setText(contact.getMaskedDisplayName());
        
        
        // Both branches set the status text, so a reused row never keeps the previous contact's
        // status.
        if (item.updated) {
            statusText.setText(R.string.ax4);
        } else {
        	statusText.setText("");
        }

        avatar.setBackgroundColor(Color.parseColor("#E0E0E0"));
        // Resets the name color to hs on each bind; setImage later switches it to eu when it is
        // given a null bitmap.
        nameText.setTextColor(getResources().getColor(R.color.hs));

        loadAvatar();
    }

    /**
     * Shows whatever getBannerBitmap returns at once, and returns when that is non-null. Otherwise
     * a worker tries getCachedBanner, then loadBanner, and posts a hit to the main thread. A miss
     * on both leaves the image as it is.
     */
    void loadAvatar() {
        avatarBitmap = avatarCache.getBannerBitmap(contact.bannerUrl);
        // The account tag marks which contact this ImageView is showing; background results are
        // applied only while it still matches.
        avatar.setTag(contact.account);
        // Also runs with a null bitmap, which clears the image left over from an earlier bind.
        avatar.setImageBitmap(avatarBitmap);

        if (avatarBitmap != null) {
            return;
        }

        // Copied into a final local so that a later bind, which replaces the contact field, cannot
        // change which entry the worker loads.
        final ContactEntry item = contact;
        ThreadHelper.execute(new Runnable() {

            @Override
            public void run() {
                Bitmap loaded = avatarCache.getCachedBanner(item.bannerUrl);
                if (loaded == null) {
                    loaded = avatarCache.loadBanner(item.bannerUrl);
                }
                
                if (loaded == null) {
                    return;
                }

                final Bitmap shown = loaded;
                // Checked before posting, to skip the post when the row has already been rebound
                // to another account.
                if (item.account.equals(avatar.getTag())) {
                    ThreadHelper.postToMain(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again on the main thread, because bind can run between the
                            // post and this run.
                            if (item.account.equals(avatar.getTag())) {
                                avatarBitmap = shown;
                                setImage(shown);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run on the UI thread; the name color follows whether a bitmap is present, eu for null
     * and hs otherwise.
     */
    private void setImage(Bitmap avatarBitmap) {
        ThreadUtils.ensureUiThread();

        avatar.setImageBitmap(avatarBitmap);
        if (avatarBitmap == null) {
            nameText.setTextColor(getResources().getColor(R.color.eu));
        } else {
            nameText.setTextColor(getResources().getColor(R.color.hs));
        }
    }
	
	@Override
	public void onClick(View v){
		DialogUtil.dismissDialog(dialog);
		dialog = new AppDialog(activity, getResources().getString(R.string.axb));
		dialog.setHighlightedMessage(getResources().getString(R.string.ax2) + " ", contact.getMaskedDisplayName() + "?", R.color.kv, R.color.j8);

		dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactItemView2.this.dialog = null;
			}
		}, 2);
		dialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startChatRoom(contact.account);
				ContactItemView2.this.dialog = null;
			}
		}, 3);
		dialog.show();
	}
	
	/**
	 * Does nothing when the activity is null or finishing. Otherwise openChatRoom runs on a worker
	 * thread, since it reads the local profile.
	 */
	private void startChatRoom(final String account) {
		if (activity == null || activity.isFinishing()) {
			Logger.info("null parent activity, could not addChatRoom");
			return;
		}

		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				openChatRoom(account);
			}
		});
	}
	
	/**
	 * Runs on a worker thread. Any exception while reading the profile is logged and handled as a
	 * missing profile, which ends the call. The chat room is entered directly only when gender is
	 * 1 or 2, a face thumbnail exists and neither isFaceChanged nor isProfileChanged is true. For
	 * example, gender 0 with a face thumbnail takes the profile edit branch.
	 */
	void openChatRoom(final String conversationString) {
		AccountManager2 localProfiles = ServiceLocator.getAccountManager();
		if (localProfiles == null) {
			return;
		}

		ContactEntry profile = null;
		boolean hasFace = false;
		try {
			profile = localProfiles.getProfile();
			hasFace = localProfiles.getUserFaceThumb() != null;
		} catch (Exception e) {
			Logger.info("failed to load profile info");
		}
		if (profile == null) {
			return;
		}

		boolean knownSex = profile.gender == 1 || profile.gender == 2;
		if (knownSex && hasFace && !localProfiles.isFaceChanged() && !localProfiles.isProfileChanged()) {
			ThreadHelper.postToMain(new Runnable() {
				@Override
				public void run() {
					// Network state is checked on the main thread just before entering; when
					// offline only a snackbar is shown.
					if (!NetworkChecker.isConnected()) {
						ToastUtil.showSnackbar(activity, R.string.axf, -1);
					} else {
						try {
							createChatRoom();
						} catch (Throwable e) {
							Logger.info("failed to show chatroom: " + conversationString);
						}
					}
				}
			});
		} else {
			final ContactEntry profileCopy = profile;
			final boolean hasFaceCopy = hasFace;
			ThreadHelper.postToMain(new Runnable() {
				@Override
				public void run() {
					// The profile, the portrait flag and the conversation string travel to
					// ProfileEditFragment in a Bundle under these keys.
					final Bundle extras = new Bundle();
					extras.putSerializable("key.profile", profileCopy);
					extras.putBoolean("key.has_portrait", hasFaceCopy);
					extras.putString("key.conversation_string", conversationString);

					DalvenoContainerActivity.presentFragmentWithAnim(activity, ProfileEditFragment.class, extras, 1);
				}
			});
		}
	}
	
    private void createChatRoom() {
        // enter the chat room through the chat room manager, which joins it and opens its
        // conversation (as ProfileEditFragment does once the profile is complete)
        final ProgressDialog progressDialog = ProgressDialogs.createProgressDialog(activity, activity.getString(R.string.g_));
        // The progress dialog is shown on the main thread before the join call is handed to a
        // worker.
        progressDialog.show();

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserDataManager.getChattingRoomManager().addChatRoom(activity, contact.account);
                } finally {
                    DialogUtil.dismissDialog(progressDialog);
                }
            }
        });
    }
}
