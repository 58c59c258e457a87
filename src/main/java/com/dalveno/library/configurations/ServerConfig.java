/*
 * Holds the push and UDP server addresses the client connects to, plus optional fallback lists,
 * and keeps one process-wide instance in the static cached field. apply swaps in a new instance,
 * and getInstance returns it or, if nothing has been applied yet, installs the provider's default.
 * Instances come from JSON through fromJson, go back out through toJson, and serialize as a
 * versioned Externalizable record. The getters build address lists, and resolveSocketAddress turns
 * a host:port string into a socket address, with the static override taking the place of the UDP
 * address when set.
 */
package com.dalveno.library.configurations;

import ai.evroza.videochat.CircularDeque;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.ServerConfigProvider;

import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConfig implements Externalizable {

    static ServerConfig cached = null;
    /**
     * When non-empty, getUdpSocketAddress resolves this instead of any instance's udpAddr.
     */
    public static String override = "";

    public String name;
    public long updateTime; // last update time stamp
    public String pushAddr;
    public String udpAddr;
    public String[] alternativePush;
    public String[] alternativeUdp;

    /**
     * Installs the provider default on the first call if apply hasn't run; a later apply replaces
     * it.
     */
    public synchronized static ServerConfig getInstance() {
        if(cached == null) {
            // not loaded yet, apply default instead
            Logger.info("Error! get server config before actual config loaded. Default config applied now.");
            cached = ServerConfigProvider.getDefaultConfig();
        }
        return cached;
    }

    /**
     * Returns the previous instance, or null if none was set; code already holding the old
     * reference keeps that object.
     */
    public synchronized static ServerConfig apply(
            ServerConfig new_config
    ) {
        ServerConfig old = cached;
        cached = new_config;

        Logger.info("apply config to: " + new_config.toJson());
        return old;
    }

    /**
     * Calls toString on json, so a null argument throws; name and updateTime are not set by
     * parsing and stay null and 0.
     */
    public static ServerConfig fromJson(JSONObject json) {
        return parseJson(json, json.toString());
    }

    private static ServerConfig parseJson(JSONObject json, String str) {
        ServerConfig cfg = new ServerConfig();
        cfg.pushAddr = json.optString("pushAddr");
        cfg.udpAddr = json.optString("udpAddr");

        // Entries that are empty or lack a ':' after the first character are dropped; for example
        // ["h1:9000", ":80", ""] keeps only "h1:9000". If every entry is dropped the result is an
        // empty array, while a missing or empty JSON array gives null.
        JSONArray jsonArray = json.optJSONArray("alternativePush");
        if(jsonArray != null && jsonArray.length() > 0) {
            CircularDeque<String> tmp = new CircularDeque<String>();
            for(int i = 0; i < jsonArray.length(); ++i) {
                String addr = jsonArray.optString(i);
                // skip empty, no ':' means invalid address
                if(TextUtils.isEmpty(addr) || addr.indexOf(':') <= 0) {
                    continue;
                }
                tmp.add(addr);
            }

            cfg.alternativePush = tmp.toArray(new String[tmp.size()]);
        } else {
            cfg.alternativePush = null;
        }

        // Same filtering for the UDP fallbacks.
        JSONArray udpAddrs = json.optJSONArray("alternativeUdp");
        if(udpAddrs != null && udpAddrs.length() > 0) {
            CircularDeque<String> tmp = new CircularDeque<String>();
            for(int i = 0; i < udpAddrs.length(); ++i) {
                String addr = udpAddrs.optString(i);
                // skip empty, no ':' means invalid address
                if(TextUtils.isEmpty(addr) || addr.indexOf(':') <= 0) {
                    continue;
                }
                tmp.add(addr);
            }

            cfg.alternativeUdp = tmp.toArray(new String[tmp.size()]);
        } else {
            cfg.alternativeUdp = null;
        }

        return cfg;
    }

    /**
     * Leaves out empty addresses and null or empty lists, so parsing the output gives null for
     * those lists; returns null on any failure.
     */
    public String toJson() {
        try {
            JSONObject ret = new JSONObject();
            if (!TextUtils.isEmpty(pushAddr)) {
                ret.put("pushAddr", pushAddr);
            }

            if (!TextUtils.isEmpty(udpAddr)) {
                ret.put("udpAddr", udpAddr);
            }

            if (alternativePush != null && alternativePush.length > 0) {
                JSONArray altPush = new JSONArray();
                for (String eAddr : alternativePush) {
                    altPush.put(eAddr);
                }

                ret.put("alternativePush", altPush);
            }

            if (alternativeUdp != null && alternativeUdp.length > 0) {
                JSONArray ary = new JSONArray();
                for (String eAddr : alternativeUdp) {
                    ary.put(eAddr);
                }

                ret.put("alternativeUdp", ary);
            }

            return ret.toString();
        } catch (Throwable e) {
            Logger.errorWithThrowable("failed to generate json", e);
            return null;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal: class name, version 1, four scalar fields, then each list as a
        // count followed by its strings.
        String tag = in.readUTF();
        if(!this.getClass().getName().equals(tag)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + tag);
        }

        int ver = in.readInt();
        if(ver == 1) {
            this.name = in.readUTF();
            this.updateTime = in.readLong();
            this.pushAddr = in.readUTF();
            this.udpAddr = in.readUTF();

            int size = in.readInt();
            // A count of 0 restores null, so an empty array that was written out comes back as
            // null.
            if(size > 0) {
                this.alternativePush = new String[size];
                for(int i = 0; i < size; ++i) {
                    this.alternativePush[i] = in.readUTF();
                }
            } else {
                this.alternativePush = null;
            }

            size = in.readInt();
            if(size > 0) {
                this.alternativeUdp = new String[size];
                for(int i = 0; i < size; ++i) {
                    this.alternativeUdp[i] = in.readUTF();
                }
            } else {
                this.alternativeUdp = null;
            }
        } else {
            throw new RuntimeException("bad version code from stream: " + ver);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(this.getClass().getName());
        out.writeInt(1);

        out.writeUTF(name);
        out.writeLong(updateTime);
        out.writeUTF(pushAddr);
        out.writeUTF(udpAddr);

        // A null list and an empty list both write a count of 0.
        if(alternativePush != null && alternativePush.length > 0) {
            out.writeInt(alternativePush.length);
            for(int i = 0; i < alternativePush.length; ++i) {
                out.writeUTF(alternativePush[i]);
            }
        } else {
            out.writeInt(0);
        }

        if(alternativeUdp != null && alternativeUdp.length > 0) {
            out.writeInt(alternativeUdp.length);
            for(int i = 0; i < alternativeUdp.length; ++i) {
                out.writeUTF(alternativeUdp[i]);
            }
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Returns a fresh array with pushAddr first, then the fallbacks; for example pushAddr "h1:1"
     * with alternatives ["h2:2"] gives ["h1:1", "h2:2"]. Without fallbacks the array holds only
     * pushAddr, which may be null.
     */
    public String[] getPushAddresses() {
        if(alternativePush != null && alternativePush.length > 0) {
            String[] serv_pool = new String[1 + alternativePush.length];
            serv_pool[0] = pushAddr;
            System.arraycopy(alternativePush, 0, serv_pool, 1, alternativePush.length);

            return serv_pool;
        }

        return new String[] { pushAddr };
    }

    public String getPushAddr() {
        return pushAddr;
    }

    public String getUdpAddr() {
        return udpAddr;
    }

    /**
     * Returns a copy so callers can't change the stored list; null when there are no fallbacks.
     */
    public String[] getAlternativeUdpAddrs() {
        if(alternativeUdp != null && alternativeUdp.length > 0) {
            return alternativeUdp.clone();
        }
        return null;
    }

    public InetSocketAddress getUdpSocketAddress() {
        if(TextUtils.isEmpty(override)) {
            return resolveSocketAddress(udpAddr);
        } else {
            return resolveSocketAddress(override);
        }
    }

    public static InetSocketAddress resolveSocketAddress(
            final String addr
    ) {
        if(TextUtils.isEmpty(addr) || addr.indexOf(':') < 0) {
            return null;
        }

        String[] seg = addr.split(":");
        if (seg.length < 2) {
            return null;
        }
        String addr_part = seg[0];

        int port = 0;
        try {
            port = Integer.parseInt(seg[1]);
        } catch (NumberFormatException ignore) {
            return null;
        }

        if (port < 0) {
            return null;
        }

        try {
            // 总是解析域名并创建地址对象
            InetAddress inet = InetAddress.getByAddress(addr_part, InetAddress.getByName(addr_part).getAddress());
            return new InetSocketAddress(inet, port);
        } catch (UnknownHostException e) {
            Logger.infoWithThrowable("failed to resolve: " + addr +", retry now", e);
        }

        // retry now
        try {
            // Second attempt through the InetSocketAddress constructor, which retries the lookup
            // and yields an unresolved address instead of throwing when it fails.
            return new InetSocketAddress(addr_part, port);
        } catch (Throwable e) {
            Logger.infoWithThrowable("failed to resolve: " + addr, e);
            return null;
        }
    }
}
