// Stand-in for Google Play's billing service, answering unpaid: billing is supported, nothing is owned,
// every purchase is cancelled (1) and nothing can be consumed (8, item not owned).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 1);
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return 8;
	}
}
