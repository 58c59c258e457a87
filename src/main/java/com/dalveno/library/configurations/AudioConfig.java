/*
 * Holds one device's audio tuning: record and play modes, gains, noise-reduction and low-pass
 * levels, the AEC mode and a record/play offset. getInstance runs detectInstance once per process.
 * It tries, in order, a debug file, the copy cached in settings preferences, a plain JSON asset
 * when develAssets is set, an encrypted asset, and then bundled defaults on newer platforms; if
 * none applies, the result is null. Asset-loaded configs go through setInstance, which caches them
 * in preferences together with the app version code, so a version change invalidates the cache.
 * parse builds a config from JSON text, toJson renders one for logging, and readExternal and
 * writeExternal share one fixed binary field order.
 */
package com.dalveno.library.configurations;

import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.AppInfo;
import ai.evroza.videochat.AudioConfigLoader;
import ai.evroza.videochat.DebugSettings;
import ai.evroza.videochat.DeviceInfo;
import ai.evroza.videochat.DigestUtil;
import ai.evroza.videochat.KeyValueStore;
import ai.evroza.videochat.CachingPreferences;
import ai.evroza.videochat.SettingsService;
import ai.evroza.videochat.StorageDirs;

import android.os.Build;
import android.text.TextUtils;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioConfig implements Externalizable {
	
	/**
	 * Cleared after the first detection, so a null result is never retried and getInstance keeps
	 * returning null until setInstance supplies one.
	 */
	static boolean needsLoad = true;
	/**
	 * Also replaced by setInstance, which the asset branches of detectInstance call before
	 * returning.
	 */
	static AudioConfig instance = null;
	
	public long timestamp = -1L;
	public int client = 0; // built in code version
	public String tag = null;
	public String model = null;
	public String deviceName = null;
	public String fingerprint = null;
	public String match = "DEFAULT";
	
	public int record = 1;
	public int recordGain = 0;
	public int recordGainHF = 0;
	public int recordNR = 2;
	public int recordLPF = 0;
	public double recordLevel = 1.0;
	public String aec = "aec";
	public int play = 0;
	public int playGain = 0;
	public int playGainHF = 0;
	public int playNR = 2;
	public int playLPF = 1;
	public int recordPlayOffset = 0;
	
	/**
	 * Both flags are read during detection, which runs only once. They must therefore be set
	 * before the first getInstance call to have any effect.
	 */
	public static boolean debugMode = false;
	public static boolean develAssets;
	
	/**
	 * Shares the class lock with setInstance, so concurrent first calls run detection only once.
	 */
	public static synchronized AudioConfig getInstance() {

		// 1. detect config only once
		if ((instance == null) && needsLoad) {
			instance = detectInstance();
			needsLoad = false;
		}

		// 2. return existing instance
		return instance;
	}
	
	/**
	 * Each source returns as soon as it yields a config. The tag records the source ("debug",
	 * "assets-devel" or "assets"), while a cached copy keeps whatever tag it was stored with.
	 */
	private static synchronized AudioConfig detectInstance() {

		String model = Build.MODEL.trim();
		String devic = Build.DEVICE.trim();

		String buil = AudioConfigLoader.getBuildDescription();
		String fingerprint = AudioConfigLoader.getSanitizedFingerprint();
		// manuf is used only in the log line below; the defaults decision later recomputes the
		// manufacturer with a null check.
		String manuf = "manufacturer." + Build.MANUFACTURER.trim().toLowerCase();

		FileLogger.info("searching config for: " + //
				"model: [" + model + "], " + //
				"device: [" + devic + "], " + //
				"fingerprint: [" + fingerprint + "], "
				+ //
				"manufacturer: [" + manuf + "], " + //
				"os: [" + buil + "]");

		// 1. check special config from a SDCard file, only honors it in debug
		// mode

		if (debugMode) {
			final File deviceConfigFile = new File(StorageDirs.getAppDir(),
					"audio.json");
			// The single-pass do/while lets each failed check break out to the preference lookup
			// below.
			do {
				if (!deviceConfigFile.exists()) {
					break;
				}
				if (!deviceConfigFile.isFile()) {
					break;
				}

				FileLogger.info("debug add on activated, scan config from sd card, check: "
						+ deviceConfigFile);

				final AudioConfig deviceConfig = AudioConfigLoader
						.loadConfigFile(deviceConfigFile);
				if (deviceConfig == null) {
					break;
				}
				// The file is ignored unless its client value equals the running version code, so
				// a file written for another build never applies.
				if (deviceConfig.client != AppInfo.getVersionCode()) {
					break;
				}
				
				deviceConfig.tag = "debug"; // upgrade tag name for external
											// using
				FileLogger.info("config loaded from sd card: "
						+ deviceConfig.toJsonString());
				// Debug actions are switched on as a side effect only when the file is accepted.
				// The config is returned without setInstance, so it is never cached.
				DebugSettings.debugActions = true;

				deviceConfig.model = Build.MODEL;
				deviceConfig.deviceName = Build.DEVICE;
				deviceConfig.fingerprint = Build.FINGERPRINT; // DO NOT USE
																// getSanitizedFingerprint()
				deviceConfig.client = AppInfo.getVersionCode();
				deviceConfig.timestamp = -1;

				return deviceConfig;
			} while (false); // try once
		}

		// 2. check cached device config from KVS

		try {

			FileLogger.info("check config from SP");
			// If the settings service or preferences cannot be obtained, the exception is caught
			// below and detection moves on to the assets.
			final SettingsService svc = (SettingsService) KeyValueStore.getInstance().get(
					"dalveno.svc.settings");
			final CachingPreferences prefs = svc
					.getPreferences("dalveno.data.settings");

			AudioConfig deviceConfig = null;

			do {

				if (!prefs.contains("key_audio_config")) {
					break;
				}
				deviceConfig = (AudioConfig) prefs.get(
						"key_audio_config", (Externalizable) null);
				if (deviceConfig == null) {
					break;
				}

				final int ver = prefs.getInt(
						"key_audio_config_asset_version", 0);
				// The cache is dropped when the stored version differs from the running one, or
				// when it equals 500. For example, stored 41 with app version 42 removes both keys
				// and falls through to the assets, which store a fresh copy.
				if (ver != AppInfo.getVersionCode() || ver == 500) {

					FileLogger.info("it seems app updated or debug version, refresh device config from assets");

					prefs.remove("key_audio_config");
					prefs.remove("key_audio_config_asset_version");

					deviceConfig = null;
				}

			} while (false);

			// use cached version?

			if (deviceConfig != null) {
				FileLogger.info("device config loaded from kvs");
				return deviceConfig;
			}
		} catch (final Throwable e) {
			// This checks AudioConfigLoader's debugMode flag, not this class's: in that mode the
			// failure is logged without a stack trace.
			if (AudioConfigLoader.debugMode) {
				FileLogger.info("unable to load device config from kvs, ignored");
			} else {
				FileLogger.infoWithThrowable(
						"unable to load device config from kvs", e);
			}
		}

		// 2. nope, refresh version, load assets file again

		// if it's marked develAssets, always load assets from plain text
		// instead of from encrypted ones.

		if (develAssets) {

			FileLogger.info("check config from plain text asset");

			AudioConfig deviceConfig = null;
			try {
				// Any exception leaves deviceConfig null, so detection falls through to the
				// encrypted asset.
				deviceConfig = AudioConfigLoader.loadManufacturerJsonConfig();
			} catch (final Exception e) {
				// ignore
			}

			if (deviceConfig != null) {

				deviceConfig.tag = "assets-devel"; // upgrade tag name for
													// external using
				deviceConfig.model = Build.MODEL;
				deviceConfig.deviceName = Build.DEVICE;
				deviceConfig.fingerprint = AudioConfigLoader.getSanitizedFingerprint();
				deviceConfig.client = AppInfo.getVersionCode();
				deviceConfig.timestamp = -1;

				FileLogger.info("load plain text device config from asset: "
						+ deviceConfig.toJsonString());
				// Stores the config as the instance and persists it; getInstance then assigns the
				// same object again.
				setInstance(deviceConfig);

				return deviceConfig;
			}
		}

		AudioConfig deviceConfig = null;
		try {
			FileLogger.info("check config from encrypted asset");
			deviceConfig = AudioConfigLoader.loadManufacturerCfgConfig();
		} catch (final Exception e) {
			// ignore
		}

		if (deviceConfig != null) {

			deviceConfig.tag = "assets"; // upgrade tag name for external using
			deviceConfig.model = Build.MODEL;
			deviceConfig.deviceName = Build.DEVICE;
			deviceConfig.fingerprint = AudioConfigLoader.getSanitizedFingerprint();
			deviceConfig.client = AppInfo.getVersionCode();
			deviceConfig.timestamp = -1;

			FileLogger.info("device config loaded");
			setInstance(deviceConfig);

			return deviceConfig;
		}
		// 3. nope, use default, only for enough new platforms
		
		String manufacturer ;
		if (Build.MANUFACTURER != null) {
			manufacturer = Build.MANUFACTURER.trim().toLowerCase();
		} else {
			manufacturer = "" ;
		}
		boolean useDefaults = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Defaults apply only on API 23 or later, with a non-empty manufacturer and a
			// DeviceInfo.getBuildAge() above 1536000. Manufacturer "oppo" is excluded regardless,
			// so API 28 on "oppo" gives false, and any device below API 23 ends up with null.
			if(TextUtils.isEmpty(manufacturer) || DeviceInfo.getBuildAge() <= 1536000L) {
				useDefaults = false;
			}
			switch (manufacturer) {
			case "oppo":
				useDefaults = false ;
				break ;
			}
		} else {
			useDefaults = false ;
		}
		
		if(useDefaults) {
			// If neither default asset loads, the in-code default from AudioConfigLoader is used.
			// Unlike the asset results, that one is not passed to setInstance.
			deviceConfig = loadDefault();
			if (deviceConfig == null) {
				FileLogger.info("can not load default config from asset");
				deviceConfig = AudioConfigLoader.getDefaultConfig();
			}
			FileLogger.info("device config loaded from program defaults");
		}

		// May log and return null when defaults are not allowed.
		FileLogger.info("config found for the device " + deviceConfig);

		return deviceConfig;
	}

	/**
	 * Mirrors the manufacturer asset lookup using the default assets: plain JSON only under
	 * develAssets, then encrypted. Each success is cached through setInstance, and null means both
	 * failed.
	 */
	private static AudioConfig loadDefault() {
		AudioConfig deviceConfig = null;
		if (develAssets) {

			FileLogger.info("check config from plain text asset");

			try {
				deviceConfig = AudioConfigLoader.loadDefaultJsonConfig();
			} catch (final Exception e) {
				// ignore
			}

			if (deviceConfig != null) {

				deviceConfig.tag = "assets-devel"; // upgrade tag name for
													// external using
				deviceConfig.model = Build.MODEL;
				deviceConfig.deviceName = Build.DEVICE;
				deviceConfig.fingerprint = AudioConfigLoader.getSanitizedFingerprint();
				deviceConfig.client = AppInfo.getVersionCode();
				deviceConfig.timestamp = -1;

				FileLogger.info("load plain text defalut device config from asset: "
						+ deviceConfig.toJsonString());
				setInstance(deviceConfig);

				return deviceConfig;
			}
		}
		try {
			FileLogger.info("check config from encrypted asset");
			deviceConfig = AudioConfigLoader.loadDefaultCfgConfig();
		} catch (final Exception e) {
			// ignore
		}

		if (deviceConfig != null) {

			deviceConfig.tag = "assets"; // upgrade tag name for external using
			deviceConfig.model = Build.MODEL;
			deviceConfig.deviceName = Build.DEVICE;
			deviceConfig.fingerprint = AudioConfigLoader.getSanitizedFingerprint();
			deviceConfig.client = AppInfo.getVersionCode();
			deviceConfig.timestamp = -1;

			FileLogger.info("defalut device config loaded");
			setInstance(deviceConfig);

			return deviceConfig;
		}
		return null;
	}

	/**
	 * Returns the previous instance. The in-memory instance is replaced before persisting, so a
	 * write failure is only printed. A null argument throws NullPointerException at the tag check,
	 * after instance has already been set to null.
	 */
	public static synchronized AudioConfig setInstance(
			final AudioConfig instance1) {

		final AudioConfig originalValue = instance;

		instance = instance1;

		if ("debug".equals(instance1.tag)) {
			FileLogger.info("do not write debug config to kvs");
			return originalValue;
		}

		try {
			final SettingsService svc = (SettingsService) KeyValueStore.getInstance().get(
					"dalveno.svc.settings");
			final CachingPreferences prefs = svc
					.getPreferences("dalveno.data.settings");

			prefs.put("key_audio_config", instance1);
			// The version stored here is what detectInstance compares against the running version
			// to decide whether the cached config is still valid.
			prefs.putInt("key_audio_config_asset_version",
					AppInfo.getVersionCode());
		} catch (final Throwable e) {
			e.printStackTrace();
		}

		return originalValue;
	}

	/**
	 * Malformed JSON prints the exception and yields null; valid JSON goes through fromJson.
	 */
	public static AudioConfig parse(final String input) {
		JSONObject json;
		try {
			json = new JSONObject(input);
		} catch (final JSONException e) {
			e.printStackTrace();
			return null;
		}

		return fromJson(json, input);
	}

	private static AudioConfig fromJson(final JSONObject obj,
			final String rawJsonString) {
		// Tuning keys missing from the JSON take their values from the in-code default. model,
		// deviceName, fingerprint, client and match have no such fallback and become "" or 0; for
		// example {"record":3} gives record 3, play from the default and match "".
		final AudioConfig reference = AudioConfigLoader.getDefaultConfig();
		final AudioConfig config = new AudioConfig();

		// The tag is the SHA-1 of the exact input text, so identical text always gives the same
		// tag, while a whitespace change gives a new one.
		config.tag = DigestUtil.sha1Utf8(rawJsonString);
		config.timestamp = System.currentTimeMillis();

		config.model = obj.optString("model");
		config.deviceName = obj.optString("deviceName");
		config.fingerprint = obj.optString("fingerprint");
		config.client = obj.optInt("client");
		config.match = obj.optString("match");
		config.aec = obj.optString("aec", reference.aec);
		config.record = obj.optInt("record", reference.record);
		config.play = obj.optInt("play", reference.play);
		// The JSON key read here is "offset", but toJson writes "recordPlayOffset", "name" and
		// "ts". So toJson output fed back to parse does not restore recordPlayOffset, deviceName
		// or timestamp.
		config.recordPlayOffset = obj.optInt("offset", reference.recordPlayOffset);
		config.recordLevel = obj.optDouble("recordLevel", reference.recordLevel);
		config.recordGain = obj.optInt("recordGain", reference.recordGain);
		config.playGain = obj.optInt("playGain", reference.playGain);
		config.recordGainHF = obj.optInt("recordGainHF", reference.recordGainHF);
		config.playGainHF = obj.optInt("playGainHF", reference.playGainHF);
		config.recordLPF = obj.optInt("recordLPF", reference.recordLPF);
		config.playLPF = obj.optInt("playLPF", reference.playLPF);
		config.recordNR = obj.optInt("recordNR", reference.recordNR);
		config.playNR = obj.optInt("playNR", reference.playNR);

		return config;
	}

	/**
	 * Any failure while building the object logs "failed" and returns null, which toJsonString
	 * passes on as null.
	 */
	public JSONObject toJson() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("tag", tag);
			json.put("ts", timestamp);
			json.put("model", model);
			json.put("name", deviceName);
			json.put("fingerprint", fingerprint);
			json.put("client", client);
			json.put("match", match);
			json.put("aec", aec);
			json.put("record", record);
			json.put("play", play);
			json.put("recordPlayOffset", recordPlayOffset);
			json.put("recordLevel", recordLevel);
			json.put("recordGain", recordGain);
			json.put("playGain", playGain);
			json.put("recordGainHF", recordGainHF);
			json.put("playGainHF", playGainHF);
			json.put("recordLPF", recordLPF);
			json.put("playLPF", playLPF);
			json.put("recordNR", recordNR);
			json.put("playNR", playNR);
			return json;
		} catch (final Throwable e) {
			FileLogger.info("failed");
			return null;
		}
	}

	public String toJsonString() {
		final JSONObject json = toJson();
		if (json == null) {
			return null;
		}
		return json.toString();
	}

	@Override
	public void readExternal(final ObjectInput input) throws IOException,
			ClassNotFoundException {
		// The stream must start with this class's name and format version 1; anything else throws
		// before any field is read.
		final String clazz = input.readUTF();
		if (!getClass().getName().equals(clazz)) {
			throw new ClassNotFoundException("expect: " + getClass().getName()
					+ ", got: " + clazz);
		}

		final int version = input.readInt();
		if (version != 0x01) {
			throw new RuntimeException("bad version code from stream");
		}

		// Fields are read in exactly the order writeExternal writes them, so changing either
		// method requires the same change in the other.
		tag = input.readUTF();
		timestamp = input.readLong();
		model = input.readUTF();
		deviceName = input.readUTF();
		fingerprint = input.readUTF();
		client = input.readInt();
		match = input.readUTF();
		aec = input.readUTF();
		record = input.readInt();
		play = input.readInt();
		recordPlayOffset = input.readInt();
		recordLevel = input.readDouble();
		recordGain = input.readInt();
		playGain = input.readInt();
		recordGainHF = input.readInt();
		playGainHF = input.readInt();
		recordLPF = input.readInt();
		playLPF = input.readInt();
		recordNR = input.readInt();
		playNR = input.readInt();
	}

	@Override
	public void writeExternal(final ObjectOutput output) throws IOException {

		// writeUTF cannot write null, so tag, model, deviceName, fingerprint, match and aec must
		// all be non-null before this runs.
		output.writeUTF(getClass().getName());

		// This value must equal the version that readExternal accepts, or cached copies will fail
		// to load.
		output.writeInt(0x01);

		output.writeUTF(tag);
		output.writeLong(timestamp);
		output.writeUTF(model);
		output.writeUTF(deviceName);
		output.writeUTF(fingerprint);
		output.writeInt(client);
		output.writeUTF(match);
		output.writeUTF(aec);
		output.writeInt(record);
		output.writeInt(play);
		output.writeInt(recordPlayOffset);
		output.writeDouble(recordLevel);
		output.writeInt(recordGain);
		output.writeInt(playGain);
		output.writeInt(recordGainHF);
		output.writeInt(playGainHF);
		output.writeInt(recordLPF);
		output.writeInt(playLPF);
		output.writeInt(recordNR);
		output.writeInt(playNR);
	}
}
