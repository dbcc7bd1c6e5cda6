/*
 * Runs every test once for each activity class listed in activities(), building it through the
 * controller and reading what it would send to the game from the log under the tag
 * UnitySendMessage. start() must come first in each test, since plug(), messages() and call() all
 * use the activity and looper state it sets up. plug() and call() idle the main looper after
 * acting, so broadcasts, dialogs and posted work have finished before any assertion reads the log,
 * the shadows or the activity's fields.
 */
package jp.co.cyroRia.FPTsukuren1416;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.melvinor.android.pukuru.AndroidInterfaceCapTsukuren1416;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// What each activity does, started as Robolectric's Android host starts them; what the game
// object would receive is read from the log of the UnityPlayer stand-in.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AndroidInterfaceTest
{
	/**
	 * The name pattern labels each run with its activity class, so a failure shows which of the
	 * two classes broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> activities() {
		return Arrays.asList(new Object[][] { { AndroidInterface1416.class }, { AndroidInterfaceCapTsukuren1416.class } });
	}

	private final Class<? extends Activity> activityClass;
	/**
	 * controller, activity and mAudioManager stay null until start() runs.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioManager mAudioManager;

	public AndroidInterfaceTest(Class<? extends Activity> activityClass) {
		this.activityClass = activityClass;
	}

	private void start(boolean headsetOn, boolean focus) {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Activity.AUDIO_SERVICE)).setWiredHeadsetOn(headsetOn);
		controller = Robolectric.buildActivity(activityClass).setup();
		// Focus is given after setup(); a run that starts with false can check that plug events
		// sent without focus reach nothing.
		controller.windowFocusChanged(focus);
		activity = controller.get();
		mAudioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
	}

	// A headset plug event with its state (0 unplugged, 1 plugged), 100 ms after the last one, or
	// right after it when it is to be dropped.
	private void plug(boolean spaced, int state) throws InterruptedException {
		if (spaced) {
			// 100 ms puts the event outside the 50 ms window in which the activity drops a
			// follow-up event.
			Thread.sleep(100);
		}
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The messages that SoundEnvInterface has received, oldest first.
	private List<String> messages() {
		List<String> result = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
			result.add(item.msg);
		}
		return result;
	}

	// Calls a public method as the game does, by its name.
	private void call(String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		// Parameters are looked up as all String, matched by name and count; a missing method
		// throws and fails the test, and an exception inside the method comes wrapped in
		// InvocationTargetException.
		activityClass.getMethod(name, types).invoke(activity, (Object[]) args);
		// Runs anything the method left on the main looper, such as showing a dialog, before the
		// test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startFromLauncherRegistersReceiverAndTellsPlug() throws Exception {
		// Checks that the manifest lists the activity as a launcher entry, found by resolving the
		// launcher intent.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<String> names = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			names.add(info.activityInfo.name);
		}
		assertTrue(names.contains(activityClass.getName()));

		start(true, true);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
		plug(true, 0);
		// Exactly one message shows that setup() with the headset on sent nothing by itself.
		assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedOut()"), messages());
	}

	@Test
	public void headsetPlugSetsStateFromIntentAndTellsOnlyWithFocus() throws Exception {
		start(false, false);
		plug(true, 1); // without focus: nothing is sent
		assertEquals(0, messages().size());

		controller.windowFocusChanged(true);
		plug(true, 0);
		// Traced: 1 without focus sends nothing, 0 sends PluggedOut, this 1 comes too soon and is
		// dropped, the next 1 sends PluggedIn, and the repeated 1 sends PluggedIn again, so
		// repeated states are not filtered.
		plug(false, 1); // within 50 ms: dropped
		plug(true, 1);
		plug(true, 1); // the same state again, as a sticky delivery repeats it
		assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedOut()", "SoundEnvInterface.OnHeadPhonePluggedIn()",
				"SoundEnvInterface.OnHeadPhonePluggedIn()"), messages());
	}

	@Test
	public void resumeAndInitReadHeadsetAgain() throws Exception {
		start(false, true);
		mAudioManager.setWiredHeadsetOn(true);
		// Only the pause and resume happen between the two reads, so a false field proves onResume
		// re-reads the headset.
		controller.pause().resume();
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isHeadPhonePluggedOut"));
		mAudioManager.setWiredHeadsetOn(false);
		// No arguments, so the lookup asks for a method with no parameters.
		call("initHeadPhonePluggedOut");
		assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isHeadPhonePluggedOut"));
	}

	@Test
	public void volumeKeyStepsMusicAndTellsThenOtherKeysOnlyDefault() throws Exception {
		start(false, true);
		// Traced: 3 goes up to 4 and back down to 3, and each key sends one message.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(Arrays.asList("SoundEnvInterface.OnVolumeButtonPressed()", "SoundEnvInterface.OnVolumeButtonPressed()"), messages());

		// The back key's default handling tracks it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The back key returns true from the default handling but adds no message, so the count
		// stays at 2.
		assertEquals(2, messages().size());
	}

	@Test
	public void audioFocusIsRequestedAndAbandoned() throws Exception {
		start(false, true);
		ShadowAudioManager shadow = shadowOf(mAudioManager);
		call("setAudioFocus");
		assertEquals(AudioManager.STREAM_MUSIC, shadow.getLastAudioFocusRequest().streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadow.getLastAudioFocusRequest().durationHint);

		// The shadow records only the listener abandoned, and the activity passes none.
		ReflectionHelpers.setField(shadow, "lastAbandonedAudioFocusListener", (AudioManager.OnAudioFocusChangeListener) focusChange -> {});
		call("restoreAudioFocus");
		assertEquals(null, shadow.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void setMuteOffUnmutesMusic() throws Exception {
		start(false, true);
		// Muted first, so a false read can come only from SetMuteOFF.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		call("SetMuteOFF");
		assertFalse(mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void dialogShowsTextsAndEachButtonSendsItsResult() throws Exception {
		start(false, true);
		// Order matches the texts and results: positive shows "yes" and sends SetResult(0),
		// neutral "no" and 1, negative "nextNo" and 2.
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		for (int i = 0; i < buttons.length; i++) {
			call("GeneratePop", "title", "mess", "yes", "no", "nextNo");
			// The dialog just shown by this pass's call, since each pass opens a new one.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ShadowAlertDialog shadow = shadowOf(dialog);
			assertEquals("title", shadow.getTitle().toString());
			assertEquals("mess", shadow.getMessage().toString());
			assertEquals(Arrays.asList("yes", "no", "nextNo").get(i), dialog.getButton(buttons[i]).getText().toString());
			assertFalse(shadow.isCancelable());
			assertFalse(shadow.isCancelableOnTouchOutside());

			dialog.getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			// Messages pile up across passes, so the click of pass i lands at index i.
			assertEquals("SoundEnvInterface.SetResult(" + i + ")", messages().get(i));
		}
	}
}
