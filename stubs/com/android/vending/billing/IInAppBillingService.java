// Stand-in for the Play in-app billing AIDL interface (billing service, not rebuilt): a service reached through Stub.asInterface answers that billing is unavailable, unless it is a local implementation (a test's own Stub).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /** BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
        static final int BILLING_UNAVAILABLE = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The local implementation behind the binder, else a service that reports billing unavailable. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unavailable(obj);
        }

        private static final class Unavailable implements IInAppBillingService {
            private final IBinder mRemote;

            Unavailable(IBinder remote) {
                mRemote = remote;
            }

            private static Bundle unavailable() {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return b;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return unavailable();
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return unavailable();
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                return unavailable();
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
