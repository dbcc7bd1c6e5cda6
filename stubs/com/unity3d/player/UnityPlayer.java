// Stand-in for Unity's player, which a Unity build brings: only the members that the activities use.
// UnitySendMessage logs each message that the game object would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	// The activity that Unity's player runs in
	public static Activity currentActivity;

	/**
	 * Only logs, unlike Unity, which delivers it.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String parameter) {
		Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + parameter + ")");
	}
}
