/*
 * Works out the audio configuration for the running device. It either builds a fallback from Build
 * fields, or reads asset files under device/, first the one named after the lowercase manufacturer
 * and then others. The .cfg files are decrypted with the public key of the app's signing
 * certificate before parsing, while .json files are parsed as they are. Each line has the form
 * identifier|value and is matched against the hashed fingerprint, the model or device name, or a
 * manufacturer.<name> key. The *Default* loaders look only for a default:value line instead.
 * Fingerprint results are cached in static fields shared by all callers.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dalveno.library.configurations.AudioConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class AudioConfigLoader{
	/**
	 * In this class debugMode is only written into log messages; it does not change which
	 * certificate or file is used.
	 */
	public static boolean debugMode = false;
	
	/**
	 * Built once when the class loads, and every getDefaultConfig call returns this same instance,
	 * so a caller changing its fields changes them for all callers.
	 */
	static final AudioConfig defaultConfig = createDefaultConfig();
	
	public static AudioConfig getDefaultConfig(){
		return defaultConfig;
	}
	
	/**
	 * Each call builds a fresh object; the tag "no-config" and match "DEFAULT" mark a config that
	 * did not come from any asset line.
	 */
	public static AudioConfig createDefaultConfig(){
		AudioConfig deviceConfig = new AudioConfig();

		deviceConfig.tag = "no-config";
		deviceConfig.model = android.os.Build.MODEL;
		deviceConfig.deviceName = android.os.Build.DEVICE;
		// Stores the SHA-1 form from getSanitizedFingerprint, the same form that parseConfigStream
		// compares against file identifiers, not the raw Build.FINGERPRINT.
		deviceConfig.fingerprint = getSanitizedFingerprint();
		deviceConfig.client = AppInfo.getVersionCode();
		
		deviceConfig.match = "DEFAULT";
		
		String fingerprint = android.os.Build.FINGERPRINT == null
				? "" : android.os.Build.FINGERPRINT.toLowerCase();
		String manufacturer = android.os.Build.MANUFACTURER == null
				? "" : android.os.Build.MANUFACTURER.toLowerCase();

		// below the threshold or before Lollipop, fall back to aecm
		if(BuildChecker.getTotalMemory() < 1572864L
				|| android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Either condition alone selects "aecm": a device with enough memory but an SDK below
			// Lollipop (21) still gets it, and every other device keeps the aec value AudioConfig
			// starts with.
			deviceConfig.aec = "aecm";
		}
		Logger.info("create default audio config: " + deviceConfig.toJsonString());
		return deviceConfig;
	}
	
	/**
	 * If the manufacturer file gives null or throws anything (missing asset, bad content), control
	 * falls through to device/others.json. The result of that second file is returned as it is,
	 * null included, and a failure there also yields null.
	 */
	public static AudioConfig loadManufacturerJsonConfig(){
		AssetManager assets = AppContext.getContext().getAssets();
		String manufacturer = android.os.Build.MANUFACTURER;
		if (manufacturer != null) {
			manufacturer = manufacturer.toLowerCase();
		}
		
		InputStream inputStream = null;
		try{
			// try to load manufacturer config (NOT BUILD MODEL CONFIG)
			inputStream = assets.open("device" + "/" + manufacturer + ".json");
			AudioConfig config = AudioConfigLoader.parseConfigStream(inputStream);
			if(config != null){
				return config;
			}
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		try{
			// try to load manufacturer default config (NOT BUILD MODEL CONFIG)
			inputStream = assets.open("device" + "/" + "others" + ".json");
			AudioConfig config = AudioConfigLoader.parseConfigStream(inputStream);
			return config;
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		return null;
	}
	
	/**
	 * Same two-step fallback as loadManufacturerJsonConfig, but each asset goes through
	 * decryptConfig, so a file that fails to decrypt also leads on to others.cfg.
	 */
	public static AudioConfig loadManufacturerCfgConfig(){
		AssetManager assets = AppContext.getContext().getAssets();
		String manufacturer = android.os.Build.MANUFACTURER;
		if (manufacturer != null) {
			manufacturer = manufacturer.toLowerCase();
		}
		
		InputStream inputStream = null;
		try{
			// try to load manufacturer config
			inputStream = assets.open("device" + "/" + manufacturer + ".cfg");
			AudioConfig config = AudioConfigLoader.decryptConfig(inputStream);
			if(config != null){
				return config;
			}
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		try{
			// load from default
			inputStream = assets.open("device" + "/" + "others" + ".cfg");
			AudioConfig config = AudioConfigLoader.decryptConfig(inputStream);
			return config;
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		return null;
	}
	
	/**
	 * Uses rawInpuStream.available() as the input length, so the whole remaining stream is treated
	 * as one encrypted block. The stream is closed here in every case. On failure it logs SHA-1
	 * values of the package signature and of the certificate side by side and returns null.
	 */
	public static AudioConfig decryptConfig(InputStream inputStream){
		final Context appContext = AppContext.getContext();
		Certificate cert = AppInfo.getSigningCertificate();
		if(cert == null){
			Logger.info("unable to load certificate to decrypt device config, mode=" + debugMode);
			return null;
		}
		PublicKey rsaPublicKey = cert.getPublicKey();
		
		// decrypt and read content
		InputStream rawInpuStream = inputStream;
		ByteArrayOutputStream decryptOutputStream = new ByteArrayOutputStream();
		
		try {
			SignatureVerifier.decrypt(rawInpuStream, rawInpuStream.available(), decryptOutputStream, rsaPublicKey);
		}catch(Throwable t) {
			Logger.error("ERROR, ERROR! could not decrypt configuration, program is modified by third party, mode=" + debugMode);
			try {
				Logger.error("The APK is resigned with: " + Md5Util.sha1Signature(appContext.getPackageName()) +
						", decode cert: " + Md5Util.sha1Bytes(cert.getEncoded()));
			}catch (CertificateEncodingException t2) {
			}
			return null;
		}finally{
			AppContext.closeQuietly(rawInpuStream);
		}
		
		// The plain text is held fully in memory and read again as a stream, so encrypted and
		// plain files go through the same line parser.
		byte[] decryptedData = decryptOutputStream.toByteArray();
		// read string from data
		InputStream decryptedInputStream = new ByteArrayInputStream(decryptedData);
		
		return parseConfigStream(decryptedInputStream);
	}
	
	/**
	 * Only an IOException from opening the file becomes null here; read errors are handled inside
	 * parseConfigStream.
	 */
	public static AudioConfig loadConfigFile(File file){
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			return parseConfigStream(fileInputStream);
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * For each line the checks run in order: fingerprint, then model or device, then manufacturer
	 * key. The first line that matches any of them is returned, so order in the file decides
	 * priority. For example, a manufacturer line placed above a fingerprint line for the same
	 * phone wins. Comparisons ignore case.
	 */
	public static AudioConfig parseConfigStream(InputStream inputStream){
		String model = android.os.Build.MODEL.trim();
		String device = android.os.Build.DEVICE.trim();
		String fingerprint = getSanitizedFingerprint();
		// Example: MANUFACTURER " Samsung " becomes "manufacturer.samsung", which matches a line
		// starting "manufacturer.samsung|".
		String manufacturer = "manufacturer." + android.os.Build.MANUFACTURER.trim().toLowerCase();
		
		BufferedReader bufferedReader = null;
		try{
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String currentLine = null;
			
			while((currentLine = bufferedReader.readLine()) != null){
				currentLine = currentLine.trim();
				if(TextUtils.isEmpty(currentLine)){
					continue;
				}
				
				if(currentLine.startsWith("#")){
					// line comment
					continue;
				}
				
				int splitIndex = currentLine.indexOf('|');
				// indexOf gives -1 when there is no '|' and 0 when the line starts with one; both
				// are skipped, so the identifier below has at least one character.
				if(splitIndex <= 0){
					// no delimeter ?
					continue;
				}
				
				String deviceIdentifier = currentLine.substring(0, splitIndex);
				if(TextUtils.isEmpty(deviceIdentifier)){
					continue;
				}

				if(fingerprint != null && fingerprint.compareToIgnoreCase(deviceIdentifier) == 0) {
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					AudioConfig config = AudioConfig.parse(rawValue);
					config.match = "FINGERPRINT";
					Logger.info("match device config by fingerprint: " + fingerprint);
					return config;
				}

				if(model.compareToIgnoreCase(deviceIdentifier) == 0 ||
						device.compareToIgnoreCase(deviceIdentifier) == 0){
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					Logger.info("match device config: model: [" + model + "], device: [" + device + "]");
					AudioConfig config = AudioConfig.parse(rawValue);
					config.match = "MODEL";
					return config;
				}
				
				if(manufacturer.compareToIgnoreCase(deviceIdentifier) == 0){
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					Logger.info("match generic device config for manufacturer: "+ deviceIdentifier
							+ " model: [" + model + "]" + ", device: [" + device + "]");
					AudioConfig config =  AudioConfig.parse(rawValue);
					config.match = "MANUFACTURER";
					return config;
				}
			}
		}catch(IOException e){
			Logger.infoWithThrowable("load config from assets failed", e);
			return null;
		}finally{
			AppContext.closeQuietly(bufferedReader);
			bufferedReader = null;
		}
		
		// Reached when no line matched; the loaders treat null as the signal to try the next
		// asset.
		return null;
	}

	/**
	 * cachedFingerprint has no initializer, so a value set while defaultConfig is built during
	 * class initialization is kept afterwards.
	 */
	static String cachedFingerprint;
	static String cachedBuildDescription;

	/**
	 * When FINGERPRINT is "unknown" it tries the ro.build.description property, and if that is
	 * also "unknown" or the lookup throws, it uses MANUFACTURER followed by MODEL. Whichever
	 * string results is hashed once and cached for later calls.
	 */
	public static String getSanitizedFingerprint(){
		if(cachedFingerprint == null) {
			String rawFingerprint = android.os.Build.FINGERPRINT;
			if (rawFingerprint.equals("unknown")) {
				try {
					// Calls Build's getString by reflection; the new Build object only serves as
					// the target passed to invoke.
					Method method = ClassLoaderUtils.findMethod(android.os.Build.class, "getString", String.class);
					android.os.Build fakeBuild = new android.os.Build();
					rawFingerprint = (String) method.invoke(fakeBuild, "ro.build.description");
					if(rawFingerprint.equals("unknown")){
						rawFingerprint = android.os.Build.MANUFACTURER + android.os.Build.MODEL;
					}
				} catch (Exception e) {
					rawFingerprint = android.os.Build.MANUFACTURER + android.os.Build.MODEL;
				}
			}
			cachedFingerprint = Md5Util.sha1(rawFingerprint);
		}
		return cachedFingerprint;
	}

	/**
	 * Same fallback chain as getSanitizedFingerprint but returns the readable string without
	 * hashing, in its own cache field.
	 */
	public static String getBuildDescription(){
		if(cachedBuildDescription == null) {
			String rawFingerprint = android.os.Build.FINGERPRINT;
			if (rawFingerprint.equals("unknown")) {
				try {
					Method method = ClassLoaderUtils.findMethod(android.os.Build.class, "getString", String.class);
					android.os.Build fakeBuild = new android.os.Build();
					rawFingerprint = (String) method.invoke(fakeBuild, "ro.build.description");
					if(rawFingerprint.equals("unknown")){
						rawFingerprint = android.os.Build.MANUFACTURER + android.os.Build.MODEL;
					}
				} catch (Exception e) {
					rawFingerprint = android.os.Build.MANUFACTURER + android.os.Build.MODEL;
				}
			}
			cachedBuildDescription = rawFingerprint;
		}
		return cachedBuildDescription;
	}

	/**
	 * Same asset order as loadManufacturerJsonConfig, but parsed with parseDefaultConfig, so only
	 * a default: line in each file counts.
	 */
	public static AudioConfig loadDefaultJsonConfig(){
		AssetManager assets = AppContext.getContext().getAssets();
		String manufacturer = android.os.Build.MANUFACTURER;
		if (manufacturer != null) {
			manufacturer = manufacturer.toLowerCase();
		}
		
		InputStream inputStream = null;
		try{
			inputStream = assets.open("device" + "/" + manufacturer + ".json");
			AudioConfig config = AudioConfigLoader.parseDefaultConfig(inputStream);
			if(config != null){
				return config;
			}
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		try{
			inputStream = assets.open("device" + "/" + "others" + ".json");
			AudioConfig config = AudioConfigLoader.parseDefaultConfig(inputStream);
			return config;
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		return null;
	}
	
	/**
	 * Asset order as in loadManufacturerCfgConfig, with each file decrypted and then read by
	 * parseDefaultConfig through decryptAndParseConfig.
	 */
	public static AudioConfig loadDefaultCfgConfig(){
		AssetManager assets = AppContext.getContext().getAssets();
		String manufacturer = android.os.Build.MANUFACTURER;
		if (manufacturer != null) {
			manufacturer = manufacturer.toLowerCase();
		}
		
		InputStream inputStream = null;
		try{
			inputStream = assets.open("device" + "/" + manufacturer + ".cfg");
			AudioConfig config = AudioConfigLoader.decryptAndParseConfig(inputStream);
			if(config != null){
				return config;
			}
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		try{
			inputStream = assets.open("device" + "/" + "others" + ".cfg");
			AudioConfig config = AudioConfigLoader.decryptAndParseConfig(inputStream);
			return config;
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		return null;
	}
	
	/**
	 * Decrypts exactly as decryptConfig does; only the final parse differs, looking for the
	 * default line instead of a device match.
	 */
	public static AudioConfig decryptAndParseConfig(InputStream inputStream){
		final Context appContext = AppContext.getContext();
		Certificate cert = AppInfo.getSigningCertificate();
		if(cert == null){
			Logger.info("unable to load certificate to decrypt device config, mode=" + debugMode);
			return null;
		}
		PublicKey rsaPublicKey = cert.getPublicKey();
		
		// decrypt and read content
		InputStream rawInpuStream = inputStream;
		ByteArrayOutputStream decryptOutputStream = new ByteArrayOutputStream();
		
		try {
			SignatureVerifier.decrypt(rawInpuStream, rawInpuStream.available(), decryptOutputStream, rsaPublicKey);
		}catch(Throwable t) {
			Logger.error("ERROR, ERROR! could not decrypt configuration, program is modified by third party, mode=" + debugMode);
			try {
				Logger.error("The APK is resigned with: " + Md5Util.sha1Signature(appContext.getPackageName()) +
						", decode cert: " + Md5Util.sha1Bytes(cert.getEncoded()));
			}catch (CertificateEncodingException t2) {
			}
			return null;
		}finally{
			AppContext.closeQuietly(rawInpuStream);
		}
		
		byte[] decryptedData = decryptOutputStream.toByteArray();
		// read string from data
		InputStream decryptedInputStream = new ByteArrayInputStream(decryptedData);
		
		return parseDefaultConfig(decryptedInputStream);
	}
	
	/**
	 * Lines here use ':' rather than '|'. The first line whose key equals "default", ignoring
	 * case, is returned; for example "Default:{...}" matches and the value is the text after the
	 * first colon.
	 */
	private static AudioConfig parseDefaultConfig(InputStream inputStream){
		BufferedReader bufferedReader = null;
		try{
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String currentLine = null;
			
			while((currentLine = bufferedReader.readLine()) != null){
				currentLine = currentLine.trim();
				if(TextUtils.isEmpty(currentLine)){
					continue;
				}
				
				if(currentLine.startsWith("#")){
					// line comment
					continue;
				}
				
				int splitIndex = currentLine.indexOf(':');
				if(splitIndex <= 0){
					// no delimeter ?
					continue;
				}
				
				String deviceIdentifier = currentLine.substring(0, splitIndex);
				if(TextUtils.isEmpty(deviceIdentifier)){
					continue;
				}
				
				if("default".compareToIgnoreCase(deviceIdentifier) == 0){
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					AudioConfig config =  AudioConfig.parse(rawValue);
					config.match = "DEFAULT";
					Logger.info("get default config: " + rawValue);
					return config;
				}
			}
		}catch(IOException e){
			Logger.infoWithThrowable("load default config from assets failed", e);
			return null;
		}finally{
			AppContext.closeQuietly(bufferedReader);
			bufferedReader = null;
		}
		
		return null;
	}
}
