/*
 * A base for discovery-tab cards. It inflates a layout into itself, loads icons through a shared
 * image cache on a WorkerPool, debounces clicks, and logs show and click analytics. Subclasses
 * fill the card in bindData and draw badges in bindIcon. Each shown bindIcon ends with
 * refreshHost, which calls onReset on the host adapter. On a click, handleAction clears the badge
 * of an entry when its badgeState matches. It writes a preference flag on a worker thread, sets
 * badgeState to 0 and redraws the badge at once. showDuobaoDialog puts a one-time acceptance
 * dialog in front of the item's action.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class DiscoveryItemView extends FrameLayout {
	/**
	 * Static, so it is shared by every card. It stays null until the first background load in
	 * loadImage fetches it, and until then the memory-cache lookup is skipped.
	 */
	private static ContactStoreProvider imageCache = null;

	private long lastClickTime = 0L;
	
	/**
	 * The acceptance dialog currently shown; showDuobaoDialog dismisses it before creating
	 * another.
	 */
	private AppDialog dialog;
	
	protected WorkerPool executor = null;
	
    protected final Activity activity;
    protected final BaseCardAdapter container;
    protected final LayoutInflater inflater;
    public final View root;

	public DiscoveryItemView(Activity activity, BaseCardAdapter container, WorkerPool executor, LayoutInflater inflater, int layoutId) {
		super(activity);
		
		this.activity = activity;
		this.container = container;
		this.inflater = inflater;
		this.executor = executor;
		
        // Keeps existing layout params when present; otherwise the card fills the parent's width
        // and wraps its content's height.
        ViewGroup.LayoutParams oldParams = getLayoutParams();
        setLayoutParams((oldParams == null) ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : oldParams);
        
        // With attachToRoot true, inflate adds the layout as a child of this view and returns this
        // view, so root is the card itself. That is why subclasses can use root.findViewById and
        // findViewById interchangeably.
        this.root = inflater.inflate(layoutId, this, true);
	}

    public void onAttached() {
        // EMPTY
    }

	public abstract void bindData(DiscoveryItem data, int pos);

    /**
     * change visibility only if it differs
     */
    protected void setVisibleIfChanged(View iconView, int visibility) {
        if (iconView == null || iconView.getVisibility() == visibility) {
            return;
        }

        iconView.setVisibility(visibility);
    }

	/**
	 * ask the host to reset
	 */
	protected final void refreshHost() {
		BaseCardAdapter h = this.container;
		if (h != null) {
			h.onReset();
		}
	}

	public abstract void bindIcon(DiscoveryItem data, ImageView avatar);

	public void onRefresh() {
		// empty default nothing to refresh
	}

	public void onPageSelected(int index) {
		// empty default nothing to change
	}

	public void onHidden() {
		// no action
	}
	
	/**
	 * Returns true when less than 1500 ms has passed since the last accepted click. Only accepted
	 * clicks update lastClickTime. For example, taps at 0, 1000 and 2000 ms are accepted, rejected
	 * and accepted, because 2000 - 0 >= 1500.
	 */
	public final boolean isRapidClick() {
		long currentClickTime = SystemClock.elapsedRealtime();
		if ((currentClickTime - lastClickTime) < 1500) {
			return true;
		} else {
			lastClickTime = SystemClock.elapsedRealtime();
			return false;
		}
	}
	
	/**
	 * Logs a show event at most once per DiscoveryItem, since the flag is stored on the item.
	 * Rebinding the same item therefore does not log again. Null data and empty code names are
	 * skipped.
	 */
	protected void reportShown(DiscoveryItem data, String codeName) {
        if (data == null || data.shownReported) {
            return;
        }

        if (TextUtils.isEmpty(codeName)) {
            return;
        }
        
		Analytics.logEventWithParam(AppContext.get(), "Discovery_tab", "discovery_show", codeName);
		data.shownReported = true;
	}
	
	/**
	 * Unlike reportShown, this logs on every click, with no once-only flag.
	 */
	private final void reportClick(DiscoveryItem data, String codeName) {
        if (data == null) {
            return;
        }

        if (TextUtils.isEmpty(codeName)) {
            return;
        }
        
		Analytics.logEventWithParam(AppContext.get(), "Discovery_tab", "discovery_click", codeName);
	}
	
	/**
	 * Logs the click, then checks action.url first and codeName after, in one else-if chain, so at
	 * most one branch runs. data.action must be non-null, because its url is read first. Badges
	 * are cleared locally before the preference write finishes, so the icon hides without waiting
	 * for the worker.
	 */
	public final void handleAction(DiscoveryItem data, String codeName, ImageView avatar){
		reportClick(data, codeName);

		if("evbenex://ui/chatroom".equals(data.action.url))
		{
	        Analytics.logEventWithParam(AppContext.get(), "chatroom_new", "CRClickOpenEntrance", "from_discovery_enter_chat_room");
		}
		else if("evbenex://ui/openDuobao".equals(data.action.url))
		{
			// For this url, state 1 saves a preference flag and clears the badge; state 3 clears
			// it without saving anything. Any other state leaves the badge unchanged.
			if (data.badgeState == 1) {
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						UserPreferences userSettings = ServiceLocator.getUserSettings();
						if (userSettings != null) {
							userSettings.markDreameEverEnter();
						}
					}
				});
                data.badgeState = 0;
				bindIcon(data, avatar);
			} else if (data.badgeState == 3) {
                data.badgeState = 0;
                bindIcon(data, avatar);
			}
		}
		else if("fi_tbh".equals(data.codeName))
		{
			if (data.badgeState == 1) {
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						UserPreferences userSettings = ServiceLocator.getUserSettings();
						if (userSettings != null) {
							userSettings.markTbhEverEnter();
						}
					}
				});
	            data.badgeState = 0;
	            bindIcon(data, avatar);
			}
		}
		else if("fi_walletsignup".equals(data.codeName))
		{
			if (data.badgeState == 1) {
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						UserPreferences userSettings = ServiceLocator.getUserSettings();
						if (userSettings != null) {
							userSettings.markWalletSignUpEverEnter();
						}
					}
				});
	            data.badgeState = 0;
	            bindIcon(data, avatar);
			}
		}
		else if("fi_groupdiscovery".equals(data.codeName))
		{
			if (data.badgeState == 1) {
				ThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						UserPreferences userSettings = ServiceLocator.getUserSettings();
						if (userSettings != null) {
							userSettings.markGroupDiscoveryIconConfig();
						}
					}
				});
	            data.badgeState = 0;
	            bindIcon(data, avatar);
			}
		}
        else if("fi_dreame".equals(data.codeName))
        {
            if (data.badgeState == 1) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        UserPreferences userSettings = ServiceLocator.getUserSettings();
                        if (userSettings != null) {
                        	userSettings.markDreameEverEnter();
                        }
                    }
                });
                data.badgeState = 0;
                bindIcon(data, avatar);
            }
        }
        else if ("fi_otc".equalsIgnoreCase(data.codeName))
        {
        	// Compared ignoring case. This entry only sends a tracking event and never changes its
        	// badge.
        	OtcAnalytics.trackEvent("btn_otc", "btn_otc");
        }
	}

    /**
     * The url is stored under the b49 tag and resId is shown first as a placeholder. An empty url
     * stops there, and a memory-cache hit is applied at once. Otherwise the executor loads the
     * bitmap.
     */
    protected void loadImage(final ImageView view, final String url, final int resId) {
        if (view == null) {
            return;
        }

        // first set tag & default icon
        view.setTag(R.id.b49, url);
        view.setImageResource(resId);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // second, try from cache
        Bitmap bmp = imageCache == null ? null : imageCache.getMemoryBitmap(url);
        if (bmp != null) {
            view.setImageBitmap(bmp);
            return;
        }

        // finally, load it on the executor
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the load when the view has been rebound to another url while this task was
                // waiting.
                if (!TextUtils.equals((String) view.getTag(R.id.b49), url)) {
                    return;
                }

                if (imageCache == null) {
                    imageCache = ServiceLocator.getContactCacheHolder();
                }
                final Bitmap loaded = imageCache.getBitmap(url);
                if (loaded != null) {
                    // set it only if the view still shows this url
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // The tag is checked again on the main thread, because the view may
                            // have been rebound while getBitmap ran.
                            if (!TextUtils.equals((String) view.getTag(R.id.b49), url)) {
                                return;
                            }
                            view.setImageBitmap(loaded);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the acceptance flag on a worker thread, then continues on the main thread, where it
     * returns if the activity is no longer alive. If the service is already accepted, the action
     * runs at once. Otherwise the dialog's confirm button saves the acceptance and then runs the
     * action; cancel only closes the dialog. Both paths end in handleAction with the code name
     * fi_duobao.
     */
    public void showDuobaoDialog(final Activity activity, final DiscoveryItem item, final ImageView icon) {
	    ThreadHelper.execute(new Runnable() {
		    @Override
		    public void run() {
			    final UserPreferences userPreferences = ServiceLocator.getUserSettings();
			    final boolean isDuiabaoAcceptService = userPreferences != null && userPreferences.isDuobaoAcceptService();
			    ThreadHelper.postToMain(new Runnable() {
				    @Override
				    public void run() {
					    if (!ActivityState.isActivityAlive(activity)) {
						    return;
					    }
					    if (isDuiabaoAcceptService) {
						    item.action.perform(activity);
						    //statistics
						    handleAction(item, "fi_duobao", icon);
					    } else {
						    DialogUtil.dismissDialog(dialog);
						    dialog = new AppDialog(activity);
						    dialog.setCancelable(true);
						    dialog.setCanceledOnTouchOutside(false);
						    dialog.setMessage(R.string.a0x);
						    dialog.setCancelButton(R.string.bb, null);
						    dialog.setConfirmButton(R.string.bp, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
								    if (userPreferences != null) {
									    userPreferences.acceptDuobaoService();
								    }
								    item.action.perform(activity);
								    //statistics
								    handleAction(item, "fi_duobao", icon);
							    }
						    });
						    dialog.show();
						    // The host is told about the dialog after it is shown.
						    container.onDialogShown(dialog);
                        }
				    }
			    });
		    }
	    });
    }
}
