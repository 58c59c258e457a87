/*
 * Shows a pending group or group-call invite taken from the main activity and lets the user join
 * it or decline it. onCreate copies the invite out of the main activity, builds the screen from
 * that copy and then clears it there, so each invite is shown once. The screen gets names, status
 * and up to three member faces. Avatars and the certification icon load on background threads and
 * post back to the main thread, skipping the update if the screen is finishing. Tapping join runs
 * the join flow: an invite already joined opens the conversation or call directly, while other
 * invites log in if needed, check the join method, call the join API, save the group contact and
 * open it after a minimum wait.
 */
package com.dalveno.ui;

import ai.evroza.videochat.R;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.CallHelper;
import ai.evroza.videochat.CallReadiness;
import ai.evroza.videochat.ContactApi;
import ai.evroza.videochat.ContactHelper;
import ai.evroza.videochat.ContactManager;
import ai.evroza.videochat.DebugFlags;
import ai.evroza.videochat.DeprecatedChatException;
import ai.evroza.videochat.DialogHelper;
import ai.evroza.videochat.DialogUtils;
import ai.evroza.videochat.ApiException;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.Analytics;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.GroupInviteApi;
import ai.evroza.videochat.GroupInviteApi.InviteInfo;
import ai.evroza.videochat.GroupInviteApi.UserInfo;
import ai.evroza.videochat.GroupVerificationDetailFragment;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.LoginManager;
import ai.evroza.videochat.PriorityThread;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.ContactFaceView;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.conversation.ConversationActivity;

public class DalvenoInviteGuideActivity extends BaseCallActivity implements View.OnClickListener {

	/**
	 * Set once in onCreate from the main activity's copy; the join flow and every background
	 * callback read it afterwards.
	 */
	private InviteInfo inviteInfo = null;
	/**
	 * Created on the first join attempt and reused by later taps.
	 */
	private Dialog progressDialog = null;

	public DalvenoInviteGuideActivity() {
		super("evbenex_invite_guide");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The invite comes from the main activity. If that activity is missing, is finishing, or
		// its hasPendingInvite() returns false, there is nothing to show, so this screen
		// closes before any layout is set.
		DalvenoMainActivity dalvenoActivity = DalvenoMainActivity.openCallActivity();
		if(dalvenoActivity == null || dalvenoActivity.isFinishing() || !dalvenoActivity.hasPendingInvite()) {
			finish();
			return;
		}
		
		inviteInfo = dalvenoActivity.getInviteInfo();
		makeWindowTransparent();
		// The invite is cleared only after the screen is built from the local copy, and it is
		// cleared even when building bails out and finishes.
		dalvenoActivity.clearInviteInfo();
	}

	/**
	 * Builds the whole screen from inviteInfo. An invite that is null, not valid or has an empty
	 * id closes the screen before setContentView, so no view lookup below runs without a layout.
	 */
	private void makeWindowTransparent() {
		if(inviteInfo == null || !inviteInfo.valid || TextUtils.isEmpty(inviteInfo.id)) {
			finish();
			return;
		}

		// get widget
		setContentView(R.layout.a9);

		final TextView groupNameTV = (TextView) findViewById(R.id.a8z);
		final TextView memberCountTv = (TextView) findViewById(R.id.a90);
		final TextView statusTV = (TextView) findViewById(R.id.a8n);

		final TextView inviteTextTV = (TextView) findViewById(R.id.a8o);
		inviteTextTV.getPaint().setFakeBoldText(true);
		inviteTextTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		final Button joinButton = (Button) findViewById(R.id.md);
		joinButton.setOnClickListener(this);
		final TextView declineTextView = (TextView) findViewById(R.id.aau);
		// The decline string is upper-cased before Html.fromHtml parses it.
		declineTextView.setText(Html.fromHtml(getResources().getString(R.string.b51).toUpperCase()));
		declineTextView.setOnClickListener(this);

		String gp_name = inviteInfo.name;

		// set group name
		memberCountTv.setText(getString(R.string.b6z, String.valueOf(inviteInfo.count)));
		groupNameTV.setText(gp_name);
        // set invite texts
        Resources resource = AppContext.getContext().getResources();
        // The base text (the inviter's name) always gets a trailing space. An invite that is
        // neither a group nor a group call shows only that base text and the space.
        String buildingInviteText = resource.getString(R.string.b70,
                inviteInfo.invitor == null ? "" : inviteInfo.invitor.name) + " ";
        if (inviteInfo.isGroup()) {
            buildingInviteText += resource.getString(R.string.b6v);
        } else if (inviteInfo.isGroupCall()) {
            buildingInviteText += resource.getString(R.string.b6w);
        }
		inviteTextTV.setText(buildingInviteText);

		// set status
		if (inviteInfo.isFull()) {
			// Status checks run in this order and the first match wins: full, dismissed and quit
			// disable the join button, while joined and ok only change its text.
			statusTV.setText(R.string.b4z);
			joinButton.setEnabled(false);
		} else if (inviteInfo.isDismissed()) {
			statusTV.setText(R.string.b4y);
			joinButton.setEnabled(false);
		} else if(inviteInfo.isQuit()) {
            statusTV.setText(R.string.b52);
            joinButton.setEnabled(false);
        } else if(inviteInfo.isJoined()) {
            // A joined invite fires onClick at once, which runs the joined branch of
            // applyDefaultStatusBar to open the group's conversation or call; the status and
            // button text below are still set on this same pass.
            joinButton.performClick();
            statusTV.setText(R.string.b4t);
            if (inviteInfo.isGroupCall()) {
                joinButton.setText(R.string.b53);
            } else if (inviteInfo.isGroup()) {
                joinButton.setText(R.string.b57);
            }
		} else if (inviteInfo.isOk()) {
			if (inviteInfo.isGroupCall()) {
				// A group call that is ok but neither call-ok nor call-ended keeps the status and
				// button text from the layout.
				if (inviteInfo.isCallOk()) {
					statusTV.setText(R.string.b54);
					joinButton.setText(R.string.b53);
				} else if (inviteInfo.isCallEnded()) {
					statusTV.setText(R.string.b4x);
					joinButton.setText(R.string.b57);
				}
			} else if (inviteInfo.isGroup()) {
				statusTV.setText(R.string.b56);
				joinButton.setText(R.string.b57);
			}
		}

		final ContactFaceView faceView = (ContactFaceView) findViewById(R.id.a8m);
		final ImageView certifiedIconImageView = (ImageView) findViewById(R.id.a0m);
		// check certification icon
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a background thread: looks up the invite's groupId as a local contact,
				// and stops silently if the contact manager or the contact is absent, leaving the
				// icon as the layout defines it.
				final ContactManager cm = UserDataManager.getContactManager();
				if (cm == null) {
					return;
				}
				final ContactEntry contactEntry = cm.getContact
						(inviteInfo.groupId);
				if (contactEntry == null) {
					return;
				}

				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (certifiedIconImageView == null || isFinishing()) {
							return;
						}

						// The icon resource comes from the certified value, but the icon is
						// visible only when certified is above zero.
						int rescId = ContactHelper.
								getOfflineIcon(contactEntry.certified);
						certifiedIconImageView.setImageResource(rescId);
						certifiedIconImageView.setVisibility(contactEntry
								.certified > 0 ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
		// The default face stays until the 120 dp avatar arrives; a failed download or decode
		// never calls back, so it stays for good.
		faceView.setDefaultFaceDrawableRes(R.drawable.ajx);
		loadAvatar(inviteInfo.portrait, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(String url, Bitmap bitmap) {
                if (isFinishing()) {
                    return;
                }
                faceView.setFaceBitmap(bitmap);
            }
        }, 120);

		// show up to three members
        int memberLayoutCount = 0;
        // Member slots: a null list gives 0, more than three gives 3, otherwise the list size; for
        // example 5 members fill slots 0 to 2 and 2 members fill slots 0 and 1.
        if (inviteInfo.members == null) {
            memberLayoutCount = 0;
        } else if(inviteInfo.members.size() > 3) {
            memberLayoutCount = 3;
        } else {
            memberLayoutCount = inviteInfo.members.size();
        }
        if (memberLayoutCount > 0) {
            // The member row is shown only when at least one slot is used.
            View threePicLayout = findViewById(R.id.a8y);
            threePicLayout.setVisibility(View.VISIBLE);
        }

        // Each index maps to its own fixed set of views; every slot shows the member's name and a
        // 60 dp circular avatar.
        for (int index = 0; index < memberLayoutCount; index ++) {
            UserInfo inviteMember = inviteInfo.members.get(index);
            if (index == 0) {
                View descInfoLayout = findViewById(R.id.a8p);
                descInfoLayout.setVisibility(View.VISIBLE);
                final ContactFaceView memberFaceView = (ContactFaceView) findViewById(R.id.a8q);
                TextView friendNameTv = (TextView) findViewById(R.id.a8r);
                friendNameTv.setText(inviteMember.name);
                loadAvatar(inviteMember.portrait, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(String url, Bitmap bitmap) {
                        if (isFinishing()) {
                            return;
                        }
                        memberFaceView.setFaceBitmap(bitmap);
                    }
                }, 60);
            } else if (index == 1) {
                View descInfoLayout = findViewById(R.id.a8s);
                descInfoLayout.setVisibility(View.VISIBLE);
                final ContactFaceView memberFaceView = (ContactFaceView) findViewById(R.id.a8t);
                TextView friendNameTv = (TextView) findViewById(R.id.a8u);
                friendNameTv.setText(inviteMember.name);
                loadAvatar(inviteMember.portrait, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(String url, Bitmap bitmap) {
                        if (isFinishing()) {
                            return;
                        }
                        memberFaceView.setFaceBitmap(bitmap);
                    }
                }, 60);
            } else if (index == 2) {
                View descInfoLayout = findViewById(R.id.a8v);
                descInfoLayout.setVisibility(View.VISIBLE);
                final ContactFaceView memberFaceView = (ContactFaceView) findViewById(R.id.a8w);
                TextView friendNameTv = (TextView) findViewById(R.id.a8x);
                friendNameTv.setText(inviteMember.name);
                loadAvatar(inviteMember.portrait, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(String url, Bitmap bitmap) {
                        if (isFinishing()) {
                            return;
                        }
                        memberFaceView.setFaceBitmap(bitmap);
                    }
                }, 60);
            }
        }

	}

	/**
	 * Starts a new PriorityThread per call that fetches the bytes for portraitUrl, decodes them,
	 * crops them to a circle of sizeDp converted to pixels and passes the result to callback on
	 * the main thread. A failed fetch (logged only when DebugFlags.enabled), a decode exception or
	 * a null decode ends the thread without a callback.
	 */
	private void loadAvatar(final String portraitUrl, final BitmapCallback callback, final int sizeDp) {
		new PriorityThread(new Runnable() {
			@Override
			public void run() {
				byte[] data = null;
				try {
					data = GroupInviteApi.fetchFaceImage(portraitUrl);
				} catch(ApiException e) {
					if(DebugFlags.enabled) {
						e.printStackTrace();
					}
				}

				Bitmap bmpRaw = null;
				try {
					if(data != null) {
						bmpRaw = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch(Exception e) {
				}

				if(bmpRaw == null) {
					return;
				}

				// The raw bitmap is recycled once the circular copy exists; only the circular copy
				// reaches the callback.
				final Bitmap cached = ImageUtils.toCircle(bmpRaw, ScreenUtils.dpToPxFloat(sizeDp));
				bmpRaw.recycle();
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if(callback != null) {
							callback.onBitmapLoaded(portraitUrl, cached);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// The join button runs the join flow and the decline text closes the screen; other ids are
		// ignored.
		switch (v.getId()) {
			case R.id.md: {
				applyDefaultStatusBar();
				break;
			}
			case R.id.aau: {
				finish();
				break;
			}
		}
	}

	/**
	 * Join flow. A joined invite opens the group's conversation or call with no network call.
	 * Otherwise the progress dialog is shown, and a background thread checks for a valid login,
	 * handles the join method, calls the join API, stores the joined group and posts the result to
	 * the main thread.
	 */
	private void applyDefaultStatusBar() {
		if (inviteInfo == null) {
			return;
		}

		if (inviteInfo.isJoined()) {
            if (inviteInfo.isGroup()) {
                openConversation(inviteInfo.groupId);
            } else if (inviteInfo.isGroupCall()) {
                openGroupChat(inviteInfo.groupId);
            }
        } else {
            // call group invite api with (invite id, invite type)
            if (progressDialog == null) {
                progressDialog = DialogHelper.createProgressDialog(
                        DalvenoInviteGuideActivity.this, getString(R.string.b5b));
            }
            progressDialog.show();
            new PriorityThread(new Runnable() {
                @Override
                public void run() {
                    // A missing or invalid login gets one login attempt, and then the entry is
                    // read again; if it is still invalid, the join stops with the fu snackbar.
                    LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
                    if (loginEntry == null || !loginEntry.isValid()) {
                        // try login without relogin
                        LoginManager.peekInstance().loginWithoutRelogin();
                    }
                    final LoginEntry retryRef = UserDataManager.getAccountManager().getLoginEntry();
                    if (retryRef == null || !retryRef.isValid()) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(progressDialog);
                                SnackbarUtils.showSnackbar(getWindow().getDecorView(), R.string.fu, -1);
                            }
                        });
                        return;
                    }

                    // Groups that need admin approval open the verification screen with request
                    // code 203 instead of joining; onActivityResult closes this screen when that
                    // screen returns RESULT_OK.
                    if ("need_admin_allowed".equals(inviteInfo.joinMethod)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("extra_is_from_apply", true);
                        bundle.putSerializable("extra_invite_detail_info", inviteInfo);
                        DalvenoContainerActivity.presentFragmentForResultWithAnim(
                                DalvenoInviteGuideActivity.this,
                                GroupVerificationDetailFragment.class,
                                bundle, 203, 1);
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(progressDialog);
                            }
                        });
                        return;
                    }

                    // only_admin invites are never joined here; the user only sees the a48
                    // snackbar.
                    if ("only_admin".equals(inviteInfo.joinMethod)) {
                        ThreadDispatcher.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                DialogUtils.dismissDialog(progressDialog);
                                SnackbarUtils.showSnackbar(getWindow().getDecorView(), R
                                        .string.a48, -1);
                            }
                        });
                        return;
                    }

                    // The start time feeds the minimum dialog duration worked out after the join
                    // attempt.
                    long startTime = System.currentTimeMillis();
                    String joinOk = null;
                    boolean isGroupFull = false;
                    try {
                        // joinGroup returns the joined group's id; a null or empty result counts
                        // as a failure below.
                        joinOk = GroupInviteApi.joinGroup
                                (retryRef, inviteInfo.id, inviteInfo.type);
                        if (!TextUtils.isEmpty(joinOk)) {
                            ContactEntry contactEntry = ContactApi.fetchGroupContact(retryRef, joinOk);
                            final ContactManager contactManager = UserDataManager.getContactManager();
                            if (contactManager != null && contactEntry != null) {
                                // When mtime or portraitMtime is -3, the matching group field
                                // keeps its value; any other value is copied into it before the
                                // contact is saved.
                                contactEntry.groupMtime = contactEntry.mtime == -3L ?
                                        contactEntry.groupMtime : contactEntry.mtime;
                                contactEntry.groupPortraitMtime = contactEntry.portraitMtime == -3L ?
                                        contactEntry.groupPortraitMtime : contactEntry.portraitMtime;
                                contactManager.saveContact(contactEntry);
                            }
                            // load account as group and persist it
                            if (contactManager != null) {
                                // The id is added to the contact.group.name.groups group even when
                                // fetching the contact returned null.
                                contactManager.addMembersToGroup
                                        ("contact.group.name.groups", new String[]{joinOk});
                            }
                            Analytics.logNetworkEventWithParam
                                    ("GroupAction", "EnterGroup", "Link");
                        }
                    } catch (ApiException e) {
                        if(DebugFlags.enabled) {
                            FileLogger.infoWithThrowable("Join group failed", e);
                        }
                        // Status 806 marks the group as full, which later selects the a2o snackbar
                        // instead of the generic b55 one.
                        if (e.statusNo == 806) {
                            isGroupFull = true;
                        }
                    } catch (DeprecatedChatException e) {
                        if(DebugFlags.enabled) {
                            FileLogger.infoWithThrowable("Join group failed", e);
                        }
                    }

                    // Copied into finals so the delayed main-thread task can read them.
                    final String groupId = joinOk;
                    final boolean isFull = isGroupFull;
                    int elapsed = (int) (System.currentTimeMillis() - startTime);
                    // keep the progress dialog up for at least 3.5 seconds
                    int delay = elapsed <= 3500 ? (3500 - elapsed) : 0;
                    // Example: a join that took 1200 ms waits 2300 ms more before this runs, and
                    // one that took 4000 ms runs with no delay.
                    ThreadDispatcher.postToMainDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            DialogUtils.dismissDialog(progressDialog);
                            if (TextUtils.isEmpty(groupId)) {
                                if (isFull) {
                                    SnackbarUtils.showSnackbar(getWindow().getDecorView(),
                                            R.string.a2o, -1);
                                } else {
                                    SnackbarUtils.showSnackbar(getWindow().getDecorView(),
                                            R.string.b55, -1);
                                }
                            } else {
                                // Success opens the id returned by joinGroup, not
                                // inviteInfo.groupId; an invite that is neither a group nor a
                                // group call only dismisses the dialog and stays open.
                                if (inviteInfo.isGroup()) {
                                    openConversation(groupId);
                                } else if (inviteInfo.isGroupCall()) {
                                    openGroupChat(groupId);
                                }
                            }
                        }
                    }, delay);
                }
            }).start();
        }
	}

	/**
	 * Opens the conversation for groupId and closes this screen; an empty id does nothing.
	 */
	private void openConversation(String groupId) {
		if(TextUtils.isEmpty(groupId)) {
			return;
		}
		ConversationActivity.openConversation(this, groupId);
		finish();
	}

	/**
	 * Starts a call for groupId on an IO thread once CallReadiness passes, and closes this screen
	 * 500 ms later whether or not the call started; an empty id does nothing.
	 */
	private void openGroupChat(final String groupId) {
		if(TextUtils.isEmpty(groupId)) {
			return;
		}
		ThreadDispatcher.executeIo(new Runnable() {
			@Override
			public void run() {
				if(!CallReadiness.checkCallReady(DalvenoInviteGuideActivity.this)) {
					return;
				}

				CallHelper.startCall(DalvenoInviteGuideActivity.this, groupId);
			}
		});
		ThreadDispatcher.postToMainDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}

		}, 500);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 203 is the verification screen opened by the join flow; RESULT_OK there closes
		// this screen, and other results leave it open.
		switch (requestCode) {
			case 203: {
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			}
		}
	}

    @Override
    protected String getPageName() {
        return "inviteGuide";
    }

//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
//                     B i t m a p   C a l l b a c k
//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
	public interface BitmapCallback {
		/**
		 * Called on the main thread, and only when a bitmap was fetched and decoded; url is the
		 * portrait URL that was passed to loadAvatar.
		 */
		public abstract void onBitmapLoaded(String url, Bitmap bitmap);
	}

}
