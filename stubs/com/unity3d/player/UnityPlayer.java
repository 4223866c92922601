// Stand-in for Unity's engine: on a device Unity's own UnityPlayer takes its place.
// It keeps the activity that Unity runs, and logs each message sent to a game object under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// Only logs; Unity calls the named method on that object.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
