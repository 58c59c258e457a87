package ai.evroza.videochat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Singleton Handler that runs all push, UDP and login-change work on one "dispatcher" thread, so
 * payloads from one packet are dispatched in order.
 */
public class MessageDispatcher extends Handler {
	
	// 分发回调
	public static interface PayloadHandler {
		public boolean handle(PushPacket payload);
	}
	
	public static interface UdpHandler {
		public boolean process(DataPacket packet);
	}

	private static MessageDispatcher instance;
	private static HandlerThread workerThread;
	public static interface LoginChangeListener {
		void onLoginChanged(String hostId);
	}

    final HashMap<String, PayloadHandler> handlersByType;
    final UdpHandler[] udpHandlers;
    final PayloadHandler dispatchHandler;
    final PayloadHandler pingHandler;
    final PayloadHandler forceCloseHandler;
    final PayloadHandler debugHandler;
    final PayloadHandler udpDataHandler;
    final PayloadHandler errorHandler;
    final CircularDeque<PushPacket> pendingQueue;
    final HashSet<String> processedIds;
    private LoginChangeListener loginChangeListener;
	
	/**
	 * Creates the worker thread and instance once; synchronized so concurrent first callers share
	 * a single thread.
	 */
	public synchronized static  MessageDispatcher getInstance() {
		if (instance == null) {
			workerThread = new HandlerThread("dispatcher");
			workerThread.setPriority(7);
		    workerThread.start();
		    instance = new MessageDispatcher(workerThread.getLooper());
		}
		

		
		return instance; 
	}



    private MessageDispatcher(Looper looper) {
    	super(looper);
    	this.handlersByType = new HashMap();
    	// 256 slots, so any type masked with 0xff indexes directly.
    	this.udpHandlers = new UdpHandler[256];
    	this.dispatchHandler = new FallbackPayloadHandler();
    	this.pingHandler = new PingPongHandler();
    	this.forceCloseHandler = new ForceCloseHandler();
    	this.debugHandler = new DebugCommandHandler();
    	this.udpDataHandler = new UdpPayloadHandler();
        this.errorHandler = new ProtocolErrorHandler();
    	this.pendingQueue = new CircularDeque(32);
    	this.processedIds = new HashSet();
    	// Ping and Pong share one handler; a later registerHandler for these types replaces the
    	// built-in one.
    	registerHandler("ForceClose", this.forceCloseHandler);
    	registerHandler("Ping", this.pingHandler);
    	registerHandler("Pong", this.pingHandler);
    	registerHandler("CSDebug", this.debugHandler);
    	registerHandler("Udp", this.udpDataHandler);
        registerHandler("ProtocolError", this.errorHandler);
    }
    
    
	@Override
	public void handleMessage(Message msg) {
		// Code 101 parses a push packet and re-posts each payload as its own 201 message, so
		// payloads are handled after parsing finishes.
		switch(msg.what) {
		case 202:
			handleRequest((Object[])(msg.obj));
			break;
		case 101:
			handlePushMessage((Object[])(msg.obj));
			break;
		case 201:
			dispatchPayload(msg);
			break;
		case 102:
			dispatchUdp((DataPacket)msg.obj);
			break;
			case 103:
				handleLoginChange(msg);
				break;
		default:
			super.handleMessage(msg);
			break;
		}
		
		
		
	}

	/**
	 * Keeps the first copy of each line in its original order; null or empty input gives an empty
	 * list.
	 */
	private List<String> dedupeLines(String[] lines) {
	    List<String> uniqueLines = new ArrayList<String>();
	    if (lines == null || lines.length == 0) {
	        return uniqueLines;
        }
        for (int i = 0; i < lines.length; ++i) {
            if (!uniqueLines.contains(lines[i])) {
                uniqueLines.add(lines[i]);
            }
        }
        return uniqueLines;
    }
	// 处理服务端的push消息
	private void handlePushMessage(Object[] args) {
        // args[0] must be the channel; a second argument that is not a Packet, or has no payload,
        // is logged and dropped.
        PushConnectionThread channel = (PushConnectionThread) args[0];
		Packet packet = null;

        if (args[1] instanceof Packet) {
            packet = (Packet) args[1];
        }
        if (packet == null || packet.payload == null || packet.payload.length == 0) {
			FileLogger.info("handle push message error : " + args[1]);
			return;
        }

        if (DebugFlags.enabled) {
			FileLogger.info("[LSCMessage] ZHMD message disptacher push msg. test ID : " + packet.testId + " ,time : " + (System.currentTimeMillis() - packet.sentAt));
		}

		String jsonText;
		try {
			// Falls back to the platform charset only if UTF-8 is reported unsupported.
			jsonText = new String(packet.payload, "utf-8");
		} catch (UnsupportedEncodingException e) {
			jsonText = new String(packet.payload);
		}
		if (TextUtils.isEmpty(jsonText)) {
			FileLogger.info("bad payload data, drop packet:" + packet);
			return;
		}
        // 解析最终的消息块儿
		String[] lines = jsonText.split("\n");
		String line;
		PushPacket pushPacket = null;
		boolean mustAck = false;
		boolean singlePullMsg = true;

        // Cleared before and after, so call ids from an earlier packet never hide calls in this
        // one.
        processedIds.clear();
        List<String> uniqueLines = dedupeLines(lines);
		// Walks lines last to first and pushes each kept payload to the queue front, so the queue
		// ends in original line order. Because of the backwards walk, a terminal call state
		// (CANCEL, END, BUSY, REJECT) is kept and earlier lines for the same call id are dropped.
		for (int i = uniqueLines.size() - 1; i >= 0; --i) {
		    line = uniqueLines.get(i).trim();
			if (TextUtils.isEmpty(line)) {
				continue;
			}
			try {
				pushPacket = PushPacket.parseType(line);
				if (pushPacket != null && packet != null) {
					pushPacket.loginBlock = packet.extra;
					pushPacket.shortValue = packet.sequence;
					pushPacket.tag = packet.tag;
				}
				// With a sequence, each HyperText is registered for ack by its own uuid and
				// skipped if the ack manager returns -2 (already seen); any other type makes the
				// whole packet need one ack after the loop.
				if (packet.hasSequence()) {
					if ("HyperText".equals(pushPacket.type)) {
						singlePullMsg = false;
						PayloadHyperText hyperText = (PayloadHyperText) pushPacket;
						if (PushPacketAckManager.addPushPacket(hyperText.shortValue, hyperText.uuid, channel) == -2) {
							if (DebugFlags.enabled) {
								FileLogger.info("[LSCMessage] duplicated message!!");
							}
							continue;
						}
					} else {
						mustAck = true;
					}
				}
			} catch (JSONException e) {
				FileLogger.errorWithThrowable("bad json:[" + line + "]", e);
				pushPacket = null;
                continue;
			} catch (Throwable e) {
				FileLogger.errorWithThrowable("bad json:[" + line + "]", e);
				pushPacket = null;
                continue;
			}
            if (pushPacket == null) {
                continue;
            }
            boolean add = true;
            if (pushPacket instanceof PayloadCall) {
                PayloadCall payloadCall = (PayloadCall)pushPacket;
                add = !processedIds.contains(payloadCall.callId);
                if ("CANCEL".equals(payloadCall.state) || "END".equals(payloadCall.state)
                        || "BUSY".equals(payloadCall.state)
                        || "REJECT".equals(payloadCall.state)) {
                    processedIds.add(payloadCall.callId);
                }
            }
			if (add) {
				pendingQueue.addFirst(pushPacket);
			}
		}

		if (mustAck) {
			// "single" when no HyperText line was seen, else "multipul"; the string is passed on
			// as written.
			String tagUUID = singlePullMsg ? "single" : "multipul";
			PushPacketAckManager.addPushPacket(packet.sequence, tagUUID, channel);
		}


		while(!pendingQueue.isEmpty()) {
            pushPacket = pendingQueue.pollFirst();
            // Stamps each payload with the packet's timing before posting it.
            pushPacket.note = packet.testId + "[" + System.currentTimeMillis() + "]";
            pushPacket.sentAt = packet.sentAt;
            pushPacket.receivedAt = packet.receivedAt;
            obtainMessage(201, pushPacket).sendToTarget();
		}
        processedIds.clear();

        // Only packets without a sequence are recycled here.
        if (packet != null && !packet.hasSequence()) {
			packet.recycle();
		}

        if (DebugFlags.enabled) {
			FileLogger.info("[LSCMessage] ZHMD message disptacher push msg parsh finish =="
			+ " . test ID : " + packet.testId + " ,time : "
				+ (System.currentTimeMillis() - packet.sentAt));
		}
	}

	/**
	 * Schedules an ack and recycles the packet; does nothing if either argument is null.
	 */
	public void handleRequest(Object[] args) {
		PushConnectionThread channel = (PushConnectionThread) args[0];
		Packet packet = (Packet) args[1];

		if (channel != null && packet != null) {
			channel.scheduleAck(packet);
			packet.recycle();
		}
	}
	
	/**
	 * Handler is chosen by the low 8 bits of the type. The packet is recycled after process
	 * returns or throws, so handlers must not keep it.
	 */
	public void dispatchUdp(DataPacket packet) {
		if (packet != null) {
			UdpHandler handler = null;


			try {
				synchronized (udpHandlers) {
					handler = udpHandlers[packet.type & 0xff];
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			
			if (handler != null) {
				try {
					handler.process(packet);
				}
				catch (Exception t) {
					FileLogger.infoWithThrowable("unable to process dp", t);
				}
			}
			packet.recycle();
		}
	}

	/**
	 * Types with no handler go to the fallback handler; SideClientBind is also re-posted every
	 * 1000 ms until a handler for it exists.
	 */
	private void dispatchPayload(Message msg) {
		if(msg.obj==null || !(msg.obj instanceof PushPacket)){
            FileLogger.info("Receive wrong payload json : " + msg.obj);
            return;
        }

        final PushPacket pushPacket = (PushPacket)msg.obj;
        if (DebugFlags.enabled) {
			FileLogger.info("[LSCMessage] ZHMD playload json. test ID : "
				+ pushPacket.note + " ,time : " +
					(System.currentTimeMillis() - pushPacket.sentAt));
		}

        PayloadHandler handler;
        // Locked to match registerHandler.
        synchronized (handlersByType) {
            handler = handlersByType.get(pushPacket.type);
        }

		if(handler != null){
			if (pushPacket.loginBlock != null && pushPacket.loginBlock.length != 0) {
                if (DebugFlags.enabled) {
					FileLogger.info("[LSCMessage] Receive payload json [=== with extra == ]: "
							+ pushPacket.toText() + " ,== handler == " + handler);
				}
            } else {
                if (DebugFlags.enabled) {
					FileLogger.info("[LSCMessage] Receive payload json: " + pushPacket.toText()
							+ " ,== handler == " + handler);
				}
            }
			// The handler's return value is ignored.
			handler.handle(pushPacket);
		}
		else{
			FileLogger.info("Unable find out handler for " + pushPacket.type + ", packet dropped.");
			FileLogger.info("Receive payload json but unable find out handler for : " + pushPacket.toText());
            // SideClientBind 消息: 1秒后再重发一次
            if ("SideClientBind".equals(pushPacket.type)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        obtainMessage(201, pushPacket).sendToTarget();
                    }
                }, 1000);
            }
            dispatchHandler.handle(pushPacket);
		}

		if (DebugFlags.enabled) {
			FileLogger.info("[LSCMessage] ZHMD playload json == end == . test ID : "
				+ pushPacket.note + " ,time : " +
					(System.currentTimeMillis() - pushPacket.sentAt));
		}
	}

	// 注册回调接口
	public PayloadHandler registerHandler(String type, PayloadHandler handler) {
        // Returns the previous handler or null. Registering null sends that type to the fallback
        // handler.
        PayloadHandler origin;
        synchronized (handlersByType) {
            origin = handlersByType.get(type);
            handlersByType.put(type, handler);
        }
		return origin;
	}
	
	public UdpHandler registerUdpHandler(int type, UdpHandler handler) {
        // Types are masked to 0..255, so 1 and 257 share a slot.
        int t = type & 0xff;
        UdpHandler origin;
        synchronized (udpHandlers) {
            origin = udpHandlers[t];
            udpHandlers[t] = handler;
        }
		return origin;
	}

    /**
     * null is ignored, so a listener, once set, cannot be cleared.
     */
    public void setLoginChangeListener(LoginChangeListener loginChangeListener) {
        if (loginChangeListener != null) {
            this.loginChangeListener = loginChangeListener;
        }
    }

    /**
     * 在登录状态改变时，处理相关事务。
     */
	private void handleLoginChange(Message msg) {
		// A missing or non-String obj is logged and dropped.
		if (msg == null || msg.obj == null || !(msg.obj instanceof String)) {
			FileLogger.error("handlePushLoginChange para error!");
			return;
		}

        if (loginChangeListener != null) {
            loginChangeListener.onLoginChanged((String) msg.obj);
        } else {
            FileLogger.error("Unable find out handler, login change msg dropped.");
        }
	}
}
