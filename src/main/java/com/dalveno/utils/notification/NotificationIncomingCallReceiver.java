/*
 * Reacts to the incoming-call dismiss action by cancelling the call notification and declining the
 * call on a ThreadHelper thread; empty and other actions are ignored.
 */
package com.dalveno.utils.notification;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.NotificationManagers;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadHelper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalveno.ui.DalvenoCallActivity;

public class NotificationIncomingCallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			
		} else if (action.equals("ai.evroza.videochat.ACTION_INCOMING_CALL_DISMISS")) {
			dismissCallNotification(AppContext.get());	
		}
	}

	/**
	 * Receives the application context from AppContext.get, not the receiver's context. The call
	 * activity is captured before scheduling, and nothing happens if it is absent or finishing.
	 */
	private void dismissCallNotification(final Context context_)
	{
		final DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();
		ThreadHelper.execute(new Runnable() {
			public void run()
			{
				if (callActivity == null || callActivity.isFinishing())
				{
					return;
				}
				
                NotificationManager manager = NotificationManagers.getNotificationManager(context_);
				if (manager != null) {
					manager.cancel(R.id.b5k);
				}

				callActivity.declineCall();
			}
		});
	}
}
