/*
 * Checks, under Robolectric, what MoeNativeActivity does at launch: show a consent dialog, record
 * agreement, start UnityPlayerActivity, or finish at once. Each test builds the activity through
 * launch, which sets the task-root flag before the lifecycle runs. Consent is read back from the
 * "base" shared preferences under "isFirstStart", and one test writes it first to act as a
 * returning user.
 */
package com.BelteVan.CardRogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The tests expect each test to begin with no stored preference and no recorded dialog, as
 * returningLaunchStartsUnityWithoutDialog asserts.
 */
@RunWith(RobolectricTestRunner.class)
public class MoeNativeActivityTest {

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private static ActivityController<MoeNativeActivity> launch(Intent intent, boolean taskRoot) {
		ActivityController<MoeNativeActivity> controller = Robolectric.buildActivity(MoeNativeActivity.class, intent);
		// The flag must be set on the shadow before setup, because setup runs onCreate, which may
		// read isTaskRoot.
		shadowOf(controller.get()).setIsTaskRoot(taskRoot);
		// setup drives create, start, resume and visible, so a dialog shown during launch is
		// already up when the test reads it.
		return controller.setup();
	}

	private static SharedPreferences base() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE);
	}

	private static void assertNothingStarted(MoeNativeActivity activity) {
		// getNextStartedActivity takes the next intent passed to startActivity, or null if there
		// is none.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static void assertUnityStarted(MoeNativeActivity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Only the target class is compared, not the intent's extras or flags.
		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		// The empty launcher must not stay behind the game, or back would return to it.
		assertTrue(activity.isFinishing());
	}

	private static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs posted work, such as the dismissal, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchAsksForConsent() {
		MoeNativeActivity activity = launch(launcherIntent(), true).get();
		AlertDialog dialog = shownDialog();
		assertEquals("隐私协议", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("隐私政策发布日期"));
		assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertTrue(shadowOf(dialog).isCancelable());
		assertNothingStarted(activity);
	}

	@Test
	public void agreeStoresConsentAndStartsUnity() {
		MoeNativeActivity activity = launch(launcherIntent(), true).get();
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		// The default of true makes a missing key fail this check, so a false value must really
		// have been written.
		assertFalse(base().getBoolean("isFirstStart", true));
		assertUnityStarted(activity);
	}

	@Test
	public void refuseKillsTheProcessAndAsksAgainNextLaunch() {
		MoeNativeActivity activity = launch(launcherIntent(), true).get();
		AlertDialog dialog = shownDialog();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// ShadowProcess records the kill instead of ending the test JVM, so the test can go on
		// asserting.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(base().contains("isFirstStart"));
		assertNothingStarted(activity);

		// The key is still absent, so a second launch in the same test must build a new dialog.
		launch(launcherIntent(), true);
		assertNotSame(dialog, shownDialog());
	}

	@Test
	public void backOnTheDialogWritesAndStartsNothing() {
		MoeNativeActivity activity = launch(launcherIntent(), true).get();
		AlertDialog dialog = shownDialog();
		// The dialog is cancelable, so back dismisses it without running either button's handler.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(base().contains("isFirstStart"));
		assertNothingStarted(activity);
	}

	@Test
	public void returningLaunchStartsUnityWithoutDialog() {
		// commit writes synchronously, so the value is stored before the activity reads it.
		base().edit().putBoolean("isFirstStart", false).commit();
		MoeNativeActivity activity = launch(launcherIntent(), true).get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertUnityStarted(activity);
	}

	@Test
	public void secondLauncherTapFinishesAtOnce() {
		// A launcher intent while not task root stands for a tap on the icon while the task
		// already runs.
		MoeNativeActivity activity = launch(launcherIntent(), false).get();
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNothingStarted(activity);
	}

	@Test
	public void notTaskRootWithoutLauncherActionGoesOnAsNormalLaunch() {
		// Without ACTION_MAIN the early finish does not apply, even though the activity is not the
		// task root.
		Intent noAction = new Intent().addCategory(Intent.CATEGORY_LAUNCHER);
		MoeNativeActivity activity = launch(noAction, false).get();
		assertFalse(activity.isFinishing());
		shownDialog();
	}
}
