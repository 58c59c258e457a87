/*
 * Shows a chat message's picture in a ScaleImageView, chosen by the message uuid in the intent
 * extra. The message is read from the store, with a background load as fallback. The image is then
 * filled from the bitmap cache first and from storage second, trying type 2 before type 3. A new
 * intent with a different uuid repeats the load on the same screen, and a tap on the image closes
 * it with a page animation.
 */
package com.dalveno.ui;

import ai.evroza.videochat.R;
import ai.evroza.videochat.BaseCallActivity;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.MessageStore;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalveno.camera.ScaleImageView;
import com.dalveno.library.entry.MessageEntry;

public class DalvenoMsgPictureActivity extends BaseCallActivity implements View.OnClickListener {

	/**
	 * Uuid of the message being shown; onNewIntent compares new uuids against it to skip reloading
	 * the same message.
	 */
	private String msgUuid = null;
	private MessageEntry message = null;
	private String defaultText = "";
	private ScaleImageView imageView;

	public DalvenoMsgPictureActivity() {
		super("msg_pic");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String msgId = getIntent().getStringExtra("extra_string_msg_uuid");

		// close current activity if msg id is empty
		if(TextUtils.isEmpty(msgId)) {
			FileLogger.info("Message id is empty!!!");
			finish();
			return;
		}
		msgUuid = msgId;

		setContentView(R.layout.aa);

		imageView = (ScaleImageView)findViewById(R.id.a_y);
		imageView.setListener(this);

		makeWindowTransparent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String msgId = intent.getStringExtra("extra_string_msg_uuid");

		// close current activity if msg id is empty
		if(TextUtils.isEmpty(msgId)) {
			FileLogger.info("Message id is empty!!!");
			finish();
			return;
		}

		// same message, nothing to reload
		if(msgId.equals(msgUuid)) {
			return;
		}

		msgUuid = msgId;
		makeWindowTransparent();
	}

	/**
	 * Tries the stored message first. If that gives null, loadMessage runs on a background thread;
	 * a message that is found is applied on the main thread, and no result closes the screen.
	 */
	private void makeWindowTransparent() {
		MessageStore ms = UserDataManager.getMessageStore();
		if(ms != null) {
			message = ms.loadStoredMessage(msgUuid);
		}

		if(message == null) {
			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {
					MessageStore ms = UserDataManager.getMessageStore();
					final MessageEntry loaded = (ms == null) ? null : ms.loadMessage(msgUuid);
					if (loaded != null) {
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								message = loaded;
								applyDefaultStatusBar();
							}
						});

					} else {
						finish();
					}
				}
			});
			return;
		}

		applyDefaultStatusBar();
	}

	/**
	 * A cached type 2 bitmap is shown at once and ends the work. Otherwise any cached type 3
	 * bitmap is shown first, and a background load tries type 2 and then type 3 from storage,
	 * replacing whatever is on screen.
	 */
	private void applyDefaultStatusBar() {
		Bitmap bigBitmap = UserDataManager.getMessageStore().getBitmapFromCache(2, message);
		if(bigBitmap != null) {
			imageView.setImageBitmap(bigBitmap);
		} else {
			Bitmap smallBitmap = UserDataManager.getMessageStore().getBitmapFromCache(3, message);
			if(smallBitmap != null) {
				imageView.setImageBitmap(smallBitmap);
			}

			ThreadDispatcher.execute(new Runnable() {
				@Override
				public void run() {

					// first: load big image from local storage
					final Bitmap fullImage = UserDataManager.getMessageStore().getBitmap(2, message);
					if(fullImage != null) {
						ThreadDispatcher.postToMain(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(fullImage);
							}
						});
					} else {
						FileLogger.info("no big image found, load small at first, then fetch big one from network");
						final Bitmap bitmap = UserDataManager.getMessageStore().getBitmap(3, message);
						// show the small picture if one can be loaded
						if(bitmap != null) {
							ThreadDispatcher.postToMain(new Runnable() {
								@Override
								public void run() {
									imageView.setImageBitmap(bitmap);

								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * The page animation runs after every finish, including the early ones for an empty id.
	 */
	@Override
	public void finish() {
		super.finish();
		PageAnimation.pageFinish(this);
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
		return "msgPicture";
	}
}
