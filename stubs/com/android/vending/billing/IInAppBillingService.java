// Stand-in for the app store's billing service. It answers unpaid: no purchase is ever owned.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {
        /**
         * Ignores the binder and returns a local object, unlike the real stub, which proxies the
         * store.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle owned = new Bundle();
                    owned.putInt("RESPONSE_CODE", 0);
                    owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                    owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                    owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                    return owned;
                }
            };
        }
    }
}
