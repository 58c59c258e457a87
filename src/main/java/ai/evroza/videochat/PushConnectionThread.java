package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.PushStatEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;

public class PushConnectionThread extends Thread {

	static boolean useDefaultCert = true;
	static final boolean debugEnabled = DebugFlags.DEBUG;
	static Random random = new Random();

	static SecretKey pushKey = null;
	static Throwable lastError = null;
	static int consecutiveErrors = 0;
	long threadId = -1L;
	int errorCount = 0;
	boolean sampled = false;
	boolean sampleEnabled = false;
	volatile boolean serverNotResponding = false;

	final PushManagerImpl config;
	final PushController controller;
	final CircularDeque<Packet> receiveQueue;
	final CircularDeque<PooledRequest>[] sendQueues;
	final LoginEntry loginEntry;
	volatile boolean running = true;
	volatile int pushState = -1;
	boolean isHuawei = false;

	public Socket socket = null;
	String pushHost = null;
	private boolean fakeHttpMode = false;
	private boolean fakeHttpSent = false;
	InputStream input = null;
	OutputStream output = null;
	XorInputStream reader = null;
	XorOutputStream writer = null;
	boolean framed = false;
	boolean writeStarted = false;
	AtomicInteger packetIdCounter = new AtomicInteger();

	PushCipher securityContext = null;
	final Object waitLock = new Object();
	final CircularDeque<Packet> sentQueue = new CircularDeque<Packet>();
	int pendingAckId = -1;
	int lastAckSent = -1;
	long registerTs = -1L;

	String pushToken = "";
	String pushAccount = "";

	long lastReadTime = -1L;
	long lastWriteTime = -1L;
	private static int seq;
	// traffic stats
	long packetsReceived = 0L;
	long packetsSent = 0L;
	long packetsResent = 0L;
	long totalReadBytes = 0L;
	long totalWriteBytes = 0L;
	long connectionCount = 0L;
	long totalConnectionTime = 0L;
	long connectAttempts = 0L;
	long readBytes = 0L;
	long writeBytes = 0L;
	long connectTime = 0L;
	boolean pulseSent = false;
	CachingPreferences statsStore = null;
	int statsIndex = -1;
	PushStatEntry statsEntry = null;
	int connectionEpoch = 0;
	final LinkedHashSet<String> badPushHosts = new LinkedHashSet<String>();
	String lastSuccessHost = null;
	final LinkedHashSet<String> pseudoHosts = new LinkedHashSet<String>();
	private Handler handler;
	PushConnectionThread(PushManagerImpl config, PushController controller) {
		super("PushRW");
		this.config = config;
		this.controller = controller;
		this.receiveQueue = this.config.pendingMessages;
		this.sendQueues = this.config.sendQueues;

		this.loginEntry = this.config.loginEntry;
		this.packetIdCounter.set(0);

		this.statsStore = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");
		this.handler = ThreadDispatcher.getInternalHandler();

		fakeHttpMode = false;
		fakeHttpSent = false;
		FileLogger.info("Morgan FakeHttp init false! this:"+this);
	}

	public void reportAndRelogin() {
		if (consecutiveErrors >= 25) {
			FileLogger.error("too many & too many error found for push connection. abort retry & wait for next keep alive. continuous errCount="
					+ consecutiveErrors);
			stopChannel(0, new Throwable("E_TOO_MANY_ERROR"));
			return;
		}

		DalvenoServiceConnection svc = ServiceLocator.getConnection();
		if (svc == null) {
			return;
		}

		boolean isNetworkConn = NetworkMonitor.isConnected();
		if (isNetworkConn) {
			// mark bad push first
			try {
				String pushHost = this.pushHost;
				if (TextUtils.isEmpty(pushHost) == false && this.badPushHosts.contains(pushHost) == false) {
					svc.setServerAddress(pushHost);
				} else {
					FileLogger.info("the push addr " + this.pushHost + " is recently connected successfully, do not report this");
				}
				for (String pseudoPush : this.pseudoHosts) {
					if (TextUtils.isEmpty(pseudoPush) == false && this.badPushHosts.contains(pseudoPush) == false) {
						svc.setServerAddress(pseudoPush);
					}
				}
				if (this.pseudoHosts.contains(this.lastSuccessHost)) {
					this.lastSuccessHost = null; // reset last push host
				}
			} catch (Throwable err) {
				FileLogger.info("failed to mark bad push");
			}
		}

		if (!TextUtils.isEmpty(lastSuccessHost)) {
			FileLogger.info("clear last success push: " + lastSuccessHost);
			lastSuccessHost = null;
		}

		if (isNetworkConn && pushState <= 0) {
			try {
				long rid = svc.getServerTime();
				if (rid != -1L) {
					svc.endCall(rid);  // relogin again, as push connection is dead
				} else {
					FileLogger.error("no active rid found");
				}
			} catch (Throwable err) {
				err.printStackTrace();
			}
		} else {
			FileLogger.error("ignore relogin " + svc + ", cur:" + this + ", net:" + NetworkMonitor.isConnected());
		}
	}

	private long lastKeepAliveTime = 0;
	public void onKeepAlive(Intent intent) {
		if (this.pushState != 3) {
			if (NetworkMonitor.isConnected() && !this.running) {
				final long intervalTime = PushManager.getInstance().isUserActive() ? 500 : 15000;
				this.controller.schedulePing(this, intervalTime);
			}
			return;
		}

		// wake up: check pts now
		final long curTimestamp = SystemClock.uptimeMillis();
		if (curTimestamp - this.lastKeepAliveTime < (399 * 1000L)) {
			if (DebugFlags.DEBUG) {
				FileLogger.info("ignore nearby keep alive request, wait: " + (curTimestamp - this.lastKeepAliveTime) / 1000.0 + " seconds - " + intent.getAction());
			}
			return;
		}
		// update timestamp immediately
		this.lastKeepAliveTime = curTimestamp;

		this.controller.reportQuality(this, 0.5F);
		final String now = TimeUtils.formatNow();
		if (DebugFlags.DEBUG) {
			FileLogger.info("TID: " + this.threadId + ", Wake up to check pulse now: "
					+ now + " keep alive request by " + intent.getAction());
		}

		long readWrote = 0L;
		if (this.reader != null) {
			readWrote = this.reader.getBytesProcessed();
		}
		long writeWrote = 0L;
		if (this.writer != null) {
			writeWrote = this.writer.getBytesProcessed();
		}
		final long readDelta = SystemClock.elapsedRealtime() - this.lastReadTime;
		final long writeDelta = SystemClock.elapsedRealtime() - this.lastWriteTime;

		// save stats:
		if (this.statsStore != null && this.statsEntry != null) {
			this.statsEntry.disconnectedTime = System.currentTimeMillis();
			this.statsEntry.bytesReceived = this.totalReadBytes + this.readBytes;
			this.statsEntry.bytesSent = this.totalWriteBytes + this.writeBytes;
			this.statsEntry.packetsReceived = this.packetsReceived;
			this.statsEntry.packetsSent = this.packetsSent;
			// last stats
			this.statsEntry.batteryLevel = BatteryMonitor.getBatteryPercent();

			// now save to key value store
			this.statsStore.put("key.push.statstics.ENTRY-" + this.statsIndex, this.statsEntry);
		}

		final boolean pseudoOnline = readWrote != this.readBytes && readDelta < (399 * 1000L)
				&& writeWrote != this.writeBytes && writeDelta < (399 * 1000L);
		if (pseudoOnline) {
			// read/write properly, reset state
			this.config.notifyStatus(StatusCodes.CODE_LOGIN_OK, "now online");
			this.pulseSent = false;
			this.readBytes = readWrote;
			this.writeBytes = writeWrote;
		} else if (this.pulseSent) {
			// no traffic, do force-reconnect
			FileLogger.error("TID: " + this.threadId + " [" + now + "], ERROR! no traffic during last pulse. reconnect now ...");
			disconnect(0, new SocketTimeoutException("ENOTRAFFIC"));
			return;
		} else {
			// no traffic. pulse on test
			FileLogger.info("TID: " + this.threadId + ", send pulse to activate the link, keep alive request by " + intent.getAction());
			this.pulseSent = true;
		}

		PushManager.getInstance().sendPacket(6, null, null, null, null);

		if(DebugFlags.DEBUG){
			FileLogger.info("TID: " + this.threadId + ", PTS - [" + now +
					"] R: " + (this.totalReadBytes + this.readBytes) +
					" bytes, W: " + (this.totalWriteBytes + this.writeBytes) +
					" bytes, pktRecv: " + this.packetsReceived +
					", pktSent: " + this.packetsSent +
					", pktResent: " + this.packetsResent +
					", pending ack: " + this.sentQueue.size() +
					", connection: " + this.connectionCount +
					", connectionTime: " + ((SystemClock.elapsedRealtime() - this.connectTime) / 1000.0f) + " seconds");
		}
		FileLogger.info("TID: " + this.threadId + ", sendPulse: " + this.statsEntry);
	}

	@Override
	public void run() {
		FileLogger.info("Entering datagram loop ...");
		try {
			this.running = true;
			runChannel();
		} catch (Throwable err) {
			FileLogger.infoWithThrowable("failed run push channel thread", err);
		} finally {
			this.running = false;
		}
		FileLogger.info("Exiting datagram loop ...");
	}

	void runChannel() {
		this.threadId = getId();
		try {
			uploadLogs(this.threadId, loginEntry);
		} catch (Throwable e) {
			FileLogger.infoWithThrowable("failed to create thread for debug logs, ignored", e);
		}

		try {
			this.isHuawei = Build.MANUFACTURER.toLowerCase().contains("huawei");
		} catch (Throwable e) {
			this.isHuawei = false; // safely ignored
		}

		try {
			pushLoop();
		} catch (Throwable err) {
			FileLogger.error("unhandled error for push, will restart 15 seconds later", err);
		} finally {
			this.running = false;
		}

		// drain pending queue
		final int pendingCount = this.sentQueue.size();
		for (int i = 0; i < pendingCount; i++) {
			final Packet p = this.sentQueue.get(i);
			if (p != null && p.listener != null) {
				p.listener.onResult(p.listenerToken, -1);
			}
		}
		this.sentQueue.clear();

		// drain send queue; the queues are shared with the next channel, which may already have
		// queued its register: a register stays (each channel replaces it when it connects)
		for (int i = 7; i >= 0; --i) {
			CircularDeque<PooledRequest> queue = this.sendQueues[i];
			synchronized (queue) {
				for (int k = 0; k < queue.size(); ) {
					PooledRequest op = queue.get(k);
					if (op != null && op.isRegister) {
						k++;
						continue;
					}
					queue.removeAt(k);
					if (op != null && op.listener != null) {
						op.listener.onResult(op.listenerToken, -1);
					}
				}
			}
		}

		FileLogger.info("TID: " + this.threadId + ", Push channel thread stopped @ " + TimeUtils.formatNow());
	}

	static final HashSet<String> uploadedCrashFiles = new HashSet<String>();
	static final ObjectHolder uploadState = new ObjectHolder();
	private static void uploadLogs(final long threadId, final LoginEntry loginEntry) {
		if (NetworkMonitor.isWifi()) {
			// check whether another upload is running
			synchronized (uploadState) {
				Object state = uploadState.get();
				if (state == null || (state instanceof Boolean) == false) {
					uploadState.getAndSet(Boolean.FALSE);
				} else {
					if ((Boolean)state) {
						FileLogger.info("another upload is in progress. no need to upload now");
						return;
					}
				}
			}

			// start a background thread to do the upload
			final Thread thread = new Thread() {
				@Override
				public void run() {
					synchronized (uploadState) {
						uploadState.getAndSet(Boolean.TRUE);
					}

					try {
						uploadCrashFiles();
					} catch (Throwable err) {
						FileLogger.infoWithThrowable("failed to upload logs", err);
					} finally {
						synchronized (uploadState) {
							uploadState.getAndSet(Boolean.FALSE);
						}
					}
				}

				public void uploadCrashFiles() {
					final Context context = AppContext.get();
					final File debugDir = context.getDir("debug", Context.MODE_PRIVATE);

					// step 1: scan log files
					final String[] debugFiles = debugDir.list();
					if (debugFiles == null || debugFiles.length == 0) {
						return;
					}

					final long aBatchDuration = 3L * 24L * 60L * 60L * 1000L; // 3-days
					final long aDayBefore = System.currentTimeMillis() - aBatchDuration;
					final LinkedList<File> fileToSend = new LinkedList<File>();
					long totalFileSize = 0;
					int unsentCrashCount = 0;

					for (String f : debugFiles) {
						if (f == null) {
							continue;
						}

						// get stats crash counter
						synchronized (uploadedCrashFiles) {
							if (f.contains("crash.") && !uploadedCrashFiles.contains(f)) {
								unsentCrashCount++;
								uploadedCrashFiles.add(f);
							}
						}

						// now prepare file & send
						final File currentFile = new File(debugDir, f);
						if (currentFile.isFile()) {
							if (currentFile.lastModified() >= aDayBefore) {
								fileToSend.add(currentFile);
								FileLogger.info("TID: " + threadId + ", prepare send file: " + currentFile);
								totalFileSize += currentFile.length();
							} else {
								FileLogger.info("TID: " + threadId + ", log file deleted since its too old: " + currentFile);
								currentFile.delete();
							}
						}

						if ((totalFileSize > (2L * 1024L * 1024L)) || fileToSend.size() >= 32) {
							break;
						}
					}// end of for loop

					// send crash count to ack in stats
					try {
						CallReporter report = ServiceLocator.getEvents();
						if (report == null || unsentCrashCount <= 0) {
							FileLogger.error("unable to get logger, could not report crash count");
						} else {
							report.reportCrashCount(unsentCrashCount);
						}
					} catch (Throwable err) {
						FileLogger.infoWithThrowable("failed report crash count", err);
					}

					// check whether we have files to send
					if (fileToSend.isEmpty()) {
						return;
					}

					// step 2: start uploading
					boolean failedOnAnyFile = false;
					if (!fileToSend.isEmpty()) {
						String securityId = "unknown";
						if (loginEntry != null) {
							final StringBuilder sb = new StringBuilder(16);
							sb.append(loginEntry.regionCode);
							sb.append("_").append(loginEntry.nationalNumber % 10000L);
							securityId = sb.toString();
						}

						// perform upload operation
						final String fileToSendUrl = HostConfig.getStatUrl("https://capi.upload.example/") + "index.php?pkg=ai.evroza.videochat&tk=" + securityId;
						final LogUploader uploader = new LogUploader(fileToSendUrl, fileToSend);
						failedOnAnyFile = uploader.upload();
					}

					if (failedOnAnyFile) {
						synchronized (uploadedCrashFiles) {
							uploadedCrashFiles.clear(); // reset crash counter
						}
					}
				}
			};

			// start it
			thread.start();
		}
	}

	void pushLoop() {
		FileLogger.info("TID: " + this.threadId + ", Entering push loop ... " + hashCode());

		final Random random = PushConnectionThread.random;
		boolean maybeJioMobileNetwork;
		try {
			final TelephonyManager tm = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
			int simOperator = 0;
			try {
				simOperator = Integer.parseInt(tm.getNetworkOperator());
			} catch (NumberFormatException err) {
			}
			// operator codes of the jio mobile network
			maybeJioMobileNetwork =
					simOperator == 405840 || (405854 <= simOperator && simOperator <= 405874);
		} catch (Throwable err) {
			FileLogger.infoWithThrowable("failed to load sim & operator info", err);
			maybeJioMobileNetwork = false;
		}

		// enter select loop
		try {
			connect();
		} catch (Throwable err) {
			FileLogger.error("unable to connect, retry later", err);
		}

		errorCount = 0;
		int side = 0;
		int waitExp = 0;
		boolean timeoutAgain = false;
		while (this.running) {
			// check whether another push thread is started
			if (this.controller.getPushThread() != this) {
				FileLogger.error("TID: " + this.threadId + ", another push thread is started, exit current");
				break;
			}

			if (this.pushState == -1) {
				FileLogger.error("TID: " + this.threadId + ", login credential error, exit push...");
				break;
			}

			boolean onJioError = false;
			try {
				ensureConnected();
				readPacket();

				// reset error count (on success)
				side++;
				timeoutAgain = false;
				if ((side > 3) && ((SystemClock.elapsedRealtime() - this.connectTime) > 60000L)) {
					// clear error counter after 60 seconds + 3 succ handshake
					if (waitExp > 0 || this.errorCount > 0) {
						FileLogger.info("connection success. clear previous error: " + this.errorCount + ", wait: " + waitExp);
						// Add 1 success, it indicate the server is alive, and can be use again. So need clear it from bad server list.
						this.badPushHosts.add(this.pushHost);
						try {
							ServerConfig bdConfig = ServerConfig.getInstance();
							DalvenoServiceConnection conn = ServiceLocator.getConnection();
							if (bdConfig != null && conn != null) {
								conn.reconnect();
							}
						} catch (Throwable err) {
							FileLogger.info("failed to mark bad push");
						}

					}
					waitExp = 0;
					this.errorCount = 0;
					PushConnectionThread.consecutiveErrors = 0;
				}
				continue;
			} catch (SocketTimeoutException err) {
				PushConnectionThread.consecutiveErrors++;
				if (timeoutAgain) {
					FileLogger.error("TID: " + this.threadId + ", socket timeout again");
					disconnect(0, err);
					this.errorCount++;
					if (waitExp < 16) {
						waitExp++;
					}
				} else {
					// rescue logic for a registered link
					if (this.pushState >= 2) {
						PushManager.getInstance().sendPacket(6, null, null, null, null);
						FileLogger.info("rescue timeout link ...");
					} else {
						FileLogger.error("TID: " + this.threadId + ", Error perform initial push register");
						disconnect(0, err);
						this.errorCount++;
					}
					timeoutAgain = true;
				}
			} catch (UnknownHostException err) {
				PushConnectionThread.consecutiveErrors++;
				// error during transaction, save to file
				final String now = TimeUtils.formatNow();
				FileLogger.error("TID: " + this.threadId + ", Error during transaction: UnknownHostException [" + now + "] " + err.getMessage() + " from "
						+ this.pushHost);
				disconnect(0, null);
				if (waitExp < 16) {
					waitExp++;
				}
			} catch (IOException err) {
				PushConnectionThread.consecutiveErrors++;
				if (3 != this.pushState) {
					FileLogger.info("disconnect before push established. pseudo push server found: " + this.pushHost);
					this.pseudoHosts.add(this.pushHost);
				}

				// error during transaction, save to file
				final String now = TimeUtils.formatNow();
				FileLogger.error("TID: " + this.threadId + ", push server could not be connected: [" + now + "] " + err.getMessage() + " from "
						+ this.pushHost + ", pushState: " + this.pushState, err);
				disconnect(0, err);

				// special processing for jio 4g network & connection reset io error
				if (maybeJioMobileNetwork && err.getMessage() != null && err.getMessage().contains("ECONNRESET") && NetworkMonitor.isCachedConnected()
						&& !NetworkMonitor.isCachedWifi()) {
					FileLogger.info("treat as normal for jio mobile network: " + maybeJioMobileNetwork + ", " + err.getMessage());
					onJioError = true;
				}
				errorCount++; // still increase count, but use different limit
				if (!onJioError) {
					if (waitExp < 16) {
						waitExp++;
					}
				} else {
					waitExp = 0;
				}
			} catch (Throwable err) {
				PushConnectionThread.consecutiveErrors++;
				// error during transaction, save to file
				final String now = TimeUtils.formatNow();
				FileLogger.error("TID: " + this.threadId + ", Error during transaction: [" + now + "] " + err.getMessage() + " from " + this.pushHost
						+ ", pushState: " + this.pushState, err);
				disconnect(0, err);
				errorCount++;
				if (waitExp < 16) {
					waitExp++;
				}
			}

			// check whether we need full relogin
			boolean shouldRetry = errorCount <= 10;
			if (maybeJioMobileNetwork && onJioError) {
				shouldRetry = errorCount <= 100;
			}

			if (this.serverNotResponding) {
				FileLogger.info("Push server is not responding correctly. need refresh server config & relogin");
				this.running = false;
				this.pushState = 0;
				this.controller.schedulePing(this, 0L); // relogin immediately
				break;
			}

			if (shouldRetry) {
				// now wait for timeout
				final long sleepTime;
				if (PushManager.getInstance().isUserActive()) {
					sleepTime = 5;
				} else {
					sleepTime = Math.min(100 << waitExp, 20000L) + random.nextInt(2000) + 500;
				}

				try {
					FileLogger.info("TID: " + this.threadId + ", wait ... " + sleepTime +
							"ms, errCount=" + this.errorCount + ", totalError=" + PushConnectionThread.consecutiveErrors);
					synchronized (this.waitLock) {
						this.waitLock.wait(sleepTime);
					}
				} catch (Throwable err) {
				}
				side = 0;
			} else {
				// too many error, re-login required. and wait for next ping.
				FileLogger.error("TID: " + this.threadId + ", too many errors: terminate push channel & relogin" +
						" - totalError = " + PushConnectionThread.consecutiveErrors);
				// schedule relogin later
				final long relogin_delay = PushManager.getInstance().isUserActive() ? 2000 : 15000;
				this.controller.schedulePing(this, relogin_delay);
				break;
			}
		}

		FileLogger.info("TID: " + this.threadId + ", Exiting push loop ... "
				+ hashCode() + ", state = " + this.pushState);
	}

	public synchronized void ensureConnected() throws IOException {
		if (this.pushState >= 2 && this.socket != null && (this.socket.isConnected() && !this.socket.isInputShutdown() && !this.socket.isOutputShutdown())) {
			return; // Already connected
		}

		if (-1 == this.pushState) {
			throw new IOException("wrong credential");
		}

		FileLogger.info("TID: " + this.threadId + ", it seems connection broken, drop & re-connnect. state = " + this.pushState);
		try {
			disconnect(0, null);
		} catch (Exception e) {
			try {
				sleep(150);
			} catch (InterruptedException ex) {
			}
		}

		try {
			connect();
		} catch (IOException e) {
			try {
				sleep(150);
			} catch (InterruptedException ex) {
			}

			throw e;
		}
	}

	private void connect() throws IOException {
		synchronized (this) {
			if ((this.socket != null) || this.pushState >= 2) {
				FileLogger.info("TID: " + this.threadId + ", socket is already created!");
				return; // Already connected
			}

			// report event analysis result
			if (this.connectAttempts >= 2L) {
				reportYesterdayEvents(false);
			}

			// start connecting:
			this.connectAttempts++;
			FileLogger.info("TID: " + this.threadId + ", start connecting ...");

			// make sure we have valid user info
			if (this.loginEntry == null || this.loginEntry.isValid() == false) {
				// terminate everything
				FileLogger.info("no login credential found, terminate push");
				this.running = false;
				return;
			}

			this.controller.reportQuality(this, 15.0f);

			this.pushState = 1;
			this.pendingAckId = -1;
		}

		synchronized (SpellDictionary.class) {
			SpellDictionary.load(AppContext.get());
		}

		// start connection
		CircularDeque<ProbeResult> successPorts = new CircularDeque<ProbeResult>(8);
		CircularDeque<ProbeTask> localProbes = new CircularDeque<ProbeTask>(8);
		final ServerConfig config = ServerConfig.getInstance();

		// execute probe task
		WorkerPool pool = new WorkerPool(new CircularDeque<Runnable>(8), 0, 3, 0);
		boolean isTestServer = this.config.isTestServerActive();
		String testServer = this.config.getTestServer();
		FileLogger.info("push connecting. is test server : " + isTestServer + " ,test server : " + testServer);
		HashSet<String> localTried = new HashSet<String>();
		long startTime = SystemClock.uptimeMillis();
		FileLogger.info("push start connecting : " + startTime);
		OUT_LOOP:
		do {
			if (!isTestServer
					&& !TextUtils.isEmpty(lastSuccessHost)) {
				FileLogger.info("try last success push 1st: " + lastSuccessHost);
				localTried.add(lastSuccessHost);
				ProbeTask probe = ProbeTask.create(this.lastSuccessHost, true, PushConnectionThread.this.errorCount <= 2, successPorts, localProbes);
				pool.execute(probe);

				// wait for result or next probe
				probe.getResult(1000L, TimeUnit.MILLISECONDS);
				if (!successPorts.isEmpty()) {
					break OUT_LOOP; // stop probe now
				}
			}

			final String serverAddr = config.getPushAddr();
			if (!isTestServer
					&& successPorts.isEmpty()
					&& !TextUtils.isEmpty(serverAddr)
					&& !this.pseudoHosts.contains(serverAddr)) {
				// step 1: try server address
				FileLogger.info("try preferred push: " + serverAddr);
				localTried.add(serverAddr);
				ProbeTask probe = ProbeTask.create(serverAddr, true, PushConnectionThread.this.errorCount <= 2, successPorts, localProbes);
				pool.execute(probe);

				// wait for result or next probe
				probe.getResult(3000L, TimeUnit.MILLISECONDS);
				if (!successPorts.isEmpty()) {
					break OUT_LOOP; // stop probe now
				}

				// fall-down to next step
			}

			// step 2: append other possible servers
			if (!isTestServer
					&& successPorts.isEmpty()) {
				final String[] pushList = config.getPushAddresses();

				// step 2.1: shuffle list for load balance
				Random tempRandom = SharedRandom.random;
				if (tempRandom == null) {
					tempRandom = new Random();
				}
				synchronized (tempRandom) {
					for (int i = pushList.length - 1; i > 0; i--) {
						final int nextPos = tempRandom.nextInt(i + 1);
						final String temp = pushList[nextPos];

						pushList[nextPos] = pushList[i];
						pushList[i] = temp;
					}
				}

				// step 2.2: iterate address
				for (String addr : pushList) {
					if (TextUtils.isEmpty(addr)) {
						continue;
					}

					if (localTried.contains(addr)) {
						continue; // skip tried
					}

					if (this.pseudoHosts.contains(addr)) {
						continue; // skip pseudo servers
					}

					// try now:
					localTried.add(addr);
					ProbeTask probe = ProbeTask.create(addr, true, PushConnectionThread.this.errorCount <= 2, successPorts, localProbes);
					pool.execute(probe);
				}

				// step 2.3: last chance for pseudo server
				for (String addr : this.pseudoHosts) {
					if (TextUtils.isEmpty(addr)) {
						continue;
					}

					if (localTried.contains(addr)) {
						continue; // skip tried
					}

					localTried.add(addr);
					ProbeTask probe = ProbeTask.create(addr, true, PushConnectionThread.this.errorCount <= 2, successPorts, localProbes);
					pool.execute(probe);
				}

				synchronized (successPorts) {
					if (successPorts.isEmpty()) {
						try {
							FileLogger.info("push connecting wait start == ");
							successPorts.wait(45000);
							FileLogger.info("push connecting wait end == ");
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} while (false); // end of OUT_LOOP

		if (isTestServer
				&& !TextUtils.isEmpty(testServer)) {
			localTried.add(testServer);
			ProbeTask probe = ProbeTask.create(testServer, true, errorCount <= 2, successPorts, localProbes);
			pool.execute(probe);
			probe.getResult(30000L, TimeUnit.MILLISECONDS);
		}

		// now all probe done
		synchronized (localProbes) {
			for (int i = 0; i < localProbes.size(); i++) {
				ProbeTask one = localProbes.get(i);
				if (one.isDone() && one.isCancelled()) {
					continue;
				}
				one.cancel(false);
			}
		}
		pool.shutdownAndInterrupt(true); // cancel it right now

		long endTime = SystemClock.uptimeMillis();
		FileLogger.info("push connecting finish. cost time : " + (endTime - startTime) / 1000.0f);

		// take the first available socket
		Socket availableSocket = null;
		String availablePort = null;
		ProbeResult pr = successPorts.isEmpty() ? null : successPorts.pollFirst();
		if (pr != null) {
			availableSocket = pr.socket;
			availablePort = pr.host;
		}

		if (availableSocket == null) {
			if (!NetworkMonitor.isConnected()) {
				FileLogger.info("slow down connection: retry 3s later when network is disconnected");
				try {
					Thread.sleep(3000);
				} catch (InterruptedException err) {
				}
			}

			synchronized (this) {
				this.pushState = 0;
			}

			fakeHttpMode = true;
			FileLogger.info("Morgan FakeHttp set TRUE, could not connect to any host! this:"+this);

			throw new IOException("ECONNECT could not connect to any host, retry ...");
		}

		// close unused sockets
		while (!successPorts.isEmpty()) {
			AppContext.closeQuietly(successPorts.poll().socket);
		}

		synchronized (this) {
			this.socket = availableSocket;
			this.pushHost = availablePort;
			this.framed = false;
			this.writeStarted = false;
			// check with in synchronized zone
			if (this.socket.isConnected()) {
				this.controller.reportQuality(this, 10.0f);

				try {
					NetworkEngine.getInstance().release();
				} catch (Throwable err) {
					FileLogger.infoWithThrowable("failed to probe udp servers", err);
				}

				FileLogger.info("TID: " + this.threadId + ", socket connected, reset local parameters ... " + this.socket);
				this.readBytes = 0;
				this.writeBytes = 0;
				this.input = new BufferedInputStream(this.socket.getInputStream(), 8192);
				this.reader = new XorInputStream(this.input, SpellDictionary.getS2CDict());
				this.output = new BufferedOutputStream(this.socket.getOutputStream(), 8192);
				this.writer = new XorOutputStream(this.output, SpellDictionary.getC2SDict());
			} else {
				throw new IOException("ECONNECT could not connect to server");
			}

			if (this.input == null || this.output == null) {
				throw new IOException("ECONNECT could not connect to server");
			}

			this.pushState = 2;
			this.connectTime = SystemClock.elapsedRealtime();
			this.connectionCount++;
			FileLogger.info("TID: " + this.threadId + ", connected: " + this.socket + ", TotalConnect=" + this.connectionCount + ", Morgan FakeHttp:" + fakeHttpMode + ", this:"+this);
			// fake http mode: send a fake http request ahead of the push data
			if (fakeHttpMode) {
				FileLogger.info("Morgan FakeHttp write data out! mPushHost:"+pushHost+", this:"+this);
				output.write("POST /upload? HTTP/1.1\r\nHost: HdfLKdSbUneCP.cloudfront.net\r\nConnection: close\r\n\r\n".getBytes());
				output.flush();
				fakeHttpSent = true;
			}

			if (this.statsStore == null) {
				this.statsStore = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");
			}

			String externalPushType = "";
			if (this.statsStore != null) {
				externalPushType = this.statsStore.get("key.push.statstics.EXTERNAL_PUSH_TYPE", "");
			}

			// rebuild secret key
			final Certificate cert = loadCertificate(useDefaultCert);
			final SecretKey secretKey = getKey();
			final long connectionCount = nextConnectionCount();

			// build register packet
			final String lastErrorMessage = PushConnectionThread.lastError != null ? PushConnectionThread.lastError.getMessage() : null;
			final PushRegPacket pp = PushRegPacket.newLoginPacket(this.loginEntry,
					secretKey.getEncoded(), cert, connectionCount, externalPushType, lastErrorMessage);
			if (PushRegPacket.useLoginBlock) {
				if (this.registerTs > 0L) {
					FileLogger.error("error! another push register in progress, might causes error");
				}

				this.registerTs = pp.timestamp;
				this.securityContext = new PushCipher(pp.registrationId, pp.timestamp, secretKey);
			}

			// now push into queue for sending
			pp.lifetime = 16L;
			final PooledRequest op = PooledRequest.obtain();
			op.ttl = pp.lifetime;
			op.priority = 7;
			op.createTime = SystemClock.uptimeMillis();
			op.needSequence = false;
			op.payload = pp.toBytes();
			op.extra = pp.loginBlock;
			op.compress = false;
			op.encrypt = false; // no login block
			op.isRegister = true;
			op.raw = true;

			this.pushToken = pp.checkToken;
			this.pushAccount = pp.from;

			// add new request
			CircularDeque<PooledRequest> pushQueue = this.sendQueues[op.priority];
			synchronized (pushQueue) {
				// remove the old reg push. make sure only 1 reg in queue
				int regPos = pushQueue.size();
				for (int i = 0; i < regPos; ++i) {
					PooledRequest old = null;
					try {
						old = pushQueue.get(i);
					} catch (Throwable err) {
					}

					if (old != null && old.isRegister) {
						FileLogger.info("another pushReg removed: old ts=" + old.createTime + ", current ts=" + pp.timestamp);
						pushQueue.removeAt(i);
						regPos = pushQueue.size();
						i--;
					}
				}

				pushQueue.addLast(op);
			}
			this.controller.scheduleProbe(this, 50L);

			// schedule pending check
			schedulePendingCheck();
		}
	}

	private synchronized void disconnect(int pushState, Throwable failByException) {
		int oldState = this.pushState;
		this.config.clearPendingMessages();
		PacketAckManager.clear();// Clear ack cache

		this.pushState = pushState;
		this.readBytes = (this.reader != null ? this.reader.getBytesProcessed() : 0);
		this.writeBytes = (this.writer != null ? this.writer.getBytesProcessed() : 0);
		this.totalReadBytes += this.readBytes;
		this.totalWriteBytes += this.writeBytes;
		AppContext.closeQuietly(this.socket);
		AppContext.closeQuietly(this.input);
		AppContext.closeQuietly(this.output);
		this.socket = null;
		this.pushHost = null;
		this.input = null;
		this.output = null;
		this.registerTs = -1L;
		this.pendingAckId = -1;
		this.framed = false;
		this.writeStarted = false;

		if (oldState == 3) {
			if (this.controller != null) {
				this.controller.onThreadExit(this);
			}

			if (null == failByException) {
				FileLogger.info("disconnect push without reason");
			} else {
				FileLogger.info("disconnect push with reason: " + failByException.getMessage());
			}
			this.config.notifyStatus(StatusCodes.CODE_OFFLINE, "");

			long connectionTime = SystemClock.elapsedRealtime() - this.connectTime;
			this.totalConnectionTime += connectionTime;
			String stats = "disconnect: PTS - DISCONNECTTED - Read: " + (this.totalReadBytes + this.readBytes)
					+ " bytes, Write: " + (this.totalWriteBytes + this.writeBytes)
					+ " bytes, pktRecv: " + this.packetsReceived
					+ ", pktSent: " + this.packetsSent
					+ ", pktResent: " + this.packetsResent
					+ ", pending ack: " + this.sentQueue.size()
					+ ", connection: " + this.connectionCount
					+ ", connectionTime: " + ((connectionTime) / 1000.0f) + " seconds"
					+ ", totalConnectionTime: " + ((this.totalConnectionTime) / 1000.0f) + " seconds";

			FileLogger.info("TID: " + this.threadId + ", " + stats + ", PTS = " + this.statsEntry);
		} else {
			FileLogger.fileOnly("TID: " + this.threadId + ", disconnect while push is not established");
		}

		// save stats:
		if (this.statsStore != null && this.statsEntry != null) {
			this.statsEntry.disconnectedTime = System.currentTimeMillis();
			this.statsEntry.bytesReceived = this.totalReadBytes + this.readBytes;
			this.statsEntry.bytesSent = this.totalWriteBytes + this.writeBytes;
			this.statsEntry.packetsReceived = this.packetsReceived;
			this.statsEntry.packetsSent = this.packetsSent;
			this.statsEntry.connectionCount = this.connectionCount;
			this.statsEntry.totalTime = this.totalConnectionTime;
			this.statsEntry.batteryLevel = BatteryMonitor.getBatteryPercent();

			if(this.statsEntry.getDuration()>10000) { // Save stats，if connect duration > 10s
				FileLogger.info("TID: " + this.threadId + " - disconnected: save - " + this.statsEntry);
				this.statsStore.put("key.push.statstics.ENTRY-" + this.statsIndex, this.statsEntry);
			} else { // shorter than 10 seconds, not counted as a connection
				FileLogger.info("TID: " + this.threadId + " - connection to short, do not record in stats: " + this.statsEntry);
				this.statsStore.remove("key.push.statstics.ENTRY-" + this.statsIndex);
				this.statsStore.put("key.push.statstics.LAST_INDEX", this.statsIndex-1);
			}
		}

		this.statsIndex = -1;
		this.statsEntry = null;
		if (null != failByException) {
			PushConnectionThread.lastError = failByException;
		}
	}

	synchronized short nextPacketId() {
		return (short) this.packetIdCounter.getAndAdd(1);
	}

	void readPacket() throws IOException {
		Packet newPacket = null;
		final Socket socket = this.socket;
		final PushCipher context = this.securityContext;
		// fake http mode: skip the http response sent back by the server
		if (fakeHttpMode && fakeHttpSent) {
			fakeHttpSent = false;
			FileLogger.info("Morgan FakeHttp read data in! this:" + this);
			DataInputStream inStream = new DataInputStream(this.input);
			// read the leading marker first
			int recvLen = inStream.readUnsignedShort() & 0xFFFF;
			byte[] byteBuffer = new byte[65536];

			if (recvLen == 0x3130 || recvLen == 0x4854) { // 12592	18516
				int maxScanLen = Math.min(560, recvLen);
				int headEndPos = StreamPatternSearch.indexOf(inStream, "\r\n\r\n".getBytes(), maxScanLen, byteBuffer, 0);
				if (headEndPos > 0) {
					FileLogger.info("Morgan FakeHttp read http padding head: " + new String(byteBuffer, 0, headEndPos + 4));
					FileLogger.info("Morgan FakeHttp read http padding head index:" + headEndPos +", signal:" + byteBuffer[headEndPos] + byteBuffer[headEndPos + 1] + byteBuffer[headEndPos + 2] + byteBuffer[headEndPos + 3]);
				} else {
					FileLogger.error("Morgan FakeHttp failed to find http padding head in respond. recvLen:"
							+ recvLen + ", and first bytes:" + HexCodec.toHexString(byteBuffer, 0, maxScanLen));
				}
			} else {
				FileLogger.error("Morgan FakeHttp failed to find http padding head in respond. recvLen is not 0x3130/0x4854:" + recvLen);
			}

			fakeHttpMode = false;
			FileLogger.info("Morgan FakeHttp set false again! this:"+this);
		}
		if (!this.framed) {
			// read & setup anchor port
			final InputStream _sis = this.input;
			if (_sis == null) {
				FileLogger.info("it seems socket closed? wait for next run"); // just ignored
				return;
			}

			final InetSocketAddress peer = (InetSocketAddress) this.socket.getRemoteSocketAddress();
			final int tmp1 = _sis.read();
			final int tmp2 = _sis.read();
			if ((tmp1 < 0) || (tmp2 < 0)) {
				throw new IOException("end of stream: tmp1=" + tmp1 + ", tmp2=" + tmp2);
			}

			int readLen = (int) (short) (0xFF00 & (tmp1 << 8) | (0xFF & tmp2));
			int decodeLen = SpellDictionary.encodePort((short)readLen, peer, false) & ~0x8000;
			int startPos = SpellDictionary.computeIndex(decodeLen, peer, false);
			this.reader.setStartPosition(startPos);

			final byte[] packetBuffer = new byte[128 * 1024];
			int pos = 2;
			packetBuffer[0] = (byte) (0XFF & (decodeLen >> 8));
			packetBuffer[1] = (byte) (0XFF & decodeLen);
			while (pos < decodeLen) {
				int readed = this.reader.read(packetBuffer, pos, decodeLen - pos);
				pos += readed;
			}
			this.reader.shiftBaseOffset(2L);

			ByteSource byteSource = new ByteSource();
			try{
				byteSource.attach(packetBuffer, 0, decodeLen);
				newPacket = Packet.read(byteSource, context);
			}catch (Throwable e){
				FileLogger.infoWithThrowable("failed to read push packet", e);
			}finally {
				byteSource.detach(packetBuffer);
			}

			// return directly if we could not determine packet boundary
			if (newPacket == null) {
				throw new IOException("bad packet, could not decode from stream");
			}
		} else {
			final XorInputStream xorinput = this.reader;
			if (xorinput == null) {
				FileLogger.info("it seems socket closed? wait for next run"); // just ignored
				return;
			}

			newPacket = Packet.read(xorinput, context);
			// an empty packet answers the pending pulse
			if (newPacket!=null && newPacket.type <=0 && (newPacket.payload==null || newPacket.payload.length==0)) {
				this.needReceivePulse = false;
				if (this.handler != null) {
					this.handler.removeCallbacks(this.checkPulseTask);
				}
				FileLogger.info("Morgan Pulse waitForIncomingMessage receive pp:" + newPacket.toString()+", set mNeedReceivePulse = false");
			}
		}
		this.framed = true;

		boolean dispatch = false;
		final boolean rt = this.running && (newPacket != null);
		if (rt) {
			this.pulseSent = false; // reset sent state
			if(debugEnabled && newPacket.type <= 0){
				FileLogger.info("TID: " + this.threadId + ", from " + socket + ", pkt: " + newPacket.toString() + ", pushState: " + this.pushState +
						", total read bytes: " + this.reader.getBytesProcessed());
			}
		}

		if (rt) {
			this.packetsReceived++;
			this.lastReadTime = SystemClock.elapsedRealtime();

			// determine how to do with the data
			boolean established = false;
			if (newPacket.payload != null && newPacket.payload.length > 0) {
				if (this.pushState == 3) {
					dispatch = true;
					newPacket.epoch = this.connectionEpoch;
				} else {
					dispatch = false;

					// register result
					final String tempStr = new String(newPacket.payload, "UTF-8");
					PushPacket pp = null;
					try {
						pp = PushPacket.parseType(tempStr);
					} catch (JSONException err) {
					}

					if (pp == null)
						FileLogger.info("Receiver PayloadPacket parse error. pp " + newPacket);
					else
						FileLogger.info("Receiver PayloadPacket [before ack] + " + pp.toText());

					if (this.running && pp != null && pp instanceof PushRegResPacket) {
						final PushRegResPacket pprr = (PushRegResPacket) pp;
						if ("OK".equals(pprr.state) || "PLAIN".equals(pprr.state)) {
							if (!pprr.verifyLogin(loginEntry, this.getKey().getEncoded(), this.registerTs)) {
								Bundle bundle = new Bundle();
								bundle.putString("state", pprr.state);
								bundle.putString("host", this.pushHost);
								sendReportEvent(bundle);

								// regenerate push key and reconnect
								FileLogger.error("push reg result verification failed, re-generate push key for security");
								pushKey = generateAesKey();
								String errInfo = "[" + pprr.state + "] Could not establish push channel due to server could not verified, re-connecting...";
								throw new IOException(errInfo);
							}

							// the new connection succeeded, save for the next use
							this.lastSuccessHost = this.pushHost;
							consecutiveErrors = 0;
							FileLogger.info("save connect ok push: " + lastSuccessHost);

							if ("OK".equals(pprr.state)) {
								if(this.handler != null){
									this.handler.removeCallbacks(this.checkPulseTask);
								}
								FileLogger.info("Morgan Pulse waitForIncomingMessage receive pprr.state:" + pprr.state+", set mNeedReceivePulse = false");
								established = true;
								if (PushRegPacket.useLoginBlock) {
									FileLogger.info("TID: " + this.threadId + ", Push registered as secure, entering running state: "
											+ pprr.state + ", " + tempStr);
								} else {
									FileLogger.info("TID: " + this.threadId + ", Push registered as legacy, entering running state: "
											+ pprr.state + ", " + tempStr);
								}
							} else if ("PLAIN".equals(pprr.state)) {
								if(this.handler != null){
									this.handler.removeCallbacks(this.checkPulseTask);
								}
								FileLogger.info("Morgan Pulse waitForIncomingMessage receive pprr.state:" + pprr.state+", set mNeedReceivePulse = false");
								established = true;
								// plain mode: drop the security context
								this.securityContext = null;
								FileLogger.info("TID: " + this.threadId + ", Push registered as plain, entering running state: "
										+ pprr.state + ", " + tempStr);
							}
						} else {
							FileLogger.error("TID: " + this.threadId + ", error: could not register push channel." +
									" additional waiting applied. action needed for state=" + pprr.state);
							// also report to dalveno log service
							Bundle bundle = new Bundle();
							bundle.putString("state", pprr.state);
							bundle.putString("host", this.pushHost);
							sendReportEvent(bundle);

							// add more wait
							try {
								long sleepTime = PushManager.getInstance().isUserActive() ? 500 : PushConnectionThread.random.nextInt(15000) + 5000;
								Thread.sleep(sleepTime);
							} catch (Throwable e) {
								FileLogger.info("wait failed");
							}

							if ("RID_MISMATCH".equalsIgnoreCase(pprr.state)) {
								this.loginEntry.clearRid();
								// store the cleared entry where the session manager keeps the login
								CachingPreferences loginStore = StorageFactory.getLoginStorage();
								if (loginStore != null) {
									loginStore.put("key_last_login_credentials_packed", this.loginEntry.toStatusString());
								}
								// try to notify use user interface
								config.notifyStatus(StatusCodes.CODE_REGISTER_REQUIRED, pprr.reason);

								// regenerate push key
								pushKey = generateAesKey();
								this.running = false;
								this.pushState = -1;
								return;
							} else if ("NEED_LOGIN".equalsIgnoreCase(pprr.state)) {
								FileLogger.info("Push server say i need relogin");
								this.running = false;
								this.pushState = 0;
								// schedule relogin later
								final long relogin_delay = PushManager.getInstance().isUserActive() ? 0 : 15000;
								this.controller.schedulePing(this, relogin_delay);
								return;
							} else if ("BUSY".equalsIgnoreCase(pprr.state)) {
								FileLogger.info("Push server is busy. wait 15 seconds & relogin");
								this.running = false;
								this.pushState = 0;
								// schedule relogin later
								final long relogin_delay = PushManager.getInstance().isUserActive() ? 0 : 15000;
								this.controller.schedulePing(this, relogin_delay);
								return;
							} else if ("FAIL".equalsIgnoreCase(pprr.state)) {
								// notify UI
								this.config.notifyStatus(StatusCodes.CODE_LOGIN_FAILED_OTHER, pprr.reason);
							} else if ("ALTCERT".equalsIgnoreCase(pprr.state)) {
								// switch between cert 1 & cert 2
								useDefaultCert = !useDefaultCert;
								pushKey = generateAesKey();
								FileLogger.info("push cert type: useDefault=" + useDefaultCert);
							} else if ("ALTKEY".equalsIgnoreCase(pprr.state)) {
								FileLogger.info("regenerate push key as required");
								pushKey = generateAesKey();
							} else {
								FileLogger.info("unknown error found, perform full restart ...");
								this.config.notifyStatus(StatusCodes.CODE_LOGIN_FAILED_OTHER, pprr.reason);

								this.running = false;
								this.pushState = 0;
								// schedule relogin later
								final long relogin_delay = PushManager.getInstance().isUserActive() ? 150 : 15000;
								this.controller.schedulePing(this, relogin_delay);
								return;
							}
							throw new IOException(pprr.state + " Could not establish push channel, re-connecting...");
						}
					} else if (pp == null) {
						throw new IOException("EWRONGRESULT Could not process packet before establish push channel, re-connecting...");
					}
				}
			}

			// verify whether can safely confirm previous packets
			if (newPacket.hasAck() && this.pushState == 3 && !this.sentQueue.isEmpty()) {
				Packet old = null;
				do {
					try {
						old = this.sentQueue.peekFirst();
					} catch (Throwable err) {
						FileLogger.info("sent queue is empty when perform ack.");
						break;
					}

					int newPacketAckId = (newPacket.ackId & 0XFFFF);
					int oldPacketSequence = (old.sequence & 0XFFFF);

					// turn ackId to int since the ackId is range from (0, 65535);
					// expand the id when the counter has wrapped around
					if (newPacketAckId < oldPacketSequence
							&& Math.abs(newPacketAckId - oldPacketSequence) > (1024 * 4)) {
						newPacketAckId = (1024 * 64) + newPacketAckId;
					}

					final int diff = newPacketAckId - oldPacketSequence;
					if (diff >= (1024 * 4)) {
						FileLogger.error("TID: " + this.threadId +
								", ERROR: could ack " + diff + " in single packet, re-connect needed. raw ackId=" + newPacket.ackId +
								", raw seqId=" + old.sequence);
						throw new IOException("EACKGAPTOOLARGE ack gap too large");
					}

					if (oldPacketSequence <= newPacketAckId) {
						FileLogger.info("TID: " + this.threadId + ", " + old.sequence + " is confirmed");
						Packet op = this.sentQueue.poll();
						if (op != null) {
							if (op.listener != null) {
								op.listener.onResult(op.listenerToken, 0);
							}
							op.recycle();
						}
					} else {
						break;
					}
				} while (!this.sentQueue.isEmpty());
			}

			// now do dispatch:
			if (established) {
				this.pushState = 3;
				newPacket.epoch = this.connectionEpoch;
				scheduleAck(newPacket); // packet @ this level
				flushResent();
				requestSend();

				// notify online state
				if (this.controller != null) {
					this.controller.onThreadExit(this);
				}
				this.config.notifyStatus(StatusCodes.CODE_LOGIN_OK, "now online");

				// create stats entry
				if (this.statsStore == null) {
					this.statsStore = ServiceLocator.getServiceSettings("dalveno.svc.push.statstics");
				}

				if (this.statsStore != null) {
					// re-allocate entry
					this.statsIndex = statsStore.get("key.push.statstics.LAST_INDEX", 0);
					this.statsStore.put("key.push.statstics.LAST_INDEX", (this.statsIndex + 1) % 200);
					this.statsEntry = new PushStatEntry();
					this.statsEntry.pid = android.os.Process.myPid();
					this.statsEntry.tid = (int) this.threadId;
					this.statsEntry.disconnectedTime = this.statsEntry.connectedTime = System.currentTimeMillis();
					this.statsEntry.batteryLevel = BatteryMonitor.getBatteryPercent();
					final NetworkInfo info = NetworkMonitor.getCachedNetworkInfo();
					this.statsEntry.networkType = ((info.getType() == ConnectivityManager.TYPE_WIFI) ? info.getTypeName()
							: (info.getTypeName() + "." + info.getSubtypeName()))
							+ "." + this.pushToken;
					this.statsEntry.networkType = this.statsEntry.networkType.toLowerCase();

					// write to file
					FileLogger.info("prepare PTS for: " + statsIndex);
					this.statsStore.put("key.push.statstics.ENTRY-" + this.statsIndex, this.statsEntry);

					// report yesterday's data & clear
					reportYesterdayEvents(true);
				}

				// clear
				newPacket.recycle();
			}
		} else if (newPacket == null) {
			FileLogger.info("Unable to parse push packet, protocol error / decrypt error, now send protocol error & re-connect ...");
			// send protocol error request
			ProtocolErrorPacket pep = new ProtocolErrorPacket();
			pep.lifetime = 16L;
			PooledRequest op = PooledRequest.obtain();
			op.ttl = pep.lifetime;
			op.priority = 7;
			op.createTime = SystemClock.uptimeMillis();
			op.needSequence = false;
			op.payload = pep.toBytes();
			op.extra = null;
			op.compress = false;
			op.encrypt = false;
			op.isRegister = false;
			op.raw = true;
			CircularDeque<PooledRequest> pushQueue = this.sendQueues[op.priority];
			synchronized (pushQueue) {
				pushQueue.addLast(op);
			}
			sendNextPacket();
			try {
				sleep(50L);
			} catch (InterruptedException err) {
			}
			throw new IOException("EWRONGPACKET push packet could not parsed. protocol error? possible decrypt error?");
		}

		// sample push packets
		if (this.sampleEnabled)
			this.sampled = new Random().nextInt(5) == 2;

		if (dispatch && this.running && this.pushState == 3 && (!this.sampleEnabled || !this.sampled)) {
			if (newPacket.payload != null && newPacket.payload.length > 0 && newPacket.epoch == this.connectionEpoch) {
				consecutiveErrors = 0;
				newPacket.receiveTime = System.currentTimeMillis();
				newPacket.receiveTimeText = String.valueOf(newPacket.receiveTime);
				newPacket.receiveSerial = seq++;
				// kept for replay under the account it came for (MessageDispatcher copies the tag)
				newPacket.userId = newPacket.tag = (loginEntry == null) ? "" : loginEntry.hid;
				if (DebugFlags.LOG_MESSAGES) {
					String string;
					try {
						string = (newPacket != null && newPacket.payload != null && newPacket.payload.length != 0) ? new String(newPacket.payload, "utf-8") : "null";
					} catch (Throwable e) {
						string = "error" + e.getMessage();
					}
					FileLogger.info("[LSCMessage] rec:" + newPacket.receiveSerial + ",seq:" + (newPacket.sequence & 0XFFFF) + ",pp: " + string);
				}

				synchronized (this.receiveQueue) {
					this.receiveQueue.addLast(newPacket);
				}
				try {
					this.config.drainPending(this);
				} catch (Throwable err) {
					FileLogger.error("MissingMsg: error dispatch push packet", err);
					logDroppedPacket(newPacket, err.getMessage(), dispatch);
				}
			} else {
				logDroppedPacket(newPacket, "newPacket ==false || !mRunning || mPushState != PUSH_ESTABLISHED", dispatch);
				newPacket.recycle();
			}
		} else {
			if (dispatch && newPacket != null && (newPacket.payload != null || newPacket.payload.length == 0)) {
				logDroppedPacket(newPacket, "MissingMsg: Something wrong", dispatch);
			}
			newPacket.recycle();
		}
	}

	private void logDroppedPacket(final Packet newPacket, final String stringreason, boolean dispatch) {
		disconnect(0, new Throwable(stringreason));
		this.connectionEpoch++;

		String stringbody=null;
		try{
			stringbody= (newPacket == null || newPacket.payload == null || newPacket.payload.length == 0)?"null":new String(newPacket.payload,"utf-8");
		}catch (Throwable e){
			stringbody="error" + e.getMessage();
		}
		if (this.sampleEnabled && DebugFlags.LOG_MESSAGES) {
			if (this.sampled)
				FileLogger.info("[LSCMessage] reason: test, " + "newPacket : " + dispatch + " ,running : " + this.running + " , pushState : "
						+ this.pushState + " ,pp : " + stringbody);
			else
				FileLogger.info("[LSCMessage] reason: " + stringreason + ", newPacket : " + dispatch + ", running : " + this.running + ", pushState : "
						+ this.pushState + ", pp : " + stringbody);
		}
	}

	public void scheduleAck(Packet p) {
		if (this.running && this.pushState == 3) {
			if (p != null && p.hasSequence()) {
				synchronized (this) {
					this.pendingAckId = (p.sequence & 0XFFFF);
				}
				FileLogger.info("schedule send ack of " + this.pendingAckId + ", " + p.toString());
				requestSend();
			}
		}
	}

	public void scheduleAck(Short ackId) {
		if (this.running && this.pushState == 3) {
			if (ackId != null) {
				synchronized (this) {
					this.pendingAckId = (ackId & 0XFFFF);
				}
				FileLogger.info("schedule send ack of " + this.pendingAckId + ", " + ackId);
				requestSend();
			}
		}
	}

	// resend the packets still waiting for an ack
	void flushResent() throws IOException {
		if (this.sentQueue.isEmpty()) {
			return;
		}

		if (this.pushState != 3 || !this.writeStarted) {
			FileLogger.error("ERROR! resend pending packet while push not established. " + this.sentQueue.size());
			return;
		}

		final long now = SystemClock.elapsedRealtime();
		final int count = this.sentQueue.size();
		for (int i = 0; i < count; i++) {
			Packet op = null;
			try {
				op = this.sentQueue.get(i);
			} catch (Throwable err) {
			}
			if (op == null) {
				continue;
			}

			// quickly decide whether do resend
			if (op.ttl <= 0L || ((op.sendTime + op.ttl * 1000L) <= now)) {
				FileLogger.info("TID: " + this.threadId + ", push packet " + op.sequence
						+ " expired. do not resent: ttl=" + op.ttl);
				continue;
			}

			if (op.hasSequence()) {
				op.setSequence(nextPacketId());
			}
			op.lastSendTime = SystemClock.elapsedRealtime();
			FileLogger.info("TID: " + this.threadId + ", re-sent: " + op.toString() + ", ttl: " + op.ttl
					+ ", sendTime:" + op.sendTime + ", current: " + now);
			synchronized (this.writer) {
				op.write(this.writer, this.securityContext);
			}
			this.packetsResent++;
		}

		this.output.flush();

		// remove expired packets
		while (!this.sentQueue.isEmpty()) {
			Packet op = this.sentQueue.peekFirst();
			if (op == null || (op.ttl <= 0L)
					|| ((op.sendTime + op.ttl * 1000L) <= now)) {
				FileLogger.info("Pop: " + op);
				op = this.sentQueue.pollFirst();
				if (op != null && op.listener != null) {
					op.listener.onResult(op.listenerToken, -2);
				}
				if (op != null) {
					op.recycle();
				}
			} else {
				break;
			}
		}
		this.output.flush();

		this.lastWriteTime = SystemClock.elapsedRealtime();
		FileLogger.info("TID: " + this.threadId + ", flush out pending packet on resent");
	}

	boolean sendNextPacket() throws IOException {
		synchronized (this) {
			if (this.pushState < 2) {
				FileLogger.error("TID: " + this.threadId + ", not connected: could not send outgoing packet. sentQueue: "
						+ this.sentQueue.size() + ", pendingAck: " + this.pendingAckId + ", state = "
						+ this.pushState);
				return false; // not connected
			}

			if (this.pushState == 3 && !this.sentQueue.isEmpty()) {
				final long now = SystemClock.elapsedRealtime();
				Packet temp = null;
				try {
					temp = this.sentQueue.peekFirst();
				} catch (Throwable err) {
				}
				if (temp != null) {
					if ((temp.lastSendTime + 30000L) < now) {
						FileLogger.error("TID: " + this.threadId + ", Packet ack timeout: "
								+ (temp.sequence & 0XFFFF)
								+ ", Sent queue size: " + this.sentQueue.size() + ", reconnect now ...");
						disconnect(0, new SocketTimeoutException("EACKTIMEOUT"));
						return false; // re-connect
					}
				}
			}

			PooledRequest op = null;
			boolean queueEmpty = true;
			for (int i = 7; i >= 0; --i) {
				CircularDeque<PooledRequest> queue = this.sendQueues[i];
				synchronized (queue) {
					if (queue.isEmpty()) {
						continue;
					}

					op = queue.poll();
					queueEmpty = queue.isEmpty();
				}
				break;
			}

			// check outgoing packet first:
			if ((op == null) && (this.pendingAckId <= 0)) {
				if (queueEmpty && this.output != null) { // flush out output buffer
					this.output.flush();
				}
				return false; // no write data
			}

			// write to out:
			Packet packet = Packet.obtainFrame();
			synchronized (this) {
				if (this.pendingAckId > 0) {
					packet.setAck((short) (this.pendingAckId & 0XFFFF));
					FileLogger.info("Send ACK: " + this.lastAckSent + " --> " + this.pendingAckId +
							((this.pendingAckId - this.lastAckSent) != 1 ? (" !!!!! " + (this.pendingAckId - this.lastAckSent)) : ""));
					this.lastAckSent = this.pendingAckId;
					this.pendingAckId = -1;
				}
			}

			// process op
			if (op != null) {
				// append sequence & ttl
				packet.ttl = op.ttl;
				if (op.needSequence || op.listener != null) {
					packet.setSequence(nextPacketId());
				}

				// set up flags
				if (op.compress && !op.raw) {
					packet.addFlags(32);
				}
				if (op.encrypt && !op.raw) {
					if (this.securityContext != null) {
						packet.addFlags(16);
					}
				}

				// append payload & extra
				if (op.payload != null) {
					packet.setPayload(op.payload);
				}
				if (op.extra != null) {
					packet.setExtra(op.extra);
				}
				 if (op.payload == null && op.extra == null) {
					FileLogger.info("Send Push Packet1: pure ack: " + packet.ackId + ", " + packet.toString() + ", ttl="
							+ packet.ttl + ", state: " + this.pushState);
					this.needReceivePulse = true;
					FileLogger.info("Morgan Pulse sendOutgoingPacket send pp, set mNeedReceivePulse = true, "
							+ "pp:" + packet.toString()+", op.priority:"+op.priority);
					if(this.handler != null){
						// restart the pulse check
						this.handler.removeCallbacks(this.checkPulseTask);
						this.handler.postDelayed(this.checkPulseTask, 123000L);
					}
				} else if(op.priority != 5)
					FileLogger.info("TID: " + this.threadId + ", Send Push Packet: " + packet.toString() + ", ttl="
							+ packet.ttl + ", state: " + this.pushState);

				packet.listener = op.listener;
				packet.listenerToken = op.listenerToken;
			} else {
				// set ttl
				packet.ttl = 32L;
				// set sequence : not needed for pure ack request
				FileLogger.info("Send Push Packet2: pure ack: " + packet.ackId + ", " + packet.toString());
			}

			// save to sent queue.
			if (this.output != null) {
				// end as NON-sent packet
				boolean noSentQueue = true;

				// check whether do save
				if (packet.hasSequence() && op != null) {
					if (!op.raw) {
						this.sentQueue.addLast(packet);
						noSentQueue = false;
					}
				}

				packet.sendTime = packet.lastSendTime = SystemClock.elapsedRealtime();

				// write out:
				if (!this.writeStarted) {
					synchronized (this.writer) {
						synchronized (this.output) {
							byte[] buf = new byte[128 * 1024];
							int len = -1;
							ByteSink sink = new ByteSink();
							try{
								sink.attach(buf, 0, buf.length);
								packet.write(sink, this.securityContext);
								len = sink.length();
							}catch (Throwable e) {
								FileLogger.infoWithThrowable("failed to write push packet", e);
							}finally {
								sink.detach(buf);
							}

							if (len <= 0) {
								throw new IOException("bad packet, could not be sent");
							}

							InetSocketAddress peer = (InetSocketAddress) this.socket.getRemoteSocketAddress();
							int startPos = SpellDictionary.encodePort((short)len, peer, true);
							int index = SpellDictionary.computeIndex((short)len, peer, true);
							this.output.write((byte) (0x80 | ((0XFF00 & startPos) >> 8)));
							this.output.write((byte) (0XFF & startPos));
							this.writer.setStartPosition(index);
							this.writer.write(buf, 2, len - 2);
							this.writer.flush();
							this.writer.shiftBaseOffset(2L);
						}
					}
				} else {
					synchronized (this.writer) {
						packet.write(this.writer, this.securityContext);
						this.writer.flush();
					}
				}
				this.writeStarted = true;

				// clear memory (only for non-sent packet)
				if (noSentQueue) {
					packet.recycle();
				}
			} else {
				FileLogger.error("error! socket stream is closed, could not send: " + packet.toString());
			}

			// reset as sent
			packet.sendTime = packet.lastSendTime = SystemClock.elapsedRealtime();
			this.packetsSent++;
			this.lastWriteTime = packet.lastSendTime;

			if (debugEnabled) {
				FileLogger.info("TID: " + this.threadId + " total send bytes: " + this.writer.getBytesProcessed());
			}
			return true;
		}
	}

	public void flushOutgoing() {
		try {
			this.sendScheduled = true;
			try {
				while (this.sendNextPacket())
					; // send every thing left
				if (this.output != null) {
					try {
						this.output.flush();
					} catch (Throwable err) {
						// flush errors are ignored here
					}
				}
			} catch (Throwable err) {
				FileLogger.error("TID: " + this.threadId + ", error when send push packet, force re-connect ...", err);
				disconnect(0, err);
			}
		} finally {
			this.sendScheduled = false;
		}

		if (!this.sentQueue.isEmpty() || this.pendingAckId > 0) {
			FileLogger.info("TID: " + this.threadId + ", schedule pending ack check ... pending=" + this.sentQueue.size());
			schedulePendingCheck();
		}
	}

	private volatile boolean sendScheduled = false;

	public void requestSend() {
		this.controller.reportQuality(this, 1.0f);
		if (!this.running) {
			// no more job
			FileLogger.info("not running any more, ignore request");
			return;
		}

		if (this.pushState != 3) {
			final long now = SystemClock.elapsedRealtime();
			if ((now - this.connectTime) < 123000L) {
				FileLogger.info("TID: " + this.threadId + ", push channel not established. pending ... ");
				schedulePendingCheck();
			} else {
				// could not establish push in time, close & reconnect
				FileLogger.info("could not establish push with in 123.0 seconds, close & reconnect...");
				this.serverNotResponding = true;
				stopChannel(0, new SocketTimeoutException("EPUSHREGTIMEOUT"));
				fakeHttpMode = true;
				FileLogger.info("Morgan FakeHttp set TRUE, could not establish push! this:"+this);
			}
			return;
		}

		// ask all other waiting queue to flush output data
		if (!this.sendScheduled) {
			this.sendScheduled = true;
			this.controller.scheduleProbe(this, 0L);
		}
	}

	public void checkResend() {
		if (!this.running) {
			// no more job
			FileLogger.info("not running any more, skip check for resent");
			return;
		}

		if (!this.sentQueue.isEmpty() || this.pendingAckId > 0 || this.pushState != 3) {
			FileLogger.info("TID: " + this.threadId + ", pending: " + this.sentQueue.size()
					+ ", pendingAck: " + this.pendingAckId + ", pushState: " + this.pushState);
			requestSend();
		}
	}

	private void schedulePendingCheck() {
		// schedule after 5 seconds
		this.controller.scheduleReset(this, 5000L);
		this.controller.reportQuality(this, 5.0f);
	}

	private static SecretKey generateAesKey() {
		SecretKey secretKey = null;
		try {
			int appropriateKeySize = Math.min(256, Cipher.getMaxAllowedKeyLength("AES"));
			appropriateKeySize = Math.max(appropriateKeySize, 128);
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(appropriateKeySize);
			secretKey = kgen.generateKey();
		} catch (Exception e) {
			FileLogger.error("Failed to generate the aes key.");
		}
		return secretKey;
	}

	public static Certificate loadCertificate(boolean defaultCert) {
		final NetworkConfig bdConfig = DownloadManager.getInstance().getConfig();
		if (defaultCert) {
			return bdConfig.getCertificate("evbenex-push-main");
		} else {
			return bdConfig.getCertificate("evbenex-push-alternative");
		}
	}

	public synchronized SecretKey getKey() {
		if (pushKey == null) {
			pushKey = generateAesKey();
		}
		return pushKey;
	}

	long nextConnectionCount() {
		// load from the stats store (default to 512)
		final long count = this.statsStore.get("key.push.connection_count", 512L);
		this.statsStore.put("key.push.connection_count", count + 1L);
		this.statsStore.commit();
		return count;
	}

	void reportYesterdayEvents(final boolean newDay) {
		ThreadDispatcher.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final CallReporter lastDetect = (CallReporter) KeyValueStore.getInstance().get("dalveno.events");
					if (lastDetect != null) {
						lastDetect.analyzeEvents(true, newDay);
					}
				} catch (Throwable err) {
					FileLogger.error("failed analyze yesterday data", err);
				}
			}
		});
	}

	void sendReportEvent(Bundle bundle) {
		Context context = AppContext.get();
		Intent androidIntent = new Intent("dalveno.actions.PUSH_REPORT_EVENTS");
		androidIntent.setClassName(context, "com.dalveno.svc.DalvenoUiService");
		androidIntent.putExtras(bundle);
		if (!ServiceStarter.startServiceSafely(context, androidIntent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			FileLogger.info("[startService] failed, try JobIntentService");
			try {
				Intent intent = new Intent("dalveno.actions.PUSH_REPORT_EVENTS");
				intent.setClassName(context, "com.dalveno.svc.DalvenoUiJobIntentService");
				intent.putExtras(bundle);

				Class<?> jobIntentServiceClass = Class.forName("com.dalveno.svc.DalvenoUiJobIntentService");
				Method enqueueWork = jobIntentServiceClass.getMethod("enqueueWork", Context.class, Intent.class);
				enqueueWork.invoke(null, context, intent);
			} catch (Exception ex) {
				FileLogger.error("can not start DalvenoUiJobIntentService", ex);
			}
		}
	}

	public void shutdown() {
		stopChannel(0, new Throwable("ESHUTDOWNCLEAN"));
	}

	public void stopChannel(int pushDown, Throwable t) {
		try {
			this.running = false;
			disconnect(pushDown, t);
			interrupt();
		} catch (Throwable err) {
			FileLogger.infoWithThrowable("unable to stop push cleanly. interrupt push thread error : " + this.threadId, err);
		}
	}


	// set when a pulse was sent and its answer is still expected
	private boolean needReceivePulse=false;
	private Runnable checkPulseTask = new Runnable() {
		@Override
		public void run() {
			if (needReceivePulse && controller != null) {
				FileLogger.info("Morgan Pulse mCheckPulseRunnable do reconnect!");
				running = false;
				pushState = 0;
				controller.schedulePing(PushConnectionThread.this, 0L);
			} else {
				FileLogger.info("Morgan Pulse mCheckPulseRunnable mNeedReceivePulse:" + needReceivePulse
						+ ", mController:" + controller);
			}
		}
	};
}
