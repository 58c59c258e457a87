package ai.evroza.videochat;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IdcProbeTask extends ProbeStep {
    public IdcProbeTask(ProbeContext context, StagedProbe parent) {
        super(context, parent);
    }

    @Override
    public void execute() {
        try {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe idc " + getUrl() + " started" + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }

            probeIdc();

        } catch (Throwable t) {
            if (isDebug()) {
                // Exceptions raised after cancellation are left out of the log, so only failures
                // of live probes are reported.
                if (!isCancelled()) {
                    FileLogger.infoWithThrowable(hashCode() + " - failed to run idc probe thread" + " (" + getProxyHost() + ":" + getProxyPort() + ")", t);
                }
            }
        } finally {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe idc " + getUrl() + " stopped" + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }

            if (parent != null) {
                parent.submitTask(this);
            }
        }
    }

    void probeIdc() {
        if (isCancelled()) {
            return;
        }

        String proxy = "";
        // The proxy string is set only when both parts are usable: host "h" and port 8080 give
        // "h:8080", while the default port -1 or an empty host leaves "" and no proxy is passed.
        if (getProxyPort() > 0 && !TextUtils.isEmpty(getProxyHost())) {
            proxy = getProxyHost() + ":" + getProxyPort();
        }

        // The fifth argument is false only on this first query; both follow-up queries, which the
        // logs call verification, pass true.
        JSONObject jo = ConfigApi.findIdc(getCountryCode(), getToken(), getUrl(), getRegion(), false, getCallback(), isSecure(), proxy);
        if (jo == null) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe idc failed: " + getUrl() + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
            return;
        } else {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - probe idc from: " + getUrl() + " - " + jo + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
        }

        IdcConfig idcConfig = IdcConfig.fromJson(jo);
        if (idcConfig == null) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - idc config could not be parsed");
            }
            return;
        }

        // An empty normalization means the reply named no usable host, so nothing is saved.
        String url2 = IdcConfig.normalizeUrl(idcConfig.ucSslHost, "https://");
        if (TextUtils.isEmpty(url2)) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - normalize url failed: " + idcConfig.ucSslHost);
            }
            return;
        }

        // Fast path: the server named the URL just queried, so one request is enough.
        if (getUrl().equals(url2)) {
            // this idc is good, save to result set
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify idc finished, fast path applied. " + getUrl() + " is ready for use.  (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
            saveIdcResult(jo, url2, getCountryCode());
            return;
        }

        // Cancellation is checked before each further network call, so a cancelled step issues no
        // new request.
        if (isCancelled()) {
            return;
        }

        // verify this url
        jo = ConfigApi.findIdc(getCountryCode(), getToken(), url2, getRegion(), true, getCallback(), isSecure(), proxy);
        if (jo == null) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify idc failed: " + url2 + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
            return;
        } else {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify idc: " + url2 + " - " + jo + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
        }

        IdcConfig verifyConfig = IdcConfig.fromJson(jo);
        if (verifyConfig == null) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify idc config could not be parsed");
            }
            return;
        }

        // The second reply must name the same ucSslHost as the first: if A names B and B also
        // names B, the result is saved under B.
        if (idcConfig.ucSslHost.equals(verifyConfig.ucSslHost)) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify idc finished. " + url2 + " is ready for use.  (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
            saveIdcResult(jo, url2, getCountryCode());
            return;
        }

        if (isDebug()) {
            FileLogger.info(hashCode() + " - verify idc finished. " + url2 + " is bad. try again with inital host. (" + getProxyHost() + ":" + getProxyPort() + ")");
        }

        // the results mismatch
        // we need to verify this host again (by trying the OLD
        // url again)
        url2 = getUrl();

        if (isCancelled()) {
            return;
        }

        // verify this url
        jo = ConfigApi.findIdc(getCountryCode(), getToken(), getUrl(), getRegion(), true, getCallback(), isSecure(), proxy);
        // On this last path any reply that parses is saved under the original URL, without
        // comparing hosts again.
        if (jo == null) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify failback idc failed: " + getUrl() + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
            return;
        } else {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify failback idc " + getUrl() + " - " + jo + " (" + getProxyHost() + ":" + getProxyPort() + ")");
            }
        }

        verifyConfig = IdcConfig.fromJson(jo);
        if (verifyConfig == null) {
            if (isDebug()) {
                FileLogger.info(hashCode() + " - verify failback idc config could not be parsed");
            }
            return;
        }

        if (isDebug()) {
            FileLogger.info(hashCode() + " - verify failback idc finished. " + getUrl() + " is ready for use. (" + getProxyHost() + ":" + getProxyPort() + ")");
        }

        // save this one into result set
        saveIdcResult(jo, url2, getCountryCode());
    }

    void saveIdcResult(JSONObject jo, String idcUrl, int cc) {
        if (jo == null) {
            return;
        }

        // Uses the same host and port rule as the proxy string, so a direct result carries no
        // _proxy, _host or _port key.
        if (!TextUtils.isEmpty(getProxyHost()) && getProxyPort() > 0) {
            try {
                jo.put("_proxy", 1);
                jo.put("_host", getProxyHost());
                jo.put("_port", getProxyPort());
            } catch (JSONException e) {
            }
        }

        // A JSONException here is swallowed and the object is still queued, possibly without these
        // keys.
        try {
            jo.put("_idc", idcUrl);
            jo.put("_cc", cc);
        } catch (JSONException e) {
        }

        // submit to result set
        ProbeContext ctx = result;
        if (ctx != null && ctx.getResult() != null) {
            ConnectionState state = ctx.getResult();
            // Locked because many probe tasks can append to pendingQueue concurrently.
            synchronized (state.pendingQueue) {
                state.pendingQueue.add(jo);
            }
        }
    }
}
