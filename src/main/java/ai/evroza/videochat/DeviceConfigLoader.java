/*
 * Works out the general device configuration from a single asset, device.json as plain text or
 * device.cfg encrypted, or from a given file. Encrypted input is decrypted with a certificate
 * public key into memory and then read by the same line parser as plain input. Each
 * identifier|value line is matched against the model or device name, the hashed fingerprint, or a
 * manufacturer.<name> key, and its value is read as JSON. A built-in default holds per-vendor
 * audio timing values for devices that match no line.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.dalveno.library.configurations.DeviceConfig;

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

public class DeviceConfigLoader{
	/**
	 * Unlike AudioConfigLoader, this flag picks the certificate source in decryptConfig as well as
	 * appearing in log messages.
	 */
	public static boolean debugMode = false;

	/**
	 * Created once at class load and shared: getDefaultConfig always returns this one instance.
	 */
	static final DeviceConfig defaultConfig = createDefaultConfig();
	
	public static DeviceConfig getDefaultConfig(){
		return defaultConfig;
	}
	
	public static DeviceConfig createDefaultConfig(){
		DeviceConfig deviceConfig = new DeviceConfig();
		deviceConfig.tag = "default";
		deviceConfig.deviceModel = android.os.Build.MODEL;
		deviceConfig.deviceName = android.os.Build.DEVICE;
		deviceConfig.osFingerPrint = android.os.Build.FINGERPRINT;
		deviceConfig.clientVersion = AppInfo.getVersionCode();
		
		deviceConfig.matchType = "DEFAULT";
		
		String fingerprint = android.os.Build.FINGERPRINT == null
				? "" : android.os.Build.FINGERPRINT.toLowerCase();
		String manufacturer = android.os.Build.MANUFACTURER == null
				? "" : android.os.Build.MANUFACTURER.toLowerCase();
		
		// The lowercase fingerprint or manufacturer is searched for each vendor name, and the
		// first branch that matches wins. For example, manufacturer "Xiaomi" gives delay 20 and
		// offset 18. Other vendors keep DeviceConfig's own defaults.
		if(fingerprint.contains("huawei") || manufacturer.contains("huawei")){
			deviceConfig.defaultAecDelay = 20;
			deviceConfig.defaultRecordPlayOffset = 11;
		} else if(fingerprint.contains("xiaomi") || manufacturer.contains("xiaomi")){
			deviceConfig.defaultAecDelay = 20;
			deviceConfig.defaultRecordPlayOffset = 18;
		} else if(fingerprint.contains("samsung") || manufacturer.contains("samsung")){
			deviceConfig.defaultAecDelay = 20;
			deviceConfig.defaultRecordPlayOffset = 6;
		}
		
		return deviceConfig;
	}
	
	/**
	 * Reads the single device.json asset with no fallback file; any Throwable or no matching line
	 * gives null.
	 */
	public static DeviceConfig loadJsonConfig(){
		AssetManager assets = AppContext.getContext().getAssets();
		
		InputStream inputStream = null;
		try{
			inputStream = assets.open("device.json");
			DeviceConfig config = DeviceConfigLoader.parseConfigStream(inputStream);
			return config;
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		return null;
	}
	
	/**
	 * Single encrypted asset device.cfg; decryption or parse failure gives null.
	 */
	public static DeviceConfig loadCfgConfig(){
		AssetManager assets = AppContext.getContext().getAssets();
		
		InputStream inputStream = null;
		try{
			inputStream = assets.open("device.cfg");
			DeviceConfig config = DeviceConfigLoader.decryptConfig(inputStream);
			return config;
		}catch(Throwable t){
			
		}finally{
			AppContext.closeQuietly(inputStream);
		}
		
		return null;
	}
	
	public static DeviceConfig decryptConfig(InputStream inputStream){
		final Context appContext = AppContext.getContext();
		AppInfo.getSigningCertificate();
		// With debugMode false the app's signing certificate is used; otherwise the certificate
		// named "evbenex-apk-envelope" is fetched from HttpClient's configuration.
		Certificate cert = !debugMode
				? AppInfo.getSigningCertificate()
						: HttpClient.getInstance().getConfig().getCertificate("evbenex-apk-envelope");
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
		
		return parseConfigStream(decryptedInputStream);
	}
	
	public static DeviceConfig loadConfigFile(File file){
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			return parseConfigStream(fileInputStream);
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * Match order per line differs from AudioConfigLoader: model or device first, then
	 * fingerprint, then manufacturer key. The first line matching any of them returns.
	 */
	public static DeviceConfig parseConfigStream(InputStream inputStream){
		String model = android.os.Build.MODEL.trim();
		String device = android.os.Build.DEVICE.trim();
		String fingerprint = getSanitizedFingerprint();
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
				// Skips lines with no '|' (-1) or a leading '|' (0), so every identifier compared
				// below is non-empty.
				if(splitIndex <= 0){
					// no delimeter ?
					continue;
				}
				
				String deviceIdentifier = currentLine.substring(0, splitIndex);
				if(model.compareToIgnoreCase(deviceIdentifier) == 0 ||
						device.compareToIgnoreCase(deviceIdentifier) == 0){
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					DeviceConfig config =  DeviceConfig.fromJson(rawValue);
					config.matchType = "MODEL";
					return config;
				}
				
				if(fingerprint != null && fingerprint.compareToIgnoreCase(deviceIdentifier) == 0) {
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					DeviceConfig config =  DeviceConfig.fromJson(rawValue);
					config.matchType = "FINGERPRINT";
					Logger.info("match device config by FingerPrint: " + fingerprint);
					return config;
				}
				
				if(manufacturer.compareToIgnoreCase(deviceIdentifier) == 0){
					// found raw value and return as result
					String rawValue = currentLine.substring(splitIndex + 1);
					Logger.info("found generic device config for: "+ deviceIdentifier
							+ " model: [" + model + "]" + ", device: [" + device + "]");
					DeviceConfig config =  DeviceConfig.fromJson(rawValue);
					config.matchType = "MANUFACTURER";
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
		
		return null;
	}

	/**
	 * Separate from AudioConfigLoader's cache but filled by the same rules, so both hold the same
	 * digest for a device.
	 */
	static String cachedFingerprint;

	/**
	 * Falls back from "unknown" to ro.build.description, then to MANUFACTURER plus MODEL, and
	 * caches the SHA-1 of the result.
	 */
	public static String getSanitizedFingerprint(){
		if(cachedFingerprint == null) {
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
			cachedFingerprint = Md5Util.sha1(rawFingerprint);
		}
		return cachedFingerprint;
	}
}
