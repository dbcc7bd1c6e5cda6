// Stand-in for Unity's player activity, which a Unity build brings: it sets itself as the current
// activity and shows a plain view where Unity's player would draw.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity
{
	/**
	 * Creates no UnityPlayer, unlike Unity's activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		setContentView(new View(this));
	}
}
