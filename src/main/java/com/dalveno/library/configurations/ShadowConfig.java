/*
 * Holds sets of integer ids and host, ping and certificate strings, plus a revision, and moves
 * them between JSON, a versioned binary stream and process-wide state. `fromJson`/`fromJsonObject`
 * build a new object, and `toJson` turns it back into JSON. `readExternal` and `writeExternal`
 * share one binary layout, currently version 3. `apply` copies the idc and plist sets into
 * `HostConfig` static arrays and then publishes the object as the shared instance. When asked, it
 * forwards the same JSON to a UI service, but only when running in one particular process.
 */
package com.dalveno.library.configurations;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.ProcessUtils;
import ai.evroza.videochat.HostConfig;
import ai.evroza.videochat.ServiceStarter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server shadow config, configure by server
 * - cdn config
 */
public class ShadowConfig implements Externalizable {

    /**
     * Read and written only through the synchronized accessors below. It stays null until the
     * first non-null `setInstance`, which `apply` performs.
     */
    private static ShadowConfig instance = null;

    /**
     * The sets are final and never replaced: `readExternal` clears and refills them in place, and
     * the JSON factory fills a new object. A fbcc entry that is not a number is stored as -1.
     */
    public final HashSet<Integer> fbccIds = new HashSet<>();
    public final HashSet<String> idcList = new HashSet<>();
    public final HashSet<String> plistEntries = new HashSet<>();

    public final HashSet<String> certs = new HashSet<>();
    public final HashSet<String> certBlacklist = new HashSet<>();

    /**
     * Carried only by the binary form: `fromJsonObject` leaves it at 0 and `toJson` does not emit
     * it.
     */
    public long revision = 0;

    /**
     * Publishes the host sets to HostConfig as fresh arrays, or null when a set is empty,
     * before registering this object as the instance. A caller reading both sees the hosts already
     * updated once the instance changes.
     */
    public void apply(boolean triggerUiBootIfNeeded) {
        if (this.idcList.isEmpty()) {
            HostConfig.cdnHosts = null;
        } else {
            HostConfig.cdnHosts = this.idcList.toArray(new String[this.idcList.size()]);
        }
        if (this.plistEntries.isEmpty()) {
            HostConfig.pingHosts = null;
        } else {
            HostConfig.pingHosts = this.plistEntries.toArray(new String[this.plistEntries.size()]);
        }
        setInstance(this);

        if (triggerUiBootIfNeeded) {
            // check and boot ui process on demand
            startUiService();
        }
    }

    /**
     * Returns at once unless the current process name matches a fixed name. Otherwise it sends
     * this config as a JSON string extra under "shadowConfig" to a UI service. Any exception is
     * logged by the outer catch, so `apply` never fails because of this step.
     */
    private void startUiService() {
        try {
            if (!"com.evbenex.voice".equals(ProcessUtils.getCurrentProcessName())) {
                return;
            }
            final Context context = AppContext.getContext();
            final Intent startIntent = new Intent("dalveno.actions.SYNC_APPLY_SHADOW_CONFIG");
            startIntent.setClassName(context, "com.dalveno.svc.DalvenoUiService");
            startIntent.putExtra("shadowConfig", this.toJson().toString());
            // The job-intent fallback is tried only when the plain start reports failure and the
            // API level is 26 or higher. Below 26, a failed start is only left unlogged here.
            if (!ServiceStarter.startServiceSafely(context, startIntent)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    FileLogger.info("[startService] failed, try JobIntentService");
                    final Intent jobIntent = new Intent("dalveno.actions.SYNC_APPLY_SHADOW_CONFIG");
                    jobIntent.setClassName(context, "com.dalveno.svc.DalvenoUiJobIntentService");
                    jobIntent.putExtra("shadowConfig", this.toJson().toString());
                    // The job service is reached by reflection, through a class name and a static
                    // `enqueueWork(Context, Intent)`. A missing class or method surfaces as an
                    // exception that the inner catch logs.
                    Class<?> clazz = Class.forName("com.dalveno.svc.DalvenoUiJobIntentService");
                    Method method = clazz.getMethod("enqueueWork", Context.class, Intent.class);
                    method.invoke(null, context, jobIntent);
                } catch (Exception ex) {
                    FileLogger.errorWithThrowable("can not start DalvenoUiJobIntentService", ex);
                }

            }
        } catch (Exception e) {
            FileLogger.info("error bring up ui process", e);
        }
    }

    /**
     * Returns null until a config has been set.
     */
    public static synchronized ShadowConfig getInstance() {
        return instance;
    }

    /**
     * A null argument is ignored, so once an instance exists it is only ever replaced by another
     * non-null one.
     */
    public static synchronized void setInstance(ShadowConfig i) {
        if (null != i) {
            instance = i;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Stream layout: class name, version, revision, then an int count followed by that many
        // items for each list. The ping list exists only from version 2 on; certs and the
        // blacklist exist only from version 3 on.
        final String className = in.readUTF();
        if (!this.getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + this.getClass().getName() + ", got: " + className);
        }

        final int version = in.readInt();
        // Versions outside 1 to 3 raise a `RuntimeException` rather than an `IOException`.
        if (version < 1 || version > 3) {
            throw new RuntimeException("bad version code from stream: " + version);
        }

        // rev
        this.revision = in.readLong();

        // fbcc ids
        final int nFbccIds = in.readInt();
        this.fbccIds.clear();
        // A zero or negative count reads no items, so the set stays empty.
        if (nFbccIds > 0) {
            for (int i = 0; i < nFbccIds; ++i) {
                final int fbccId = in.readInt();
                this.fbccIds.add(fbccId);
            }
        }

        // cdn list
        final int nIdcList = in.readInt();
        this.idcList.clear();
        if (nIdcList > 0) {
            for (int i = 0; i < nIdcList; ++i) {
                final String cdnHost = in.readUTF();
                this.idcList.add(cdnHost);
            }
        }

        // ping list
        this.plistEntries.clear();
        if (version >= 2) {
            final int nPlistEntries = in.readInt();
            if (nPlistEntries > 0) {
                for (int i = 0; i < nPlistEntries; ++i) {
                    final String entry = in.readUTF();
                    this.plistEntries.add(entry);
                }
            }
        }

        // cert list/blacklist
        this.certs.clear();
        this.certBlacklist.clear();
        if (version >= 3) {
            final int nCerts = in.readInt();
            if (nCerts > 0) {
                for (int i = 0; i < nCerts; ++i) {
                    final String entry = in.readUTF();
                    this.certs.add(entry);
                }
            }
            final int nCb = in.readInt();
            // A negative blacklist count also reads nothing, because the loop condition fails at
            // once.
            for (int i = 0; i < nCb; ++i) {
                final String entry = in.readUTF();
                this.certBlacklist.add(entry);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // version 3
        out.writeUTF(this.getClass().getName());
        // Always writes the newest layout, with all five lists, in exactly the order
        // `readExternal` reads them. `HashSet` iteration order decides the item order inside each
        // list.
        out.writeInt(3);

        // rev
        out.writeLong(this.revision);

        // fbcc ids
        final int nFbccIds = this.fbccIds.size();
        out.writeInt(nFbccIds);
        if (nFbccIds > 0) {
            for (Integer fbccId : this.fbccIds) {
                out.writeInt(fbccId);
            }
        }

        // cdn list
        final int nIdcList = this.idcList.size();
        out.writeInt(nIdcList);
        if (nIdcList > 0) {
            for (String cdnHost : this.idcList) {
                out.writeUTF(cdnHost);
            }
        }

        // ping plist
        final int nPlistEntries = this.plistEntries.size();
        out.writeInt(nPlistEntries);
        if (nPlistEntries > 0) {
            for (String plistEntry : this.plistEntries) {
                out.writeUTF(plistEntry);
            }
        }

        // certs list
        final int nCerts = this.certs.size();
        out.writeInt(nCerts);
        if (nCerts > 0) {
            for (String entry : this.certs) {
                out.writeUTF(entry);
            }
        }
        final int nCb = this.certBlacklist.size();
        out.writeInt(nCb);
        if (nCb > 0) {
            for (String entry : this.certBlacklist) {
                out.writeUTF(entry);
            }
        }
    }

    /**
     * Every failure is caught, including a null or malformed string and any `Throwable` thrown
     * while parsing, and turned into a null result after logging the full input text.
     */
    public static ShadowConfig fromJson(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            if (null == jsonObject) {
                return null;
            }
            return fromJsonObject(jsonObject);
        } catch (Throwable e) {
            FileLogger.info("failed parse json: " + json, e);
            return null;
        }
    }

    /**
     * Missing keys leave their set empty, and duplicates collapse because the targets are sets.
     * Empty strings are dropped from the four string lists. For example,
     * {"fbcc":[1,"x",1],"idclist":["a",""]} gives fbccIds {1,-1} and idcList {"a"}, with revision
     * left at 0.
     */
    public static ShadowConfig fromJsonObject(JSONObject jsonObject) {
        final ShadowConfig config = new ShadowConfig();

        // {"fbcc":[1,2,3,...], "idclist":[""]}
        final JSONArray jsonArrayFbcc = jsonObject.optJSONArray("fbcc");
        if (null != jsonArrayFbcc) {
            final int N = jsonArrayFbcc.length();
            for (int i = 0; i < N; ++i) {
                final int fbccId = jsonArrayFbcc.optInt(i, -1);
                config.fbccIds.add(fbccId);
            }
        }

        final JSONArray jsonArrayCdnAddr = jsonObject.optJSONArray("idclist");
        if (null != jsonArrayCdnAddr) {
            final int N = jsonArrayCdnAddr.length();
            for (int i = 0; i < N; ++i) {
                final String cdnAddr = jsonArrayCdnAddr.optString(i, "");
                if (!TextUtils.isEmpty(cdnAddr)) {
                    config.idcList.add(cdnAddr);
                }
            }
        }

        final JSONArray jsonArrayPlistEntry = jsonObject.optJSONArray("plist");
        if (null != jsonArrayPlistEntry) {
            final int N = jsonArrayPlistEntry.length();
            for (int i = 0; i < N; ++i) {
                final String plistEntry = jsonArrayPlistEntry.optString(i, "");
                if (!TextUtils.isEmpty(plistEntry)) {
                    config.plistEntries.add(plistEntry);
                }
            }
        }

        final JSONArray jsonArrayCerts = jsonObject.optJSONArray("certs");
        if (null != jsonArrayCerts) {
            final int N = jsonArrayCerts.length();
            for (int i = 0; i < N; ++i) {
                final String certPlain = jsonArrayCerts.optString(i, "");
                if (!TextUtils.isEmpty(certPlain)) {
                    config.certs.add(certPlain);
                }
            }
        }

        final JSONArray jsonArrayCb = jsonObject.optJSONArray("certbl");
        if (null != jsonArrayCb) {
            final int N = jsonArrayCb.length();
            for (int i = 0; i < N; ++i) {
                final String certPlain = jsonArrayCb.optString(i, "");
                if (!TextUtils.isEmpty(certPlain)) {
                    config.certBlacklist.add(certPlain);
                }
            }
        }

        return config;
    }

    /**
     * Emits all five keys, each with an array even when the set is empty, under the same names
     * `fromJsonObject` reads; revision is left out. JSON put errors are swallowed, so the result
     * is never null.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        if (null != this.fbccIds) {
            final JSONArray jsonArrayFbcc = new JSONArray();
            for (Integer fbccId : this.fbccIds) {
                jsonArrayFbcc.put(fbccId);
            }
            try {
                jsonObject.put("fbcc", jsonArrayFbcc);
            } catch (JSONException e) {
            }
        }
        if (null != this.idcList) {
            final JSONArray jsonArrayIdcList = new JSONArray();
            for (String cdnAddr : this.idcList) {
                jsonArrayIdcList.put(cdnAddr);
            }
            try {
                jsonObject.put("idclist", jsonArrayIdcList);
            } catch (JSONException e) {
            }
        }
        if (null != this.plistEntries) {
            final JSONArray jsonArrayPlist = new JSONArray();
            for (String pgEntry : this.plistEntries) {
                jsonArrayPlist.put(pgEntry);
            }
            try {
                jsonObject.put("plist", jsonArrayPlist);
            } catch (JSONException e) {
            }
        }
        if (null != this.certs) {
            final JSONArray jsonArrayCerts = new JSONArray();
            for (String c : this.certs) {
                jsonArrayCerts.put(c);
            }
            try {
                jsonObject.put("certs", jsonArrayCerts);
            } catch (JSONException e) {
            }
        }
        if (null != this.certBlacklist) {
            final JSONArray jsonArrayCb = new JSONArray();
            for (String cb : this.certBlacklist) {
                jsonArrayCb.put(cb);
            }
            try {
                jsonObject.put("certbl", jsonArrayCb);
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }
}
