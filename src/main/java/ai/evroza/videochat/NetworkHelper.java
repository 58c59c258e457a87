/*
 * Gives network helpers: picking a random free UDP port, naming the active network, and checking
 * for a VPN. getNetworkStatus does the VPN scan. On Lollipop and later it reads transport flags
 * from ConnectivityManager, and on older releases it walks the NetworkInterface list. Labeled
 * blocks let either path stop at the first VPN found. isVpnConnected reduces that result to a
 * boolean. Active-network data comes from NetworkChecker.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Build;

import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class NetworkHelper {

	// 找出一个未被占用的临时端口
	public static int findFreePort(int min, int max) {
		// Candidates lie in [min, max), because nextInt(span) + min runs from min to max - 1. The
		// method returns -1 when the range is empty or when every port in it is busy.
		if (max <= min) return -1;
		Random gen = new Random();
		List<Integer> skipPorts = new LinkedList<>();
		// The loop ends only once all span ports are recorded as busy. Repeated random picks of a
		// known busy port are skipped, so for min=5000 and max=5003 it may draw many times before
		// ports 5000 to 5002 are all tried.
		for (int span = max - min, portCand = -1; skipPorts.size() < span; ) {
			portCand = gen.nextInt(span) + min;
			if (skipPorts.contains(portCand)) continue;
			if (isPortFree(portCand)) return portCand;
			else skipPorts.add(portCand);
		}
		return -1;
	}

	private static boolean isPortFree(int port) {
		if (port < 0) return false;
		DatagramSocket s = null;
		try {
			// A port counts as free if a UDP socket can bind to it. The finally block closes the
			// socket, so the port is released before true is returned.
			s = new DatagramSocket(port);
			return true;
		} catch (SocketException ignored) {
		} finally {
			closeQuietly(s);
		}
		return false;
	}

	private static void closeQuietly(DatagramSocket s) {
		if (s == null) return;
		// Errors on close are swallowed so they cannot change the check's result.
		try { s.close(); } catch (Throwable ignored) {}
	}

	public static String getActiveNetworkTypeName() {
		// return value: WIFI, MOBILE.LTE...; null while no network is active
		final android.net.NetworkInfo ni = NetworkChecker.getActiveNetworkInfo();
		if (ni == null) return null;
		// Wi-Fi gets no subtype suffix.
		if (ni.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
			return ni.getTypeName();
		}
		return ni.getTypeName() + "." + ni.getSubtypeName();
	}

	// 返回值：0 - Boolean: isVpnUp; 1 - String: JSONArray.toString():小写的接口名array
	public static Object[] getNetworkStatus(Context context) {
		// A null result means there is no context or no connection, and isVpnConnected treats that
		// as false.
		if (context == null || !NetworkChecker.isConnected()) return null;
		context = context.getApplicationContext();

		final boolean lollipop = BuildChecker.isAtLeastLollipop();

		boolean vpnUp = false;
		org.json.JSONArray activeInterfaces = new JSONArray();

		// break find_vpn ends the whole search. Breaking an inner label falls into the next block,
		// which is guarded by !lollipop, so a failed Lollipop path leads to no older-style scan.
		find_vpn:
		{
			find_vpn_lollipop:
			{
				if (lollipop) {
					android.net.ConnectivityManager connMgr = (android.net.ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connMgr == null) break find_vpn_lollipop;

					android.net.Network[] networks = null;
					try { networks = connMgr.getAllNetworks(); } catch (Throwable ignored) {}

					if (networks == null) break find_vpn_lollipop;
					for(android.net.Network n : networks) {
						if (n == null) continue;
						android.net.NetworkCapabilities conCap = null;
						try { conCap = connMgr.getNetworkCapabilities(n); } catch (Throwable ignored) {}
						// Missing capabilities count as not a VPN.
						final boolean isVpn = (conCap != null && conCap.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN));
						android.net.NetworkInfo info = null;
						try { info = connMgr.getNetworkInfo(n); } catch (Throwable ignored) {}
						String name;
						if (info == null) {
							name = "unknown_" + Build.VERSION.SDK_INT;
						} else {
							name = info.getTypeName();
						}
						// The name is added before the VPN test, so the list ends with the VPN
						// network itself.
						activeInterfaces.put(name == null ? "" : name.toLowerCase(Locale.US));
						if (isVpn) {
							vpnUp = true;
							// 只要找到 VPN, 就不必继续接口列表扫描
							break find_vpn;
						}
					}
					break find_vpn;
				}
			}

			find_vpn_pre_lollipop:
			{
				if (!lollipop) {
					try {
						Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
						if (networkInterfaces == null) break find_vpn_pre_lollipop;
						while(networkInterfaces.hasMoreElements()) {
							NetworkInterface networkInterface = networkInterfaces.nextElement();
							if (networkInterface == null) continue;
							final String interfaceName = networkInterface.getName();
							final String ifaceNameLowerCase = interfaceName == null ? "" : interfaceName.toLowerCase(Locale.US);
							final boolean up = networkInterface.isUp();
							final boolean loopback = networkInterface.isLoopback();
							// Only interfaces that are up and not loopback are recorded.
							if (up && !loopback) {
								activeInterfaces.put(ifaceNameLowerCase);
								// 只要找到 VPN, 就不必继续接口列表扫描
								if (ifaceNameLowerCase.startsWith("") || ifaceNameLowerCase.startsWith("ppp")) {
									vpnUp = true;
									break find_vpn;
								}
							}
						}
					} catch (Throwable e) {
						// An error during enumeration keeps the names collected so far, and the
						// result is still returned.
						e.printStackTrace();
					}
				}
			}
		}

		// Index 0 holds a Boolean and index 1 a JSON array string, for example {false,
		// "[\"wifi\"]"}.
		return new Object[] { vpnUp, activeInterfaces.toString() };
	}

	public static boolean isVpnConnected(Context context) {
		Object[] r = getNetworkStatus(context);
		return r == null || r.length < 1 ? (false) : (boolean)r[0];
	}

	public static boolean isNetworkAvailable(Context context) {
		android.net.NetworkInfo info = NetworkChecker.getActiveNetworkInfo();
		// This checks availability only, not whether the network is connected.
		return info != null && info.isAvailable();
	}
}
