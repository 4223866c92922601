/*
 * Lets one statically registered callback take activity results before Unity's activity sees them;
 * registering again replaces the earlier callback.
 */
package com.teldano.jote;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

// The activity that Unity runs: a purchase screen's result comes back to it and goes to the registered callback
public class overrideActivity extends UnityPlayerActivity
{
	public interface cbEvent
	{
		boolean cbEvent(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Static, so every instance shares it; while it is null, every result goes to the superclass.
	 */
	static cbEvent mOnActivityResultCB;

	public static void registerOnActivityResultCBFunc(cbEvent cb)
	{
		mOnActivityResultCB = cb;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A callback that returns true takes the result; false, or no callback at all, passes the
		// result on to Unity's activity.
		if (mOnActivityResultCB == null || !mOnActivityResultCB.cbEvent(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
