/*
 * Service-side binder object that turns calls from the UI process into call-state-machine events
 * and numbered actions, reports session state back through a SessionMonitor, and sends packets
 * through PushManager or the call engine. Push packets arrive through category filters registered
 * with MessageDispatcher and are offered to the MessageHandler the UI process registered for that
 * category. HyperText packets are also kept in an ordered in-memory cache, written to the backup
 * store on a DB writer thread, and re-offered from a UI dispatcher thread until a handler accepts
 * them; verify later deletes the stored copy. UDP datagrams come in through process and go to
 * VoipCallbacks keyed by appId and type, with a per-type count that decides when this object is
 * registered with the dispatcher. The static state and both handler threads are shared by the
 * single instance, whose constructor sets them up.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;
import com.dalveno.library.configurations.DeviceConfig;
import com.dalveno.library.configurations.VideoConfig;
import com.dalveno.svc.DalvenoUiJobIntentService;
import com.dalveno.svc.DalvenoUiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *  Service side VoIP binder: forwards call control to the call state machine and hands
 *  push and UDP packets to the callbacks registered by the UI process.
 */
public class VoipServiceStub extends VoipStub implements MessageDispatcher.UdpHandler, CallStateMachine.CallStateListener {
	
	/**
	 *  DB writer thread
	 */
	private static HandlerThread dbWriterThread = null;
    		
	/**
	 * Handler on the DB writer thread. The HyperText save tasks and flushTask are posted here, so
	 * store writes and every use of pendingHyperTexts run one at a time on that thread.
	 */
	private static Handler dbHandler = null;

	/**
	 * Runs on the UIdispatcher thread. Each message 0 offers one cached HyperText packet, and
	 * drainPending posts the next message itself, so the cache is worked through one packet per
	 * message.
	 */
	class UiHandler extends Handler {
		private UiHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is acted on; any other what value is ignored.
			switch (msg.what) {
				case 0:
					drainPending();
					break;
			}
		}
	}
	
	private static HandlerThread uiThread;
	
	private static UiHandler uiHandler = null;
	
	/**
	 * Maps a HyperText uuid to the store row index returned by saveItem or read back in
	 * loadPendingPackets. verify uses it to find the row to delete. It is guarded by dbLock and
	 * cleared on a login change.
	 */
	private static HashMap<String, Long> pushIndexMap = new HashMap<String, Long>();
	
	/**
	 * Guards backup-store access together with pushIndexMap, so the duplicate check, the mark and
	 * the save for one packet are not interleaved with a load, a migration or a removal.
	 */
	private static final Object dbLock = new Object();
	
	/**
	 * Runs the store removals requested through verify, so the binder call returns without waiting
	 * for the database.
	 */
	private static TaskExecutor pushExecutor = new TaskExecutor(new CellAdapter<Runnable>(256), 1, 1, 1, 5);

	/**
	 * HyperText packets keyed by uuid that no UI handler has accepted yet. Insertion order decides
	 * delivery order, because drainPending always takes the first entry. Guarded by cacheLock.
	 */
	private static LinkedHashMap<String, PushPacket> pendingPackets = new LinkedHashMap<String, PushPacket>();
	
	/**
	 * Uuids of packets a UI handler has accepted. hyperTextFilter treats them as duplicates until
	 * verify removes them. It is a list, so each contains check scans the whole list.
	 */
	private static List<String> handledTags = new ArrayList<String>();
	
	/**
	 * Guards pendingPackets and handledTags together, so a uuid is never seen as both pending and
	 * handled half-way through a move.
	 */
	private static final Object cacheLock = new Object();
	
	/**
	 * Built eagerly when the class is initialised, so the HyperText filter and both handler
	 * threads exist as soon as getInstance is first reachable.
	 */
	private static final VoipServiceStub INSTANCE = new VoipServiceStub();

	final SessionManager sessionManager;
	
	final CallStateMachine callEngine;
	
	EncoderControl mediaEngine = null;
	
	/**
	 * current video session
	 */
	private VideoCallSession videoSession = null;
	
	/**
	 * the callback of current session 
	 */
	SessionMonitor sessionCallback = null;

	/**
	 * Callback for each bound UDP stream, keyed by packCallKey(appId, type).
	 */
	final SparseLongMap<VoipCallback> udpCallbacks = new SparseLongMap<VoipCallback>();
	
	/**
	 * Number of callbacks bound for each UDP type. Indexes are limited to 128..254 by the range
	 * checks. The dispatcher registration is added when a count leaves 0 and removed when it falls
	 * from 1.
	 */
	final int[] udpTypeRefCount = new int[256];

	/**
	 * One handler per category, kept in registration order. Registering again for a category
	 * replaces the previous handler.
	 */
	final LinkedHashMap<String, MessageHandler> categoryCallbacks = new LinkedHashMap<String, MessageHandler>();
	
	/**
	 * Callbacks waiting for a send result, keyed by the uuid that sendRequest also passes as the
	 * send cookie. An entry leaves the map when its result arrives or when the send fails at once.
	 */
	final HashMap<String, RequestCallback> sendResultCallbacks = new HashMap<String, RequestCallback>();
	
	private SendResultListener sendResultListener = new SendResultListener() {
		@Override
		public void onResult(Object cookie, int status) {
			// Only String cookies can match an entry, because sendRequest only ever passes the
			// uuid.
			if (cookie == null) {
				return;
			}
			if (!(cookie instanceof String)) {
				return;
			}
			RequestCallback callback = null;
			// Getting and removing the entry under one lock means a uuid's callback is taken by
			// one result only.
			synchronized (sendResultCallbacks) {
				callback = sendResultCallbacks.get(cookie);
				if (callback != null) {
					sendResultCallbacks.remove(cookie);
				}
			}
			if (callback != null) {
				// notify UI process
				boolean done = false;
				try {
					callback.onResult((String) cookie, status);
					done = true;
				} catch (Throwable e) {
					Logger.infoWithThrowable("failed to notify message send result", e);
				}
				// notify UI process on failure
				if (!done) {
					Context context = AppContext.getAppContext();
					Intent intent = new Intent(context, DalvenoUiService.class);
					intent.setAction("dalveno.actions.MESSAGE_SEND_RESULT_UPDATE");
					intent.putExtra("uuid", (String) cookie);
					intent.putExtra("status", status);
					boolean started = ServiceUtils.startServiceSafely(context, intent);
					// From Android O, startServiceSafely can fail for a background start. The same
					// action and extras are then enqueued as JobIntentService work.
					if (!started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Logger.info("[startService] failed, try JobIntentService");
						intent = new Intent(context, DalvenoUiJobIntentService.class);
						intent.setAction("dalveno.actions.MESSAGE_SEND_RESULT_UPDATE");
						intent.putExtra("uuid", (String) cookie);
						intent.putExtra("status", status);
						DalvenoUiJobIntentService.enqueueWork(context, intent);
					}
				}
			}
		}
	};
	
	final HashMap<String, Integer> pendingPushCounts = new HashMap<String, Integer>();

	/**
	 * HyperText packets already saved to the store whose ack entries have not yet been removed
	 * from PushPacketAckManager. The list is not synchronized and is only touched from tasks on
	 * the DB writer thread.
	 */
	final List<PayloadHyperText> pendingHyperTexts = new ArrayList<PayloadHyperText>();
	
	/**
	 * Time of the last flush, used to limit immediate flushes to one per second.
	 */
	private long lastFlushTime = System.currentTimeMillis();

	/**
	 * flush hyper text packets
	 */
	private Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the DB writer thread as the delayed flush. It closes the store before the
			// acks are removed, the same order as the immediate flush in hyperTextFilter.
			BackupStore backupStore = DataLoader.getBackupStore();
			if (backupStore != null)
				backupStore.close();
			lastFlushTime = System.currentTimeMillis();
			flushHyperTexts();
		}
    };
    
	/**
	 * caches incoming HyperText packets, stores them in the DB and hands them to the UI dispatcher
	 */
    private MessageDispatcher.PayloadHandler hyperTextFilter = new MessageDispatcher.PayloadHandler() {
		@Override
		public boolean handle(final PushPacket pushPp) {
			if (DebugFlags.debug)
				Logger.info("[LSCMessage] SvcVoIP onPacketArrival : " + this + "  ,pp testID : "+ pushPp.note+" ,time : "+ (System.currentTimeMillis() - pushPp.sentAt) + " , pp : "+ (pushPp == null ? "pp is null" : pushPp.toText()));
			// Returns false for other types. This filter is registered for HyperText in the
			// constructor, so these packets are cached and saved even before any UI handler is
			// registered.
			if (!"HyperText".equals(pushPp.type))
				return false;
			// The cast depends on the HyperText type check above.
			final PayloadHyperText pp = (PayloadHyperText) pushPp;	
			if (pp.pl)
				Logger.info("a reloaded hyper text: " + pp.toText() + ", extras: " + (pp.loginBlock == null ? "(null)" : pp.loginBlock.length));
			if (pendingPackets != null) {
				synchronized (cacheLock) {
					// A uuid that is still pending or already handled is a duplicate. Its ack
					// entry is removed 200 ms later on the internal thread, and false is returned,
					// so the packet is neither saved again nor queued again.
					if (pendingPackets.containsKey(pp.uuid)
							|| handledTags.contains(pp.uuid)) {
						if (DebugFlags.debug)
							Logger.info("[LSCMessage] duplicated message in cahce: " + pp.getRawText());
						// remove pending push packet
						ThreadHelper.postToInternalDelayed(new Runnable() {
							@Override
							public void run() {
								PushPacketAckManager.removePushPacket(pp.shortValue, pp.uuid);
							}
						}, 200);
						return false;
					}
					pendingPackets.put(pp.uuid, pushPp);
				}
			}
			
			// save into database, exactly DB writer thread
    	    dbHandler.post(new Runnable() {
				@Override
				public void run() {
                    // firstly save into DB
					BackupStore backupStore = DataLoader.getBackupStore();
					long reuslt = -1;
					synchronized (dbLock) {
						if (backupStore != null) {
		                    if (backupStore.hasRecord(pp.type, pp.tag, pp.uuid)) {
		                        if (DebugFlags.debug)
		                            Logger.info("[LSCMessage] duplicated message in DB: " + pp.getRawText());
		                        // duplicated in db
		    					PushPacketAckManager.removePushPacket(pp.shortValue, pp.uuid);
		                        return;
		                    }
		                    // Marks the record before saving the item, and keeps the returned
		                    // index in pushIndexMap so verify can delete this row later.
		                    backupStore.markRecord(pp.type, pp.tag, pp.uuid);
							reuslt = backupStore.saveItem(pp.type, pp.tag, pp.getRawText(), pp.loginBlock);
							pushIndexMap.put(pp.uuid, reuslt);
		                }
					}
			        // queue cached hyper text
		            queueHyperText(pp);
		            // flush at most once per second
		            if (Math.abs(System.currentTimeMillis() - lastFlushTime) >= 1000) {
		            	dbHandler.removeCallbacks(flushTask);
		                if (backupStore != null)
		                    backupStore.close();
		                lastFlushTime = System.currentTimeMillis();
		                flushHyperTexts();
		            } else
		                dbHandler.postDelayed(flushTask, 1000);
				}
            });
            
            // drain pending packets on the UI dispatcher
            uiHandler.sendEmptyMessage(0);
			
			// handled by service
			return true;
		}
	};

	private int pendingFlags = 0;
    
    /**
     * AppTransfer pushes
     */
    private MessageDispatcher.PayloadHandler appTransferFilter = new MessageDispatcher.PayloadHandler() {
        @Override
        public boolean handle(PushPacket pp) {
            if (!"AppTransfer".equals(pp.type))
                return false;
    		// When no live handler accepts the packet, the UI service is started so it can
    		// register one. Unlike HyperText, the packet itself is not kept for a later retry.
    		boolean handled = dispatchPush(pp);
    		// nobody took the packet, start the UI service
    		if (!handled) {
    			scheduleServiceStart(pp);
    		}
    		return handled;
        }
    };

    /**
     * to handle notifications
     */
    private MessageDispatcher.PayloadHandler notificationFilter = new MessageDispatcher.PayloadHandler() {
        @Override
        public boolean handle(PushPacket pp) {
            if (!"Notification".equals(pp.type))
                return false;
            // Same accept-or-start-service flow as the AppTransfer filter, for Notification
            // packets.
            boolean handled = dispatchPush(pp);
            if (!handled) {
            	scheduleServiceStart(pp);
            }
            return handled;
        }
    };

    /**
     * to start service in background
     */
    final Runnable startServiceTask = new Runnable() {
        @Override
        public void run() {
			// Posted by scheduleServiceStart. It starts DalvenoUiService with no action, limited
			// to this package, and from Android O falls back to JobIntentService work when the
			// plain start fails.
			Context context = AppContext.getAppContext();
            Intent intent = new Intent(context, DalvenoUiService.class);
            intent.setPackage(AppInfo.getPackageName2());
            boolean started = ServiceUtils.startServiceSafely(context, intent);
			if (!started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Logger.info("[startService] failed, try JobIntentService");
				intent = new Intent(context, DalvenoUiJobIntentService.class);
				intent.setPackage(AppInfo.getPackageName2());
				DalvenoUiJobIntentService.enqueueWork(context, intent);
			}
        }
    };

    /**
     * group actions
     */
    private MessageDispatcher.PayloadHandler groupsActionFilter = new MessageDispatcher.PayloadHandler() {
		@Override
		public boolean handle(PushPacket pushPp) {
    		if (!"GroupsAction".equals(pushPp.type))
    			return false;
    		// Same flow as the other category filters, for GroupsAction packets.
    		boolean handled = dispatchPush(pushPp);
    		if (!handled) {
    			scheduleServiceStart(pushPp);
    		}
    		return handled;
		}
    };
    
    /**
     * event pushes
     */
    private MessageDispatcher.PayloadHandler eventFilter = new MessageDispatcher.PayloadHandler() {
		@Override
		public boolean handle(PushPacket pushPp) {
    		if (!"Event".equals(pushPp.type))
    			return false;
    		// Same flow, for Event packets.
    		boolean handled = dispatchPush(pushPp);
    		if (!handled) {
    			scheduleServiceStart(pushPp);
    		}
    		return handled;
		}
    };
    
    /**
     * side client binding pushes
     */
    private MessageDispatcher.PayloadHandler sideClientBindFilter = new MessageDispatcher.PayloadHandler() {
		@Override
		public boolean handle(PushPacket pushPp) {
    		if (!"SideClientBind".equals(pushPp.type))
    			return false;
    		// Same flow, for SideClientBind packets.
    		boolean handled = dispatchPush(pushPp);
    		if (!handled) {
    			scheduleServiceStart(pushPp);
    		}
    		return handled;
		}
    };
    
    /**
     * login listener
     */
    private MessageDispatcher.LoginChangeListener pushLoginListener = new MessageDispatcher.LoginChangeListener() {
		@Override
		public void onLoginChanged(String login) {
			if (DebugFlags.debug)
				Logger.debug("[LSCMessage] onPushLoginChanged:" + login);
			// An empty login leaves the caches unchanged.
			if (TextUtils.isEmpty(login))
				return;
			// Drops the queued drain message and clears the caches and the index map before
			// reloading. Migration runs before loading, so rows stored under a null login are
			// moved under the new login and included in the reload.
			if (uiHandler != null && uiHandler.hasMessages(0))
				uiHandler.removeMessages(0);
			synchronized (cacheLock) {
				pendingPackets.clear();
				handledTags.clear();
			}
			synchronized (dbLock) {
				pushIndexMap.clear();
			}
			
			migrateDbData("HyperText", login, null);
			loadPendingPackets("HyperText", login);
		}
	};
	
	/**
	 * Offers the oldest cached packet without removing it first. If no handler accepts it, the UI
	 * service is started and the same packet is tried again after 1000 ms. If it is accepted, it
	 * moves from pendingPackets to handledTags and message 0 is sent at once. Example with A, B
	 * and C cached: A, B and C are delivered in turn, and the fourth message finds the cache empty
	 * and ends the chain.
	 */
	private void drainPending() {
		PushPacket pristinePacket = null;
		synchronized (cacheLock) {
			String uuid;
			// firstEntry returns null for an empty map, and no packet is chosen then. The key is
			// read from a second call made under the same lock.
			if (firstEntry(pendingPackets) == null)
				pristinePacket = null;
			else if (!TextUtils.isEmpty(uuid = firstEntry(pendingPackets).getKey()))
				pristinePacket = pendingPackets.get(uuid);
		}
		if (pristinePacket != null) {
			if (!dispatchPush(pristinePacket)) {
				scheduleServiceStart(pristinePacket);
				if (uiHandler.hasMessages(0))
	                uiHandler.removeMessages(0);
				uiHandler.sendEmptyMessageDelayed(0, 1000);
			} else if (pendingPackets != null) {
				synchronized (cacheLock) {
					// The cast is valid because only HyperText packets are ever put into
					// pendingPackets.
					pendingPackets.remove(((PayloadHyperText) pristinePacket).uuid);
					handledTags.add(((PayloadHyperText) pristinePacket).uuid);
					// Removing queued messages before sending keeps at most one drain message
					// pending.
					if (pendingPackets.size() > 0) {
						if (uiHandler.hasMessages(0)) 
                            uiHandler.removeMessages(0);
					}
					uiHandler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	/**
	 * iterator().next() throws NoSuchElementException on an empty map, and a null map throws too.
	 * Both cases become a null result.
	 */
	private <K, V> Map.Entry<K, V> firstEntry(LinkedHashMap<K, V> map) {
    	try {
            return map.entrySet().iterator().next();
        } catch (Exception e) {
        	return null;
        }
    }
	
	/**
     * flush pending hyper texts, should be executed in db writer thread
     */
    private void flushHyperTexts() {
    	// Must run on the DB writer thread, because pendingHyperTexts is not synchronized and is
    	// filled by tasks on that thread.
    	for (PayloadHyperText pp: pendingHyperTexts) {
    		PushPacketAckManager.removePushPacket(pp.shortValue, pp.uuid);
    	}
    	pendingHyperTexts.clear();
    }
    
    private void queueHyperText(PayloadHyperText pp) {
        pendingHyperTexts.add(pp);
    }
    
    /**
     * Removing before posting means a burst of unhandled packets, each less than 300 ms after the
     * one before, leads to one service start 300 ms after the last of them.
     */
    private void scheduleServiceStart(PushPacket pp) {
        Handler handler = ThreadHelper.getInternalHandler();
        handler.removeCallbacks(startServiceTask);
        handler.postDelayed(startServiceTask, 300);
    }
    
    /**
     * Returns true only when the category's handler returns 1 from onPush. A missing handler, any
     * other return value or a thrown exception gives false.
     */
    private boolean dispatchPush(PushPacket pp) {
        MessageHandler callback = null;
        // find the intended listener of current packet type
        synchronized (categoryCallbacks) {
            callback = categoryCallbacks.get(pp.type);
            if (callback != null
                    && !callback.asBinder().pingBinder()) {
                Logger.info("callback: " + callback + " died, dropped: " + pp.getRawText());
                categoryCallbacks.remove(pp.type);
                return false;
            }
        }

        // The remote onPush call is made outside the categoryCallbacks lock, so a slow UI process
        // does not block registering or removing handlers.
        try {
            // dispatch the packet
            if (callback != null
                    && 1 == callback.onPush(pp.getRawText(), pp.loginBlock)) {
                if (DebugFlags.debug)
                    Logger.info("[LSCMessage] SvcVoIP dispatchPushMessage success. pp : "
                            + (pp == null ? "pp is null" : pp.toText()));
                return true;
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("error dispatch push message: " + pp.getRawText(), e);
        }
        if (DebugFlags.debug)
            Logger.info("[LSCMessage] callback not found, drop PayloadPacket : " + pp.toText());
        return false;
    }
    
	public static VoipServiceStub getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Links to the current call session and the state listener, registers the HyperText filter and
	 * login listener, then creates the UIdispatcher and DBWriter threads. Any earlier threads in
	 * the static fields are quit and their queued work is dropped first.
	 */
	private VoipServiceStub() {
		sessionManager = SessionManager.getInstance();
		callEngine = sessionManager.getSession();
		callEngine.setListener(this);
        
        // register push callbacks
		MessageDispatcher dispatcher = MessageDispatcher.getInstance();
		dispatcher.registerHandler("HyperText", hyperTextFilter);
        dispatcher.setLoginChangeListener(pushLoginListener);

        if (uiThread != null) {
            uiThread.quit();
            uiThread.interrupt();
        }
		uiThread = new HandlerThread("UIdispatcher");
		uiThread.setPriority(7);
		uiThread.start();
        if (uiHandler != null)
            uiHandler.removeCallbacksAndMessages(null);
		uiHandler = new UiHandler(uiThread.getLooper());

        if (dbWriterThread != null) {
            dbWriterThread.quit();
            dbWriterThread.interrupt();
        }
		dbWriterThread = new HandlerThread("DBWriter");
		dbWriterThread.setPriority(Thread.NORM_PRIORITY);
        dbWriterThread.start();
        if (dbHandler != null)
            dbHandler.removeCallbacksAndMessages(null);
		dbHandler = new Handler(dbWriterThread.getLooper());
	}
	
	/**
	 * Fetches the session id from the remote connection and discards it. A RemoteException from
	 * that call propagates to the binder caller.
	 */
	void ensureSession() throws RemoteException {
    	RemoteConnectionService connection = ServiceLocator.getConnection();
    	if (connection != null)
    		connection.getSessionId();
	}
	
	/**
	 * Returns -1 when the push manager is not running or extraUri cannot be parsed as an intent.
	 * Otherwise event 10001 is posted with the call type and an intent carrying the peer hid. A
	 * return of 1 means the event was posted, not that the call connected.
	 */
	@Override
	public int login(String peerHid, int callType, String extraUri) throws RemoteException {
		if (!PushManager.getInstance().isRunning())
			return -1;
		ensureSession();

    	mediaEngine = sessionManager.getRecorder();

    	Logger.info("SVC: calling: " + IdUtils.hidToInternationalNumber(peerHid));
        Intent intent = null;
        try {
            // With an empty extraUri a blank intent is used; otherwise Intent.parseUri builds one
            // from the string with no flags.
            intent = new Intent();
            if (!TextUtils.isEmpty(extraUri))
            	intent = Intent.parseUri(extraUri, 0);
            intent.putExtra("session.extra.PEER_HID", peerHid);
        } catch (Throwable e) {
    	    Logger.infoWithThrowable("SVC: calling create intent extra error", e);
    	    return -1;
        }
		callEngine.postEvent(10001, callType, 0, intent);
		return 1;
	}
	
	@Override
	public int setMode(String peerHid, int callType, boolean agreed)
			throws RemoteException {
		ensureSession();
		// The current state is only logged; the event is posted whatever the state is.
		int currentState = callEngine.getCurrentStateId();
    	Logger.info("SVC: accept: " + IdUtils.hidToInternationalNumber(peerHid) + ", currentState: " + currentState);
    	// Event 10004 carries the call type and the agreed flag, boxed as the event object. The
    	// recorder reference is refreshed after posting.
    	callEngine.postEvent(10004, callType, 0, Boolean.valueOf(agreed));
    	mediaEngine = sessionManager.getRecorder();
    	return 1;
	}
	
	@Override
	public int queryStatus(int action) throws RemoteException {
		ensureSession();
		// Action 1 hangs up, 2 rejects and 3 cancels; any other code returns -1 without posting.
		switch (action) {
			case 1:
				return hangUp2();
			case 2:
				return rejectCall();
			case 3:
				return cancelCall();
			default:
				return -1;
		}
	}
	
	public int hangUp2() {
    	Logger.info("SVC: hangUp");
		callEngine.postAction(10012);
		return 1;
	}
	
	public int rejectCall() {
    	Logger.info("SVC: reject");
		callEngine.postAction(10006);
		return 1;
	}
	
	public int cancelCall() {
    	Logger.info("SVC: cancel");
		callEngine.postAction(10008);
		return 1;
	}
	
	@Override
	public int getStatus() {
		return callEngine.getCurrentStateId();
	}
	
	@Override
	public int getSampleRate() {
		// Returns the session manager's app id.
		return sessionManager.getAppId();
	}
	
	@Override
	public int getPort() {
		CallOptions callOptions = sessionManager.getCallOptions();
		// Returns -1 outside a call with options, otherwise the requested app id.
		if (callOptions == null)
			return -1;
		return callOptions.requestedAppId;
	}

	@Override
	public int getVolume() {
		return 0;
	}
	
	/** The call's options as JSON, which the video call reads under this name. */
	@Override
	public String getPeerName() {
		CallOptions callOptions = sessionManager.getCallOptions();
		// Returns null when there are no call options.
		return callOptions != null ? callOptions.toJsonString() : null;
	}

	@Override
	public String getServerAddress() {
		// Returns the session manager's peer id.
		return sessionManager.getPeerId();
	}

	@Override
	public String getAddress(int id) {
		return null;
	}
	
	@Override
	public String getSessionId() {
		return sessionManager.getSessionId();
	}
	
	@Override
	public String getRegion() {
		// Returns the session manager's own id.
		return sessionManager.getSelfId();
	}
	
	@Override
	public boolean isRecording() {
		// Returns whether this side started the call.
		return sessionManager.isInvitor();
	}
	
	@Override
	public long getDuration() {
		// Returns the call engine's voice traffic value.
		return callEngine.getVoiceTraffic();
	}
	
	/** The call's audio route (VoiceSessionManager's route state); 0 outside a session. */
	@Override
	public long getAudioMode() {
		// Reads voiceSession once into a local, so the null check and the call see the same
		// object. The value returned is getLatency of that session.
		VoiceSessionManager voice = callEngine.voiceSession;
		return voice == null ? 0L : voice.getLatency();
	}

	@Override
	public int prepareSeek(long interval) {
		return 0;
	}
	
	/**
	 * Each bit of sflag triggers one action, with interval as the argument: 0x1 posts 22003, 0x8
	 * posts 22004, 0x4 posts 22005, 0x10 posts 22006, 0x20 sets push ringing and 0x80 sets reset
	 * pending. Bits 0x2 and 0x40 are ignored. Example: sflag 0x21 with interval true posts 22003
	 * with 1 and sets push ringing on.
	 */
	@Override
	public int setPosition(long sflag, boolean interval) {
		boolean flag = ((sflag & 1L) == 1L);
		if (flag)
			callEngine.postEvent(22003, interval ? 1 : 0);
		flag = ((sflag & 8L) == 8L);
		if (flag)
			callEngine.postEvent(22004, interval ? 1 : 0);
		flag = ((sflag & 4L) == 4L);
		if (flag)
			callEngine.postEvent(22005, interval ? 1 : 0);
		flag = ((sflag & 0x10L) == 0x10L);
		if (flag)
			callEngine.postEvent(22006, interval ? 1 : 0);
		flag = ((sflag & 0x20L) == 0x20L);
		if (flag)
			sessionManager.setPushRingingActive(interval);
		flag = ((sflag & 0x80L) == 0x80L);
		if (flag)
			sessionManager.setResetPending(interval);
		return 0;
	}

	@Override
	public synchronized void setListener(SessionMonitor callback) {
		if (sessionManager.setSessionMonitor(callback)) {
			sessionCallback = callback;
			Logger.info("a voip session callback is settled: " + sessionCallback);
		}
	}
	
	@Override
	public synchronized void start() {
		sessionCallback = null;
		sessionManager.setSessionMonitor(null);
		Logger.info("a voip session callback is removed");
	}

	@Override
    public synchronized void onStateEnter(String peerId, String sessionId, int appId, int localStatus, int disconnectReason, int mediaFlags) {
		if (sessionCallback == null)
			return;
		Logger.info("session: " + sessionId + ", appId=" + appId + ", state=" + localStatus);
		try {
		    sessionCallback.reportCallInfo(peerId, sessionId, appId, localStatus, disconnectReason, mediaFlags);
		} catch (Throwable e) {
			Logger.infoWithThrowable("failed send session changed notification to ui", e);
			if (!sessionCallback.asBinder().pingBinder()) {
				Logger.error("error: session callback died. to not send state change any more");
				sessionCallback = null;
			}
		}
	}

    @Override
    public void onStateExit(String peerId, String sessionId, int appId, int localStatus, int disconnectReason, int mediaFlags) {
        // nothing to do
    }

    @Override
	public boolean sendPacket(int appId, String payload, byte[] extras) throws RemoteException {
		// Sends without a uuid or callback, so no send result is reported.
		return sendRequest(appId, payload, extras, null, null);
	}
	
	@Override
	public boolean sendRequest(int appId, String content, byte[] extras,
			String uuid, final RequestCallback callback) throws RemoteException {
		ensureSession();
		
		PushPacket pp = null;
		// The content is parsed to reject packets that do not parse and to read the packet
		// lifetime used for the send.
		try {
			pp = PushPacket.parse(content);
		} catch (Throwable e) {
			Logger.error("error create push packet: " + content);
		}
		
		// A content string that does not parse is reported to the callback as -1, and false is
		// returned without sending.
		if (pp == null) {
			if (callback != null) {
				try {
					callback.onResult(uuid, -1);
				} catch (Throwable e1) {
					Logger.error("failed to notify sender: " + uuid + ", msg: " + content);
				}
			}
			return false;
		}
		
		boolean result = false;
		
		byte[] payload = null;
		// The UTF-8 bytes of the original string are sent. The parsed packet's own bytes are used
		// only if encoding fails.
		try {
			payload = content.getBytes("UTF-8");
		} catch (Throwable e) {
			payload = pp.toBytes();
		}
		
		PushManager mgr = PushManager.getInstance();
		if (!TextUtils.isEmpty(uuid) && callback != null) {
			Logger.info("send packet with result: tag=" + uuid + ", msg: " + content);
			synchronized (sendResultCallbacks) {
				// Registered before sending, so a result that arrives during sendPacket still
				// finds its callback.
				sendResultCallbacks.put(uuid, callback);
			}
			if (mgr.sendPacket(appId, payload, extras, sendResultListener, uuid, pp.lifetime) >= 0) {
				result = true;
			}
			// send result must be called
			if (!result) {
				synchronized (sendResultCallbacks) {
					sendResultCallbacks.remove(uuid);
				}
				try {
					callback.onResult(uuid, -1);
				} catch (Throwable e) {
					Logger.error("failed to notify sender: " + uuid + ", msg: " + content);
				}
			}
		} else {
			if (mgr.sendPacket(appId, payload, extras, null, null, pp.lifetime) >= 0) {
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public boolean sendPush(String peer, int appId, int type, String payload, byte[] extra) throws RemoteException {
		ensureSession();
		
		return callEngine.sendPush(peer, appId, type, payload, extra);
	}
	
	@Override
	public boolean sendData(String peer, int appId, int type, String payload, byte[] extra) throws RemoteException {
		ensureSession();
		
		return callEngine.sendExtraPush(peer, appId, type, payload, extra);
	}

	@Override
	public boolean writeFrame(int appId, int type, int rateToUse, byte[] data) throws RemoteException {
		ensureSession();
		
		// Logs the full payload as hex, then hands it to the call engine, with rateToUse passed as
		// the priority.
		Logger.info("Send datagram to active peer: appId=" + appId + ", type=" + type + ", priority=" + rateToUse + ", " + HexCodec.toHexString(data));
		return callEngine.sendUdp(appId, type, rateToUse, data);
	}

	@Override
	public void bindCallback(final int appId, int type, VoipCallback callback) {
		// check range
		if (type < 128
				|| type > 254) {
			Logger.error("Error: type out of range: " + type);
			return;
		}
		// ignore invalid appId or missing callback
		if (!MessageTypes.isValidType(appId) || callback == null) {
			return;
		}
		// add callback
		synchronized (udpCallbacks) {
			// A second bind for the same appId and type replaces the earlier callback in the map.
			long id = packCallKey(appId, type);
			udpCallbacks.put(id, callback);
			Logger.info("add udp cb - appId=" + appId + ", type=" + type + ", index=" + id + ", cb=" + callback);
		}
		// add to dispatcher
		synchronized (udpTypeRefCount) {
			int refCount = udpTypeRefCount[type];
			// A count at or below 0 means this object is not registered with the dispatcher for
			// this type. Example: the first bind for type 200 registers and sets the count to 1,
			// and a bind for another appId on type 200 raises it to 2.
			if (refCount <= 0) {
				Logger.info("add to dispatcher: " + appId + ", t: " + type);
				MessageDispatcher.getInstance().registerUdpHandler(type, this);
				udpTypeRefCount[type] = 0;
				refCount = 0;
			}
			udpTypeRefCount[type] = ++refCount;
		}
	}
	
	@Override
	public void setSize(int appId, int type) {
		// check range
		if (type < 128
				|| type > 254) {
			Logger.error("Error: type out of range: " + type);
			return;
		}
		// check valid
		if (!MessageTypes.isValidType(appId)) {
			Logger.error("Error: not a valid appId: " + appId + ", do not remove callback");
			return;
		}
		// remove from list
		synchronized (udpCallbacks) {
			long id = packCallKey(appId, type);
			udpCallbacks.remove(id);
			Logger.info("appId=" + appId + ", type=" + type + ", index=" + id);
		}
		// remove from dispatcher when necessary
		synchronized (udpTypeRefCount) {
			int refCount = udpTypeRefCount[type];
			// Example: a count of 2 drops to 1 and the dispatcher registration stays. A count of 1
			// unregisters the type by passing null and resets the count to 0.
			if (refCount <= 1) {
				Logger.info("remove from dispatcher: " + appId + ", t: " + type);
				MessageDispatcher.getInstance().registerUdpHandler(type, null);
				udpTypeRefCount[type] = 0;
			} else {
				udpTypeRefCount[type] = refCount - 1;
			}
		}
	}
	
	@Override
	public void registerHandler(String typename, MessageHandler callback) {
		// check invalid
		if (callback == null || TextUtils.isEmpty(typename)) {
			return;
		}
		// check if allowed
		if ("AppTransfer".equals(typename)) {
		    registerCategory(appTransferFilter, typename, callback);
		} else if ("HyperText".equals(typename)) {
		    registerCategory(hyperTextFilter, typename, callback);
		} else if ("Notification".equals(typename)) {
            registerCategory(notificationFilter, typename, callback);
		} else if ("GroupsAction".equals(typename)) {
		    registerCategory(groupsActionFilter, typename, callback);
		} else if ("Event".equals(typename)) {
		    registerCategory(eventFilter, typename, callback);
		} else if ("SideClientBind".equals(typename)) {
		    registerCategory(sideClientBindFilter, typename, callback);
		} else {
			Logger.debug("Category: " + typename + " is not allowed to capture");
		}
	}
	
	private void registerCategory(MessageDispatcher.PayloadHandler filter, String category, MessageHandler callback) {
		synchronized (categoryCallbacks) {
			// The filter is registered with the dispatcher only when the category is not already
			// in the map. Later calls just replace the handler.
			if (!categoryCallbacks.containsKey(category))
				MessageDispatcher.getInstance().registerHandler(category, filter);
			categoryCallbacks.put(category, callback);
		}
	}

	@Override
	public void dial(String typename) {
		// check if allowed
		if ("AppTransfer".equals(typename)) {
			removeCategory(typename);
		} else if ("HyperText".equals(typename)) {
			removeCategory(typename); 
		} else if ("Notification".equals(typename)) {
			removeCategory(typename);
		} else {
			Logger.debug("Category: " + typename + " is not allowed to capture");
		}
	}
	
	public void removeCategory(String category) {
		// Only the handler is removed; the dispatcher filter stays registered. Later packets then
		// find no handler, which starts the UI service, and HyperText packets stay cached.
		synchronized (categoryCallbacks) {
			if (categoryCallbacks.containsKey(category))
				categoryCallbacks.remove(category);
		}
	}
	
	@Override
	public boolean process(DataPacket p) {
		// Negative appIds are rejected before packCallKey, where a negative value would
		// sign-extend over the type bits.
		if (p.appId < 0) {
			if (DalvenoApplication.debugEnabled)
				Logger.error("Error: appId from udp is not valid: " + p.appId + ", ignored");
			return false;
		}
		long id = packCallKey(p.appId, p.type);
		VoipCallback callback = null;
		synchronized (udpCallbacks) {
			callback = udpCallbacks.get(id);
			if (callback != null
					 && !callback.asBinder().pingBinder()) {
				Logger.info("error in packet callback: " + callback);
				// setSize takes the udpCallbacks lock again from inside this block; Java monitors
				// are reentrant, so this does not block.
				setSize(p.appId, p.type);
				Logger.info("data packet callback is dead: " + callback + ", data type: " + p.type);
				return false;
			}
		}
		if (DalvenoApplication.debugEnabled)
			Logger.info("appId=" + p.appId + ", type=" + p.type + ", index=" + id
					+ ", cb=" + callback + ", data="
					+ HexCodec.toHexString(p.payload.data, 0, p.payload.length));
		
		boolean accepted = callback != null; // only accept packets when callback matches
		if (callback != null) {
			try {
				EncodedPacket payload = p.toBytes(true);
				try {
					// The payload is copied to exactly payload.length bytes before the remote
					// call, and the buffer is released in the finally block whether or not the
					// call succeeds.
					byte[] output = new byte[payload.length];
					System.arraycopy(payload.data, 0, output, 0, payload.length);
					callback.onData(output);
				} finally {
					payload.release();
				}
			} catch (Throwable e) {
				// A DeadObjectException unbinds the callback through setSize. Other errors are
				// only printed.
				if (e instanceof DeadObjectException) {
					// remote side died, drop its callback
					try {
						setSize(p.appId, p.type);
					} catch (Throwable e1) {
						// ignore
					}
				} else {
					e.printStackTrace();
				}
			}
		}
		
		// True whenever a callback was found, even if delivering to it threw.
		return accepted;
	}
	
	@Override
	public void release() {
		// Posts action 10026 to the call engine.
		callEngine.postAction(10026);
	}
	
	@Override
	public int computeRate(int key, int iv) {
		// Looks up the recorder on first use. Returns 0 while there is none.
		if (mediaEngine == null) mediaEngine = sessionManager.getRecorder();
		if (mediaEngine == null) return 0;
		return mediaEngine.queryIntPair(key, iv);
	}
	
	@Override
	public int getIndex(int position) {
		if (mediaEngine == null) mediaEngine = sessionManager.getRecorder();
		if (mediaEngine == null) return 0;
		return mediaEngine.queryInt(position);
	}
	
	/**
     * Loads the pending push packets stored for the login and queues them for dispatch.
     */
    void loadPendingPackets(String category, String login) {
    	// Needs a non-empty category and login. The stored item count bounds the loop, and an id
    	// missing from the list counts as -1 and is skipped.
    	if (TextUtils.isEmpty(category) 
    			|| TextUtils.isEmpty(login))
    		return;
		BackupStore backupStore = DataLoader.getBackupStore();
		// how many records we have
		final int count = backupStore.getItemCount(category, login);
		if (count <= 0)
			return;
		
		LinkedHashMap<String, PushPacket> temp = new LinkedHashMap<String, PushPacket>();
		// get stored item ids
		synchronized (dbLock) {
			LinkedList<Long> itemIds = backupStore.getItemIds(category, login);
			Long index = -1l;
			// for each item,
			for (int i = 0; i < count; i++) {
				try {
					index = itemIds.get(i);
				} catch (Exception e) {
					index = -1l;
				}
				if (index == null || index < 0) {
					continue;
				}
				// got pending item
				String pushPayload = backupStore.loadPacket(category, login, index);
				// Rows with an empty payload are deleted from the store.
				if (TextUtils.isEmpty(pushPayload)) {
					backupStore.removeItem(category, login, index);
					continue;
				}
				if (DebugFlags.debug)
					Logger.debug("[LSCMessage] queryPendingPP pushPayload: " + pushPayload + ", index = " + index);
				byte[] extra = backupStore.loadExtra(category, login, index);
				try {
		            PushPacket pp = PushPacket.parse(pushPayload);
		            pp.loginBlock = extra;
                	// Only HyperText rows are queued and indexed. Other types stay in the store,
                	// and rows that fail to parse are only logged.
                	if ("HyperText".equals(pp.type)) {
                		PayloadHyperText pphs = (PayloadHyperText) pp;
						// update push index map
                		pushIndexMap.put(pphs.uuid, index);
						// then add this hyper text to the LinkedHashMap
						temp.put(pphs.uuid, pp);
                	}
                } catch (Throwable e) {
                    Logger.error("unable to parse push packet");
                }
			}
		}
		
    	synchronized (cacheLock) {
    		// get and unique data
    		for (Map.Entry<String, PushPacket> e : pendingPackets.entrySet()) {
				String uuid = e.getKey();
				if (!temp.containsKey(uuid))
					temp.put(uuid, e.getValue());
			}
			// clear & reset pendingPackets
			pendingPackets.clear();
			pendingPackets.putAll(temp);
			temp.clear();
			// remove old messages and drain pending pushes
			if (uiHandler.hasMessages(0)) {
	            uiHandler.removeMessages(0);
	        }
			uiHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void setQuality(int level) {
		// Switches the session manager to the given app id.
		sessionManager.switchAppId(level);
	}
	
	@Override
	public int getProtocol() {
		return SessionManager.getRecorder().getCodecRate();
	}

	@Override
	public void setupData(String data) {
		if (TextUtils.isEmpty(data))
			return;
		Logger.info("svc voip setup data : " + data);
		try {
			// Keys are copied onto the session manager in order, each only when present. getLong
			// and getBoolean throw on values of the wrong type. Example: has_push set to "x"
			// throws, so push_callid and push_stime are not applied.
			JSONObject object = new JSONObject(data);
			if (object == null)
				return;
			if (object.has("push_start_time")) {
				long startTime = object.getLong("push_start_time");
				sessionManager.pushStartTime = startTime;
			}
			if (object.has("has_push")) {
				sessionManager.hasPush = object.getBoolean("has_push");
			}
			if (object.has("push_callid")) {
				sessionManager.pushCallId = object.optString("push_callid");
			}
			if (object.has("push_stime")) {
				sessionManager.pushStime = object.optLong("push_stime");
			}
		} catch (Throwable e) {
			Logger.infoWithThrowable("setup svc voip data error." + data, e);
		}
	}

	@Override
	public int setParameter(int key, int value, String extra) {
		switch (key) {
			// Key 1 stores the value and passes it to the recorder as a codec parameter. Key 2
			// treats only 1 as enabled. Both return 1 even when there is no recorder; unknown keys
			// return 0.
			case 1:
				sessionManager.setParamValue(value);
				if (mediaEngine == null) mediaEngine = sessionManager.getRecorder();
				if (mediaEngine != null) mediaEngine.setCodecParam(value);
				return 1;
			case 2:
				sessionManager.setParamEnabled(value == 1);
				if (mediaEngine == null) mediaEngine = sessionManager.getRecorder();
				if (mediaEngine != null) mediaEngine.setProcessingEnabled(value == 1);
				return 1;
			default:
				return 0;
		}
	}

	@Override
	public int getParameter(int key) {
		switch (key) {
			case 1:
				// Key 1 returns the stored value, key 2 returns 1 or 0 for the enabled flag, and
				// unknown keys return 0.
				return sessionManager.getParamValue();
			case 2:
				return sessionManager.isParamEnabled() ? 1 : 0;
			default:
				return 0;
		}
	}

	@Override
	public boolean startVideoCall(VideoCallParams params) {
		Logger.info("start video call");
		// Succeeds only if the engine starts a video session and also returns a non-null session
		// object.
		if (!callEngine.startVideoSession(params)) {
			Logger.info("start video call failed");
			return false;
		}
		videoSession = callEngine.getVideoSession();
		if (videoSession != null)
			return true;
		Logger.info("start video call failed mainVideoSession or thumbnail video session is NULL");
		return false;
	}

	@Override
	public void stopVideoCall() {
		Logger.info("stop video call");
		// The field is cleared before stopping, so sendVideoData, requestKeyFrame and the peer
		// option calls do nothing from then on.
		videoSession = null;
		callEngine.stopVideoSession();
	}

	@Override
	public void sendVideoData(int appId, int type, int priority, byte[] data, int offset, int length) {
		// Data is dropped silently when there is no video session; a failed send is logged.
		if (videoSession != null && !videoSession.sendPacket(appId, type, priority, data, offset, length))
			Logger.error("Error when send video data packet: appid:" + appId + ", type:" + type);
	}

	@Override
	public int getVideoMode() {
		return VideoSupportUtils.checkVideoCompat(sessionManager);
	}

	@Override
	public String getDeviceConfig() {
		DeviceConfig config = DeviceConfig.getInstance();
		return config != null ? config.toJsonString() : null;
	}

	@Override
	public String getVideoConfig() {
		VideoConfig config = VideoConfig.getCurrent();
		return config != null ? config.toJsonString() : null;
	}

	@Override
	public int getDefaultVideoMode() {
		return VideoSupportUtils.getUnsupportedReason();
	}

	@Override
	public void requestKeyFrame(int appId, String peer) {
		// A null peer returns at once, before the video session is checked.
		if (peer == null)
			return;
		if (videoSession != null)
			videoSession.askForIFrame(appId, peer);
		else
			Logger.info("DalvenoVideoSession is NULL when ask for I frame");
	}

	@Override
	public void setVideoFlag(boolean enabled) {
		VideoSupportUtils.setForceOpenVideo(enabled);
	}

	@Override
	public boolean getVideoFlag() {
		return VideoSupportUtils.isForceOpenVideo();
	}

	@Override
	public String getSessionInfo() {
		return sessionManager != null ? sessionManager.getSessionInfo() : null;
	}

	@Override
	public void applyOption(String option) {
		// Adds the option as a peer of the video session; does nothing when either is null.
		if (videoSession != null && option != null)
			videoSession.addPeer(option);
	}

	@Override
	public void revokeOption(String option) {
		// Removes the option as a peer of the video session; does nothing when either is null.
		if (videoSession != null && option != null)
			videoSession.removePeer(option);
	}

	@Override
	public void resetRecorder() {
		SessionManager.getRecorder().triggerReportNow();
	}

	@Override
	public float getRecorderLevel() {
		return SessionManager.getRecorder().getRtt();
	}

	@Override
	public boolean verify(final String category, final String uuid, final String peer) {
		// True means the removal was queued, not that the uuid was found. It needs a non-empty
		// uuid and a non-empty index map.
		if (!TextUtils.isEmpty(uuid)
				&& pushIndexMap != null
				&& pushIndexMap.size() != 0) {
			pushExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Runs on pushExecutor. The row is deleted under peer, which is used here as
					// the store's login key. A uuid with no index only has its handled tag
					// cleared.
					synchronized (dbLock) {
						Long index = pushIndexMap.get(uuid);
						pushIndexMap.remove(uuid);
						BackupStore backupStore = DataLoader.getBackupStore();
						if (backupStore != null
								&& index != null
								&& !TextUtils.isEmpty(peer))
							backupStore.removeItem(category, peer, index);
					}
					synchronized (cacheLock) {
						handledTags.remove(uuid);
					}
				}
			});
			return true;
		} else {
			if (DebugFlags.debug)
				Logger.error("[LSCMessage] removePushPacket para error");
			return false;
		}
	}
    
    /**
     * moves the HyperText packets stored under target to remoteId
     */
    private void migrateDbData(String category, String remoteId, String target) {
        final BackupStore backupStore = DataLoader.getBackupStore();
        // how many records we have
        int count = backupStore.getItemCount(category, target);
        if (count <= 0)
            return;

        synchronized (dbLock) {
            long index = -1;
            // for each item
            while ((index = backupStore.getFirstItemId(category, target)) >= 0) {
                // got pending item
                String pushPayload = backupStore.loadPacket(category, target, index);
                if (TextUtils.isEmpty(pushPayload)) {
                    backupStore.removeItem(category, target, index);
                    continue;
                }
                if (DebugFlags.debug)
                    Logger.debug("[LSCMessage] migrateDbData pushPayload = " + pushPayload + ", index = "+ index);
                byte[] extra = backupStore.loadExtra(category, target, index);
                // check its type
                try {
                    PushPacket pp = PushPacket.parse(pushPayload);
                    pp.loginBlock = extra;
                    if (!"HyperText".equals(pp.type)) {
                        backupStore.removeItem(category, target, index);
                        continue;
                    }
                    // check whether already saved
                    PayloadHyperText pphs = (PayloadHyperText) pp;
                    if (backupStore.hasRecord(pphs.type, remoteId, pphs.uuid)) {
                        // already saved
                        backupStore.removeItem(category, target, index);
                        continue;
                    }
                    backupStore.markRecord(pphs.type, remoteId, pphs.uuid);
                    backupStore.saveItem(pphs.type, remoteId, pphs.getRawText(), pphs.loginBlock);
                } catch (Throwable e) {
                    Logger.error("unable to parse push packet");
                }
               // removed packet
               backupStore.removeItem(category, target, index);
            }
        }
    }
    
    /**
     * Puts the low 8 bits of type into bits 32 to 39 and appId into the low bits. Example: appId 5
     * with type 200 gives 858993459205.
     */
    private static long packCallKey(int appId, int type) {
		return ((long) (type & 0xFF) << 32) | appId;
	}

	@Override
	public boolean isAvailable() {
		// Always false.
		return false;
	}

}
