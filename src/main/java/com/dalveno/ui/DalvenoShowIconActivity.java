/*
 * Shows one account's face full screen, with the account taken from the intent extra and replaced
 * through onNewIntent when a different one arrives. loadIcon runs on a background thread and picks
 * the bitmap for the signed-in user, a saved contact or a temporary contact. It posts that bitmap
 * to the image view on the main thread, falling back to a default drawable when no face is found.
 * Tapping the image or the other clickable view closes the screen with a fade.
 */
package com.dalveno.ui;

import ai.evroza.videochat.R;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.AccountManager2;
import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.ClipboardHelper;
import ai.evroza.videochat.ContactTypeChecks;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.IdUtils;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.camera.ScaleImageView;
import com.dalveno.library.entry.ContactEntry;

public class DalvenoShowIconActivity extends BaseCallActivity implements View.OnClickListener {

	/**
	 * Non-empty once onCreate gets past its check; loadIcon reads it from a background thread.
	 */
	private String account = null;
	private ScaleImageView imageView;

	public DalvenoShowIconActivity() {
		super("user_show_icon");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.account = getIntent().getStringExtra("extra_string_account");

		// close current activity if account is empty
		if(TextUtils.isEmpty(account)) {
			FileLogger.info("account is empty!!!");
			finish();
			return;
		}

		setContentView(R.layout.aj);

		findViewById(R.id.a_z).setOnClickListener(this);
		imageView = (ScaleImageView)findViewById(R.id.a_y);
		imageView.setListener(this);

		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				loadIcon();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String accountNum = intent.getStringExtra("extra_string_account");

		// close current activity if account is empty
		if(TextUtils.isEmpty(accountNum)) {
			// The account is empty here, although the log text mentions a message id.
			FileLogger.info("Message id is empty!!!");
			finish();
			return;
		}

		// same account, nothing to reload
		if(accountNum.equals(account)) {
			return;
		}

		this.account = accountNum;
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				loadIcon();
			}
		});
	}

	/**
	 * If the self contact is null, nothing is shown at all. For other accounts, isTypeTwo accounts
	 * always get the ahx drawable and other saved contacts get their stored face. Unknown accounts
	 * get a temporary face only when a temporary contact exists. Any null bitmap becomes ajx for
	 * isTypeOne accounts and ama otherwise.
	 */
	void loadIcon() {

		final ContactEntry contact = UserDataManager.getAccountManager().getSelfContact();
		if(contact == null) {
			return;
		}

		// current user, load self bitmap
		if(account.equals(contact.account)) {
			final Bitmap selfBitmap = UserDataManager.getAccountManager().getSelfFace();
			ThreadDispatcher.postToMain(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}

					if (selfBitmap == null) {
						imageView.setFitScreenImageBitmap(BitmapFactory.
								decodeResource(AppContext.getContext().getResources(), (ContactTypeChecks.isTypeOne(account)) ? R.drawable.ajx : R.drawable.ama));
					} else {
						imageView.setFitScreenImageBitmap(selfBitmap);
					}
				}
			});
		} else {
			if(UserDataManager.getContactManager().hasContactEntry(account)) {
				final Bitmap bitmap = AccountManager2.isTypeTwo(account) ? BitmapFactory.decodeResource(AppContext.getContext().getResources(),
						R.drawable.ahx) : UserDataManager.getContactManager().getFace(account);
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}

						if (bitmap == null) {
							imageView.setFitScreenImageBitmap(BitmapFactory.
									decodeResource(AppContext.getContext().getResources(), (ContactTypeChecks.isTypeOne(account)) ? R.drawable.ajx : R.drawable.ama));
						} else {
							imageView.setFitScreenImageBitmap(bitmap);
						}
					}
				});
			} else {
				ContactEntry ce = UserDataManager.getContactManager().getTemporaryContact(account);
				final Bitmap bitmap = ce == null ? null : UserDataManager.
						getContactManager().getTemporaryFace(account);
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}

						if (bitmap == null) {
							imageView.setFitScreenImageBitmap(BitmapFactory.
									decodeResource(AppContext.getContext().getResources(), (ContactTypeChecks.isTypeOne(account)) ? R.drawable.ajx : R.drawable.ama));
						} else {
							imageView.setFitScreenImageBitmap(bitmap);
						}
					}
				});
			}

			// Only when DalvenoApplication.debugEnabled is set: a summary of the contact, or a
			// not-a-contact note, is copied to the clipboard on the main thread.
			if(DalvenoApplication.debugEnabled) {
				ContactEntry e = UserDataManager.getContactManager().getContact(account);
				final String msg = (e != null) ? (e.getMaskedDisplayName() + " | " + e.nickname + " | " + e.account
						+ " | " + IdUtils.hidToInternationalNumber(e.account)) :
						"not a contact: " + account;
				ThreadDispatcher.postToMain(new Runnable() {
					@Override
					public void run() {
						ClipboardHelper.setClipboardText(AppContext.getContext(), msg);
					}
				});
			}
		}
	}

	/**
	 * Every close, including the early one for an empty account, uses the fade page animation.
	 */
	@Override
	public void finish() {
		super.finish();
		PageAnimation.pageFinishFade(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean shouldShowCallTip() {
		return false;
	}

	@Override
	protected String getPageName() {
		return "showIcon";
	}
}
