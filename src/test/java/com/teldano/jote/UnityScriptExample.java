/*
 * run() replays the requested calls on a wrapper set up against the unpaid fake, printing after
 * each call what Unity was sent and the latest toast. start() and settle() are shared with
 * IabWrapperTest.
 */
package com.teldano.jote;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// Plays Unity's C# part under Robolectric, the README's start: the game's key from -Dkey, and the
// iabWrapper methods to call, as Unity's AndroidJavaObject.Call does, from -Dcalls (comma-separated)
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample
{
	@Test
	public void run() throws Exception
	{
		// Always the unpaid fake, so purchases end cancelled and nothing is ever owned.
		iabWrapper wrapper = start(new UnpaidBillingService(), System.getProperty("key", ""));
		int messages = print(0);
		// Empty entries, as from no -Dcalls or a trailing comma, are skipped; an unknown name
		// makes getMethod throw NoSuchMethodException.
		for (String call : System.getProperty("calls", "").split(","))
		{
			if (call.isEmpty())
				continue;
			System.out.println("> " + call);
			// Only public methods without arguments can be called this way.
			iabWrapper.class.getMethod(call).invoke(wrapper);
			settle();
			messages = print(messages);
		}
	}

	// Unity's activity is up and Google Play's billing service answers its bind; the game creates the plug-in
	static iabWrapper start(IInAppBillingService.Stub billingService, String key) throws InterruptedException
	{
		// Robolectric answers a bind only for an intent equal to this one, so it must match the
		// intent IabHelper sends.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), billingService);
		// setup() runs onCreate, which sets UnityPlayer.currentActivity before the wrapper exists.
		Robolectric.buildActivity(overrideActivity.class).setup();
		iabWrapper wrapper = new iabWrapper(key);
		// Lets the service connection callback, and any work the wrapper starts from it, finish
		// before the wrapper is returned.
		settle();
		return wrapper;
	}

	// waits for the billing helper's background threads and the main looper until both are done
	static void settle() throws InterruptedException
	{
		// Loops because a posted task can start a new IabHelper thread, and a finished thread can
		// post new tasks; it returns only once all such threads are joined and the looper is idle.
		while (true)
		{
			for (Thread t : Thread.getAllStackTraces().keySet())
			{
				// Threads are found by the name IabHelper gives them.
				if (t.getName().equals("IabHelper"))
					t.join();
			}
			if (shadowOf(Looper.getMainLooper()).isIdle())
				return;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// prints the Unity messages and the toast from the given count of Unity messages on; returns the new count
	static int print(int from)
	{
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		for (ShadowLog.LogItem item : unity.subList(from, unity.size()))
			System.out.println("Unity: " + item.msg);
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// Reset so the next print shows only toasts shown since this one.
		ShadowToast.reset();
		return unity.size();
	}
}
