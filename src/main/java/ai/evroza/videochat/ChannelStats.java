/*
 * Counts the traffic of one channel: packets and bytes in each direction, both overall and split
 * into mobile or other network. Which bucket a packet goes to depends on a static mobileNetwork
 * flag shared by every instance. A connectivity broadcast listener keeps that flag current; the
 * first constructed instance registers it. copyFrom and subtract let a caller keep a baseline copy
 * and later subtract it from a live instance to get the traffic of an interval.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ChannelStats {
    public long txIn;
    public long txOut;

    public int pktIn;
    public int pktOut;

    public long mobileTxIn;
    public long mobileTxOut;
    public int mobilePktIn;
    public int mobilePktOut;

    public long otherTxIn;
    public long otherTxOut;
    public int otherPktIn;
    public int otherPktOut;

    /**
     * Every instance reads this on each packet, while the broadcast listener writes it from
     * another thread, hence volatile.
     */
    static volatile boolean mobileNetwork;
    static BroadcastHelper.IntentListener networkListener;

    public ChannelStats() {
        // The class lock makes concurrent first constructors register the listener only once.
        // Until the first broadcast arrives, any network not cached as Wi-Fi counts as mobile.
        synchronized (ChannelStats.class) {
            if (networkListener == null) {
                mobileNetwork = ! NetworkMonitor.isCachedWifi();
                networkListener = new BroadcastHelper.IntentListener() {
                    @Override
                    public void onReceive(Intent msg) {
                        NetworkInfo info = msg.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        // Broadcasts for a network that is unavailable or disconnected leave the
                        // flag unchanged, so traffic keeps going to the last connected type.
                        if (info != null && info.isAvailable() && info.isConnected()) {
                            mobileNetwork = (info.getType() == ConnectivityManager.TYPE_MOBILE);
                        }
                    }
                };
                BroadcastHelper.register(networkListener, ConnectivityManager.CONNECTIVITY_ACTION);
            }
        }
        reset();
    }

    public synchronized void reset() {
        txIn = 0;
        txOut = 0;
        pktIn = 0;
        pktOut = 0;

        mobileTxIn = 0;
        mobileTxOut = 0;
        mobilePktIn = 0;
        mobilePktOut = 0;

        otherTxIn = 0;
        otherTxOut = 0;
        otherPktIn = 0;
        otherPktOut = 0;
    }

    /**
     * Each packet adds its size plus a fixed 24 to the byte totals. For example, bytes = 100 gives
     * pktIn + 1, txIn + 124, and + 124 to exactly one of mobileTxIn or otherTxIn. Totals therefore
     * equal mobile plus other.
     */
    public synchronized void onBytesReceived(final int bytes) {
        pktIn ++;
        this.txIn += bytes + 24;

        if (mobileNetwork) {
            mobilePktIn ++;
            mobileTxIn += bytes + 24;
        } else {
            otherPktIn ++;
            otherTxIn += bytes + 24;
        }
    }

    public synchronized void onBytesSent(final int bytes) {
        pktOut ++;
        this.txOut += bytes + 24;

        if (mobileNetwork) {
            mobilePktOut++;
            mobileTxOut += bytes + 24;
        } else {
            otherPktOut++;
            otherTxOut += bytes + 24;
        }
    }

    /**
     * Locks this instance, then other, so the twelve fields are copied as one consistent snapshot
     * of other.
     */
    public synchronized void copyFrom(ChannelStats other) {
        synchronized (other) {
            txIn = other.txIn;
            txOut = other.txOut;
            pktIn = other.pktIn;
            pktOut = other.pktOut;

            mobileTxIn = other.mobileTxIn;
            mobileTxOut = other.mobileTxOut;
            mobilePktIn = other.mobilePktIn;
            mobilePktOut = other.mobilePktOut;

            otherTxIn = other.otherTxIn;
            otherTxOut = other.otherTxOut;
            otherPktIn = other.otherPktIn;
            otherPktOut = other.otherPktOut;
        }
    }

    /**
     * Subtracts field by field, turning a live instance into a delta against a baseline; for
     * example, txIn 500 minus a baseline of 200 leaves 300.
     */
    public synchronized void subtract(ChannelStats other) {
        txIn -= other.txIn;
        txOut -= other.txOut;
        pktIn -= other.pktIn;
        pktOut -= other.pktOut;

        mobileTxIn -= other.mobileTxIn;
        mobileTxOut -= other.mobileTxOut;
        mobilePktIn -= other.mobilePktIn;
        mobilePktOut -= other.mobilePktOut;

        otherTxIn -= other.otherTxIn;
        otherTxOut -= other.otherTxOut;
        otherPktIn -= other.otherPktIn;
        otherPktOut -= other.otherPktOut;
    }

    @Override
    public String toString() {
        // Only the overall totals are printed; the mobile and other splits are left out.
        return "ChannelStat [txOut=" + txOut + ", txIn=" + txIn + ", pktOut="
                + pktOut + ", pktIn=" + pktIn + ", txTotal=" + (txOut + txIn) + ", pktTotal="
                + (pktOut + pktIn) + "]";
    }
}
