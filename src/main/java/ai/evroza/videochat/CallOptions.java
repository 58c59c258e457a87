package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Random;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CallOptions {

	private static boolean disabled = false;
	private static boolean hifiAllowed = false;
	public static boolean voiceEnabled = false;

	public int networkType = 3;

	public String codec = "opus-8k-20";

	public int quality = 10;

	public Integer pushToTalk = 0;

	public String videoCodec = "video-not-supported";

	public Integer requestedAppId = 1;

	public String clientKey = null;

	public final CircularDeque<String> udpServers = new CircularDeque<String>(5);

	/**
	 * Starts at 48 (bits 4 and 5). The static block adds bit 3 unless low-end, always adds bit 11,
	 * and later adds bits 2 and 0 from a background thread.
	 */
	public static int capabilityBits = 48;
	public static boolean lowEndDevice = false;

	/**
	 * Copies capabilityBits at construction. Bits the background thread sets afterwards do not
	 * reach options built earlier.
	 */
	public Integer capability = capabilityBits;
	
	static{
		if (DeviceInfo.getCpuCoreCount() == 1 ) {
			Logger.info("Single Core CPU detected. treat as low end devices");
			lowEndDevice = true;
		} else if (DeviceInfo.getTotalMemory() < 512 * 1024) {
			Logger.info("low physical memory detected. treat as low end devices");
			lowEndDevice = true;
		}
		if(!lowEndDevice){
			capabilityBits = capabilityBits | 8;
		}
		capabilityBits = capabilityBits | 0x800;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Audio effect checks run on their own thread, so capabilityBits may lack bits 2 and 0
			// for a while after class load.
			new Thread() {
				@Override
				public void run() {
					try {
						if(!DeviceInfo.isAudioEffectBlocked() && AcousticEchoCanceler.isAvailable()){
							capabilityBits = capabilityBits | 4;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					try{
						if(!DeviceInfo.isAudioEffectBlocked() && AutomaticGainControl.isAvailable()){
							capabilityBits = capabilityBits | 1;
						}
					}catch(Throwable e){
						e.printStackTrace();
					}
					Logger.info("my capability resolved to: " + capabilityBits);
				};
			}.start();
		}
	}

	public Integer audioMode = 100;

	public Integer recordStream = 100;

	public JSONObject debug = null;

	public int networkDetail = -1;

	/**
	 * The argument is inverted: passing true clears the disabled flag.
	 */
	public static void setDisabled(boolean enabled) {
		disabled = !enabled;
	}

	public static void setHifiAllowed(boolean enabled) {
		hifiAllowed = enabled;
	}

	public static CallOptions fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}

		try {
			return parseJson(json);
		} catch (Throwable e) {
			Logger.error("Could not parse CallOptions from server: " + e);
		}
		return null;
	}

	private static CallOptions parseJson(JSONObject json) throws JSONException {
		CallOptions options = new CallOptions();
		// "net" is required. A missing key throws, and fromJson logs it and returns null. Note
		// that capability defaults to 1 here, not capabilityBits.
		options.networkType = json.getInt("net");
		options.codec = json.optString("codec", "opus-8k-20");
		options.quality = json.optInt("quality", 10);
		options.pushToTalk = json.optInt("ptt", 0);
		options.capability = json.optInt("capability", 1);

		// optString yields "" for a missing key, so videoCodec and clientKey become empty rather
		// than null.
		options.videoCodec = json.optString("videoCodec");
		options.debug = json.optJSONObject("debug");

		options.networkDetail = json.optInt("networkDetail", -1);
		options.requestedAppId = json.optInt("requestedAppId", 1);
		options.clientKey = json.optString("ckey");
		options.udpServers.clear();
		String udpServerList = json.optString("udpServers");
		if (!TextUtils.isEmpty(udpServerList)) {
			String[] ipList = udpServerList.split(";");
			for (String ip : ipList) {
				// Keeps only entries with a ':' after the first character.
				if (!TextUtils.isEmpty(ip) && ip.indexOf(':') > 0) {
					options.udpServers.add(ip);
				}
			}
		}
		return options;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		// join the udp servers into one ';' separated string
		String udpServerList = "";
		if (!udpServers.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < udpServers.size(); i++) {
				String udpServer = udpServers.get(i);
				if (!TextUtils.isEmpty(udpServer)) {
					buffer.append(';');
					buffer.append(udpServer);
				}
			}
			// Each entry was prefixed with ';', and substring(1) drops the first one. For example
			// ";a:1;b:2" becomes "a:1;b:2".
			if (buffer.length() > 1) {
				udpServerList = buffer.substring(1);
			}
		}
		// end convert

		try {
			json.putOpt("net", networkType);
			json.putOpt("codec", codec);
			json.putOpt("quality", quality);
			json.putOpt("ptt", pushToTalk);
			json.putOpt("capability", capability);

			json.putOpt("videoCodec", videoCodec);
			json.putOpt("debug", debug);

			json.putOpt("networkDetail", networkDetail);
			json.putOpt("requestedAppId", requestedAppId);
			json.putOpt("ckey", clientKey);
			if (!TextUtils.isEmpty(udpServerList)) {
				json.putOpt("udpServers", udpServerList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return json;
	}

	public static CallOptions merge(CallOptions mine, CallOptions them) {
		CallOptions result = new CallOptions();
		// If either side is null, the result is plain defaults, not a partial merge.
		if (mine == null || them == null) {
			return result;
		}

		// Takes the lower network type and quality, and the higher push-to-talk value.
		result.networkType = Math.min(mine.networkType, them.networkType);
		result.codec = negotiateList(mine.codec, them.codec, "opus-8k-20");
		result.quality = Math.min(mine.quality, them.quality);
		result.pushToTalk = Math.max(mine.pushToTalk, them.pushToTalk);

		result.capability = negotiateCapability(mine.capability, them.capability);
		if ((result.capability & 0x1000) == 0x1000) {
			// Both sides must carry a client key here, or length() throws. 65 is the version digit
			// plus 64 hex characters.
			if (mine.clientKey.length() == 65 && them.clientKey.length() == 65) {
				result.clientKey = negotiateVersion(mine.clientKey, them.clientKey);
				if (result.clientKey == null) {
					// invalid key, turn off bit 12
					result.capability &= ~0x1000;
				} else {
					// valid key, turn on bit 12
					result.capability |= 0x1000;
				}
			} else {
				result.capability &= ~0x1000;
				result.clientKey = null;
			}
		}

		result.videoCodec = negotiateList(mine.videoCodec, them.videoCodec, "video-not-supported");

		if (them.debug != null) {
			if (them.debug.has("audioMode")) {
				result.audioMode = them.debug.optInt("audioMode");
			}
			if (them.debug.has("recordStream")) {
				result.recordStream = them.debug.optInt("recordStream");
			}
		}

		// networkDetail always comes from our side.
		result.networkDetail = mine.networkDetail;

		if (MessageTypes.isValidType(them.requestedAppId)) {
			result.requestedAppId = negotiateAppId(mine.requestedAppId, them.requestedAppId);
		}

		// The merged list keeps order: our servers first, then theirs, with duplicates dropped.
		if (!them.udpServers.isEmpty()) {
			LinkedHashSet<String> udpServerSet = new LinkedHashSet<String>();
			String[] mineArray = new String[mine.udpServers.size()];
			String[] themArray = new String[them.udpServers.size()];
			Collections.addAll(udpServerSet, mine.udpServers.toArray(mineArray));
			Collections.addAll(udpServerSet, them.udpServers.toArray(themArray));
			result.udpServers.clear();
			result.udpServers.addAll(udpServerSet.toArray(new String[udpServerSet.size()]));
			Logger.info("merged udp server list: " + udpServerSet);
		} else {
			result.udpServers.clear();
		}
		return result;
	}

	/**
	 * Example: mine 0x0C85 and them 0x0C80. Low bits give 0x05, bit 10 is the highest shared bit
	 * in 10..7, and bit 11 is shared, so the result is 0x0C05.
	 */
	public static int negotiateCapability(int mine, int them) {
		// keep my low 7 bits, then add the highest shared bit of 10..7 and the shared bits 11 and 12
		int lowBits = (int) (Math.pow(2.0, 7.0) - 1) & mine;
		int result = mine & them;

		return setBitsDownTo(12, 12, result, setBitsDownTo(11, 11, result, setBitsDownTo(10, 7, result, lowBits)));
	}

	/** True when flag and bits share a set bit */
	private static boolean hasBit(int flag, int bits) {
		return (flag & bits) != 0;
	}

	private static int negotiateAppId(int mine, int them) {
		if (7 != them) {
			return 1;
		}

		if (VideoSupportUtils.getUnsupportedReason() == 0) {
			return them;
		}
		return 1;
	}

	/**
	 * Sets only the highest bit from start down to end that is present in mask, then stops. With
	 * start equal to end, it copies that single bit.
	 */
	private static int setBitsDownTo(int start, int end, int mask, int result) {
		for (int i = start; i >= end; i--) {
			int flag = 1 << i;
			if (hasBit(flag, mask)) {
				result |= flag;
				break;
			}
		}
		return result;
	}

	/**
	 * @return Either mine, or them value
	 */
	private static String negotiateList(String mine, String them, String defaultValue) {
		if (TextUtils.isEmpty(mine) || TextUtils.isEmpty(them)) {
			return defaultValue;
		}

		String[] items1 = mine.split(";");
		String[] items2 = them.split(";");
		if (items1 == null || items2 == null || items1.length == 0 || items2.length == 0) {
			return defaultValue;
		}

		// Our order decides: the first of our entries matching any of theirs wins. "*" on one side
		// takes the other side's entry, and "*" on both gives the default.
		for (String item1 : items1) {
			if (TextUtils.isEmpty(item1)) {
				continue;
			}
			boolean my_1_star = "*".equals(item1);

			for (String item2 : items2) {
				boolean their_1_star = "*".equals(item2);

				if (my_1_star && their_1_star) {
					return defaultValue;
				}
				if (my_1_star) {
					return item2;
				}
				if (their_1_star) {
					return item1;
				}
				if (!TextUtils.isEmpty(item2)) {
					if (item1.equals(item2)) {
						return item1;
					}
				}
			}
		}

		return defaultValue;
	}

	private static String negotiateVersion(String myClientKey, String theirClientKey) {
		if (TextUtils.isEmpty(myClientKey) || TextUtils.isEmpty(theirClientKey)) {
			return null;
		}

		// A non-digit first character makes Integer.valueOf throw.
		String myKey = myClientKey.substring(0, 1);
		String myVersion = myClientKey.substring(1);

		String theirKey = theirClientKey.substring(0, 1);
		String theirVersion = theirClientKey.substring(1);

		// Only key versions 2 and above negotiate. Anything lower returns null, which clears bit
		// 12 in merge.
		if (Integer.valueOf(myKey).intValue() >= 2 && Integer.valueOf(theirKey).intValue() >= 2) {
			StringBuilder sb = new StringBuilder();
			// Each part is compared as a string, so the result can pair one side's key digit with
			// the other side's remainder.
			if (myKey.compareTo(theirKey) < 0) {
				sb.append(myKey);
			} else {
				sb.append(theirKey);
			}

			if (myVersion.compareTo(theirVersion) < 0) {
				sb.append(myVersion);
			} else {
				sb.append(theirVersion);
			}
			return sb.toString();
		}

		return null;
	}

	public static CallOptions forCurrentNetwork(int p2proxy, JSONObject debug) {
		CallOptions self = new CallOptions();
		NetworkInfo info = NetworkMonitor.getNetworkInfo();
		int type = getNetworkType();
		if (info != null) {
			self.networkDetail = info.getSubtype();
		}
		Logger.info("detailed network type: " + self.networkDetail);

		switch (type) {
		case 1:
			self.networkType = 1;
			self.codec = "opus-8k-20";
			self.quality = 5;
			self.pushToTalk = 0;
			self.debug = debug;
			self.videoCodec = self.getVideoCodec();
			break;

		case 2:
			self.networkType = 2;
			if (!lowEndDevice && hifiAllowed && !disabled) {
				Logger.info("Force hifi voice in 3g");
				self.codec = "opus-16k-20;opus-8k-20";
				self.quality = 6;
			} else {
				self.codec = "opus-8k-20";
				self.quality = 5;
			}
			self.videoCodec = self.getVideoCodec();
			self.pushToTalk = 0;
			self.debug = debug;
			break;

		case 3:
			self.networkType = 3;
			Logger.info("LOW_END_DEVICE: " + lowEndDevice + ", DISABLED: " + disabled);
			if (!lowEndDevice && !disabled) {
				Logger.info("try hifi mode");
				self.codec = "opus-16k-20;opus-8k-20";
				self.quality = 8;
			} else {
				self.codec = "opus-8k-20";
				self.quality = 8;
			}
			self.videoCodec = self.getVideoCodec();
			self.pushToTalk = 0;
			self.debug = debug;
			break;

		default:
			self.networkType = 1;
			self.codec = "opus-8k-20";
			self.quality = 4;
			self.pushToTalk = 0;
			self.debug = debug;
			self.videoCodec = self.getVideoCodec();
			break;
		}
		self.requestedAppId = p2proxy;
		// Always advertise bit 12 with a fresh key prefixed "2". merge keeps the bit only if the
		// peer offers a compatible key.
		self.capability = self.capability | 0x1000;
		self.clientKey = "2" + generateAesKey();

		String[] server = NetworkEngine.getInstance().getServers();
		Random random = HostConfig.random;
		boolean online = NetworkEngine.getInstance().isOnline();
		if (server != null && server.length > 0) {
			self.udpServers.add(server[0]);
			if (server.length == 2) {
				self.udpServers.add(server[1]);
			} else if (server.length == 3) {
				self.udpServers.add(server[1]);
				if(online){
					self.udpServers.add(server[2]);
				}
			} else if (server.length > 3) {
				// Draws only indices 1..length-2. With 5 servers that is entries 1 to 3; index 0
				// was already added, and the last entry is never picked on this path.
				int i = random.nextInt(server.length-2)+1;
				self.udpServers.add(server[i]);
				if(online){
					// draw again until a different server is picked
					while(i == (i = random.nextInt(server.length-2)+1)){}
					self.udpServers.add(server[i]);
				}
			}
		}
		return self;
	}

	/**
	 * Returns 3 for wifi and also when no cached type matches, 2 when isCached3G is true, and 1
	 * when isCached2G is true.
	 */
	public static int getNetworkType() {
		boolean hasNetwork = NetworkMonitor.isCachedWifi();
		int type = 3;
		if (!hasNetwork) {
			boolean is4g = NetworkMonitor.isCached3G();
			if (is4g) {
				type = 2;
			} else {
				boolean is2g = NetworkMonitor.isCached2G();
				if (is2g) {
					type = 1;
				}
			}
		}
		return type;
	}

	private String getVideoCodec() {
		int reason = VideoSupportUtils.getUnsupportedReason();
		String videoCodec = null;
		if (reason == 0) {
			videoCodec = "h264-fec2;h264-fec1";
		} else {
			videoCodec = "video-not-supported";
		}
		return videoCodec;
	}

	@Override
	public String toString() {
		return "CallOptions [" + "net=" + networkType + ", detail=" + networkDetail + ", codec=" + codec
				+ ", quality=" + quality + ", pushToTalk=" + pushToTalk + ", videoCodec=" + videoCodec
				+ ", requestedAppId=" + requestedAppId + ", capability="
				+ Integer.toBinaryString(capability) + ", debug=" + debug + "]";
	}

	public String toJsonString() {
		JSONObject json = toJson();
		return json != null ? json.toString() : null;
	}

	private static String generateAesKey() {
		SecretKey key = null;
		try {
			KeyGenerator keyGen;

			keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256);
			key = keyGen.generateKey();
		} catch (Exception e) {
			Logger.error("Failed to generate the aes key.");
		}

		// 32 key bytes give 64 hex characters, so with the "2" prefix the key is 65 long, as merge
		// requires. Returns null if generation fails.
		return key != null ? HexCodec.toHexString(key.getEncoded()).trim() : null;
	}
}
