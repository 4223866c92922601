/*
 * Drives iabWrapper under Robolectric. start() binds a fake billing service, pay() delivers a
 * faked purchase-screen result through the activity, and settle() waits for background threads and
 * the main looper. Assertions read the Unity messages logged by the UnityPlayer stub, the latest
 * toast, and what the fake still owns.
 */
package com.teldano.jote;

import static com.teldano.jote.UnityScriptExample.settle;
import static com.teldano.jote.UnityScriptExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabWrapperTest
{
	/**
	 * One RSA pair for the whole class: sign() uses its private half, and key is its public half
	 * in X.509 form, base64-encoded, so purchases signed here verify in the wrapper.
	 */
	static final KeyPair keys = generateKeys();
	static final String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	/**
	 * The request code the tests expect the wrapper to use; pay() with any other code checks that
	 * a foreign result is refused.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * A fresh fake for each test, since JUnit creates a new instance of the class per test.
	 */
	PaidBillingService play = new PaidBillingService();

	@Before
	public void endEarlierFlows()
	{
		// The flag is static, so without this reset a flow left open by an earlier test would
		// still count as in progress.
		iabWrapper.purchaseInProgress = false;
	}

	/**
	 * The two owned items come back on two pages. The test expects premium to be set and the gem
	 * pack credited and consumed, while premium stays owned because it is never consumed.
	 */
	@Test
	public void startSetsPremiumAndCreditsAnOwnedPackFromEveryPage() throws Exception
	{
		play.owned.add("jotepremium");
		play.owned.add("buygems30");
		iabWrapper wrapper = start(play, key);
		assertTrue(wrapper.isPremium);
		assertEquals(List.of("Main Camera.AddGems30(30)", "Main Camera.UpdateCurrText(asda)"), unity());
		assertEquals("30 Gems Added", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("jotepremium"), play.owned);
	}

	@Test
	public void buyingAnAxiomoneyPackCreditsIt() throws Exception
	{
		start(play, key).BuyAxM50000();
		pay("buyaxm50000", RC_REQUEST, true);
		assertEquals(List.of("Main Camera.AddAxm50000(50000)", "Main Camera.UpdateCurrText(asda)"), unity());
		assertEquals("50000 Axiomoney Credited", ShadowToast.getTextOfLatestToast());
		// An empty list shows the pack was consumed after it was credited.
		assertTrue(play.owned.isEmpty());
	}

	@Test
	public void buyingAGemsPackCreditsIt() throws Exception
	{
		start(play, key).BuyGems150();
		pay("buygems150", RC_REQUEST, true);
		assertEquals(List.of("Main Camera.AddGems150(150)", "Main Camera.UpdateCurrText(asda)"), unity());
		assertEquals("150 Gems Added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullVersionIsUnlockedOnce() throws Exception
	{
		iabWrapper wrapper = start(play, key);
		wrapper.JOTEPremium();
		pay("jotepremium", RC_REQUEST, true);
		assertTrue(wrapper.isPremium);
		assertEquals(List.of("FileManager.UpgradeToPremium(hiee)"), unity());
		assertEquals("Full Version Unlocked!", ShadowToast.getTextOfLatestToast());

		wrapper.JOTEPremium();
		assertEquals("Full Version is already unlocked.", ShadowToast.getTextOfLatestToast());
		// Only one buy intent, so the second call stopped before asking Google Play.
		assertEquals(1, play.buyIntents);
	}

	@Test
	public void restoreFindsTheOwnedFullVersion() throws Exception
	{
		play.owned.add("jotepremium");
		start(play, key).RestoreTransaction();
		assertEquals("Successfully Restored", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("FileManager.FinishRestore(true)"), unity());
	}

	/**
	 * UnpaidBillingService answers every buy with code 1, so the flow ends without a purchase
	 * screen and nothing reaches Unity.
	 */
	@Test
	public void unpaidUserIsCreditedNothingAndRestoreFails() throws Exception
	{
		iabWrapper wrapper = start(new UnpaidBillingService(), key);
		wrapper.BuyGems5();
		// The failure is posted to the main looper, so the flag is checked only after settling.
		settle();
		assertFalse(iabWrapper.purchaseInProgress);
		wrapper.RestoreTransaction();
		assertEquals("Restore Failed", ShadowToast.getTextOfLatestToast());
		assertTrue(unity().isEmpty());
	}

	@Test
	public void resultForAnotherRequestIsNotTaken() throws Exception
	{
		start(play, key).BuyGems5();
		// Request code 1 is not the wrapper's, so this result is ignored and the flow stays open
		// until the matching one arrives.
		pay("buygems5", 1, true);
		assertTrue(unity().isEmpty());
		assertTrue(iabWrapper.purchaseInProgress);
		pay("buygems5", RC_REQUEST, true);
		assertEquals("Main Camera.AddGems5(5)", unity().get(0));
	}

	@Test
	public void disposeReleasesTheHelpersBinding() throws Exception
	{
		iabWrapper wrapper = start(play, key);
		wrapper.dispose();
		assertNull(wrapper.mHelper);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The test expects one unbind, while the shadow's bound list still holds the one
		// connection.
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertEquals(1, app.getBoundServiceConnections().size());
	}

	@Test
	public void unsupportedBillingDisposesTheHelper() throws Exception
	{
		// Code 3 from isBillingSupported makes setup fail, and the wrapper is expected to drop its
		// helper.
		play.supported = 3;
		assertNull(start(play, key).mHelper);
	}

	@Test
	public void unverifiedPurchasesCreditNothing() throws Exception
	{
		start(play, key).BuyGems5();
		pay("buygems5", RC_REQUEST, false);
		assertFalse(iabWrapper.purchaseInProgress);
		// the pack stays owned, but an empty key verifies it at no start
		new iabWrapper("");
		settle();
		assertTrue(unity().isEmpty());
		// Still owned: a purchase that failed verification was never consumed.
		assertEquals(List.of("buygems5"), play.owned);
	}

	@Test
	public void onePurchaseFlowAtATime() throws Exception
	{
		iabWrapper wrapper = start(play, key);
		wrapper.BuyGems5();
		wrapper.BuyAxM5000();
		assertEquals(1, play.buyIntents);
		// RESULT_CANCELED with null data is reported as a user cancel, which frees the flag and
		// credits nothing.
		shadowOf(UnityPlayer.currentActivity).callOnActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
		settle();
		assertFalse(iabWrapper.purchaseInProgress);
		wrapper.BuyGems5();
		assertEquals(2, play.buyIntents);
		assertTrue(unity().isEmpty());
	}

	// the purchase screen's answer: Google Play now owns sku, and its JSON is signed, or forged
	void pay(String sku, int requestCode, boolean signed) throws Exception
	{
		// Added first, as Google Play would own the item once bought, so a later consume or
		// inventory query finds it.
		play.owned.add(sku);
		// With signed false the signature covers the JSON for sku forged, so it cannot match the
		// data sent.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json(sku))
				.putExtra("INAPP_DATA_SIGNATURE", sign(json(signed ? sku : "forged")));
		// Goes through the activity's onActivityResult, the same path a real purchase screen
		// takes.
		shadowOf(UnityPlayer.currentActivity).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
		settle();
	}

	/**
	 * Every message the UnityPlayer stub logged under the tag Unity during this test, in order.
	 */
	static List<String> unity()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	/**
	 * The token is the prefix token: plus the sku, which consumePurchase strips to find the owned
	 * sku; for example, buygems5 gives token:buygems5.
	 */
	static String json(String sku)
	{
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token:" + sku + "\"}";
	}

	/**
	 * Mirrors verifyPurchase: SHA1withRSA over the UTF-8 bytes, then standard base64, which
	 * Android's Base64.DEFAULT also decodes.
	 */
	static String sign(String data)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(signature.sign());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * verifyPurchase reads the key size from the encoded key, so any size works here.
	 */
	static KeyPair generateKeys()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// Google Play for a paying user, in the tests alone: owns signed purchases, one a page, sells and consumes
	static class PaidBillingService extends IInAppBillingService.Stub
	{
		/**
		 * isBillingSupported's answer: 0 means supported, and a test sets 3.
		 */
		int supported = 0;
		/**
		 * Counts buy intents, so tests can tell whether the wrapper asked Google Play at all.
		 */
		int buyIntents = 0;
		/**
		 * Owned skus in order; page n of getPurchases holds only entry n.
		 */
		List<String> owned = new ArrayList<String>();

		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return supported;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			buyIntents++;
			Bundle bundle = new Bundle();
			// No RESPONSE_CODE is put, so getInt reads 0, success; the pending intent is empty
			// because the tests deliver the result themselves.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// The token is the next page's index as text. With owned [jotepremium, buygems30], no
			// token gives jotepremium plus token 1, and token 1 gives buygems30 with no token.
			int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
			// Math.min keeps the end in range; with nothing owned, page 0 is subList(0, 0), which
			// is empty.
			ArrayList<String> skus = new ArrayList<String>(owned.subList(page, Math.min(page + 1, owned.size())));
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String sku : skus)
			{
				data.add(json(sku));
				signatures.add(sign(json(sku)));
			}
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			if (page + 1 < owned.size())
				bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			// Strips the token: prefix to remove that sku; 8, item not owned, when it is absent,
			// as on a second consume.
			return owned.remove(purchaseToken.substring("token:".length())) ? 0 : 8;
		}
	}
}
