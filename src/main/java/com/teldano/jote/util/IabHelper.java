/*
 * startSetup binds Google Play's billing service and reports whether billing is supported.
 * mService is set only once the service connects, so the other calls need setup to have succeeded
 * first. launchPurchaseFlow records a request code and listener and opens the purchase screen. The
 * host activity must then hand the screen's result to handleActivityResult, which verifies, parses
 * and reports it. Inventory queries and consumes run on threads named "IabHelper" and post their
 * results through the main-looper handler.
 */
package com.teldano.jote.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Talks to Google Play's in-app billing service (API 3). Each purchase is delivered only when its
// signature verifies against the app's public key; background work reports back on the UI thread.
public class IabHelper
{
	/**
	 * Google Play's own code for billing being unavailable, used here when the bind itself fails.
	 */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes come from this helper, not from Google Play, so they never clash with its
	 * non-negative response codes.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;

	boolean mDebugLog = false;
	Context mContext;
	String mSignatureBase64;
	/**
	 * Null until the service connects, and null again after it disconnects or after dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so posted listener calls run on the UI thread whatever thread
	 * posts them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// the purchase flow that waits for its activity result
	int mRequestCode;
	/**
	 * Non-null only while a flow waits for its result, and cleared when the result is taken or on
	 * dispose, so a late or repeated result is refused.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The listener hears only from onServiceConnected, or directly when binding fails; a later
		// disconnect only clears mService and reports nothing.
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					// API version 3, type inapp; 0 means supported, and any other code, a remote
					// exception included, reports failure through the same listener.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				IabResult result = new IabResult(response, response == 0 ? "Setup successful." : "In-app billing is not supported.");
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}
		};
		// An explicit package is set because bindService refuses implicit service intents on newer
		// Android versions.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails no connection callback ever comes, so the listener hears code 3 at
		// once, on the caller's thread; mServiceConn is cleared so dispose won't unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * A second call unbinds nothing more, since mServiceConn is then null; clearing the listener
	 * makes handleActivityResult refuse a pending purchase result.
	 */
	public void dispose()
	{
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		IabResult failure;
		try
		{
			// Type inapp with an empty developer payload; a response of 0 means the bundle carries
			// the pending BUY_INTENT.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The result comes back to act's onActivityResult under requestCode, with an empty
				// fill-in intent and zero flags.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (SendIntentException e)
		{
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		logDebug(failure.toString());
		final IabResult result = failure;
		// reported after the caller's own bookkeeping of the flow, like every other result
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/**
	 * Returns false and takes nothing when the request code differs or no flow waits; otherwise it
	 * ends the flow and reports exactly once, on the caller's thread. Example: a flow started with
	 * 10001 and a result for 1 gives false, and the flow still waits.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so the listener can start a new flow from inside its callback
		// without that flow being wiped.
		mPurchaseListener = null;

		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A missing RESPONSE_CODE counts as 0, success; a null intent counts as a bad response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		IabResult result;
		Purchase purchase = null;
		// The order matters: cancellation first, then any non-OK result or non-zero code, then the
		// signature, and only then is the JSON parsed. For example, RESULT_OK with null data gives
		// -1002, and code 0 with a signature over other JSON gives -1003.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		else if (resultCode != Activity.RESULT_OK || response != 0)
			result = new IabResult(response != 0 ? response : IABHELPER_BAD_RESPONSE, "Problem purchasing item.");
		else if (!verifyPurchase(purchaseData, dataSignature))
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		else
		{
			try
			{
				purchase = new Purchase(purchaseData);
				result = new IabResult(0, "Success");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The listener always gets the inventory on the UI thread, even after an error, and it then
	 * holds whatever pages were read before the failure. Purchases whose signature fails are left
	 * out silently.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				String continueToken = null;
				try
				{
					do
					{
						// A null token asks for the first page; each later call passes the token
						// the previous page returned.
						Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", continueToken);
						int response = ownedItems.getInt("RESPONSE_CODE");
						if (response != 0)
						{
							result = new IabResult(response, "Error refreshing inventory.");
							break;
						}
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are index-aligned: entry i of the signature list signs
						// entry i of the data list.
						for (int i = 0; i < purchaseDataList.size(); ++i)
						{
							if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
								inv.addPurchase(new Purchase(purchaseDataList.get(i)));
						}
						// A missing token comes back as null and ends the loop.
						continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					}
					while (continueToken != null);
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult queryResult = result;
				logDebug(queryResult.toString());
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(queryResult, inv);
					}
				});
			}
		}, "IabHelper").start();
	}

	/**
	 * Consumes by the purchase's token on a thread named IabHelper. The service's code goes
	 * straight into the result, so 0 means consumed, and the listener hears on the UI thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult consumeResult = result;
				logDebug(consumeResult.toString());
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}, "IabHelper").start();
	}

	// SHA1withRSA over the purchase JSON, with the base64 X.509 public key; an empty or malformed key verifies nothing
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed again on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The UTF-8 bytes must match the bytes that were signed, or verification fails.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
