/*
 * Checks the activity's own jobs: the EULA, the options menu, the volume keys and the crash
 * report. It builds fresh FinalKarate instances beside the one that GameHarness starts behind the
 * accepted EULA. The menu test drives onCreateOptionsMenu and onOptionsItemSelected through a
 * RoboMenu and answers dialogs with press. The volume and crash tests read renderer fields and the
 * stack.trace file directly. Each step idles the main looper, so dialogs and views are in place
 * before the assertions.
 */
package game.FinalKarate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity's jobs: EULA, options menu, volume keys and the crash report. */
public class FinalKarateTest extends GameHarness
{
	@Test
	public void eulaIsAcceptedOnceAndRefusalCloses() throws Exception
	{
		// The harness setup already pressed Accept, so the stored flag lets a second activity skip
		// the dialog and add its game view at once.
		final FinalKarate again = Robolectric.buildActivity(FinalKarate.class).setup().get();
		assertTrue("accepted before: straight to the game", Device.find(again.getWindow().getDecorView(), KarateGLSurfaceView.class) != null);

		// Clearing the "eula" preferences that Eula.show reads makes every activity built
		// afterwards show the dialog again.
		activity.getSharedPreferences("eula", 0).edit().clear().commit();
		final FinalKarate refused = Robolectric.buildActivity(FinalKarate.class).setup().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("License agreement", shadowOf(dialog).getTitle());
		assertEquals("Accept", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Refuse finishes the activity before any game view is created, so no KarateGLSurfaceView
		// is found.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(refused.isFinishing());
		assertNull(Device.find(refused.getWindow().getDecorView(), KarateGLSurfaceView.class));

		final FinalKarate backed = Robolectric.buildActivity(FinalKarate.class).setup().get();
		// Back cancels the dialog, and its cancel listener also finishes the activity; idling the
		// looper lets the cancel reach the listener before the check.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(backed.isFinishing());
	}

	/** Chooses item id from the menu that the activity inflates, and returns that menu. */
	private RoboMenu menu(final int id)
	{
		// The menu helper asserts that onCreateOptionsMenu returns true and idles after the
		// choice, so that a dialog opened by the item exists when the caller looks for it.
		final RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(id));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void menuPausesTogglesControlsAndAbortsAfterConfirming() throws Exception
	{
		startGame(1);
		// The first choice of item02 pauses the renderer; the same menu then shows item03's title
		// as the controls label.
		assertEquals("Simplified controls", menu(R.id.item02).findItem(R.id.item03).getTitle());
		assertTrue(renderer.isInPause());
		// A second choice of item02 resumes, so this item toggles the pause.
		menu(R.id.item02);
		assertFalse(renderer.isInPause());
		// One choice of item03 leaves simplifiedControls false.
		menu(R.id.item03);
		assertFalse(renderer.simplifiedControls);

		// A nonzero score makes it visible whether aborting discards it, and the confirmation
		// keeps the game paused while it is asked.
		renderer.gameScores[0] = 5000;
		menu(R.id.item01);
		assertTrue("paused while asking", renderer.isInPause());
		assertEquals("Abort game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Answering no resumes the game and leaves status at 16, the level in play.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(renderer.isInPause());
		assertEquals(16, renderer.status);

		menu(R.id.item01);
		// Confirming moves to status 18 and zeroes the score; once back at the title, only the
		// table shows and no name field appears.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(18, renderer.status);
		assertEquals("no score", 0, renderer.gameScores[0]);
		skipTo(6);
		frames(100);
		assertTrue("the table alone", renderer.showClassify);
		assertNull(Device.find(activity.getWindow().getDecorView(), EditText.class));
	}

	@Test
	public void volumeKeysStepTheGameVolumeWithinZeroToOne() throws Exception
	{
		// Every up press is consumed, and seven of them end at exactly 1.0 with no overshoot.
		for (int i = 0; i < 7; i++)
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(1.0f, renderer.sfxVolume, 0.0f);
		// One down press steps 0.1: 1.0 becomes 0.9.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0.9f, renderer.sfxVolume, 0.001f);
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// Twelve presses from 0.9 would go below zero, but the value stops at 0.0.
		for (int i = 0; i < 12; i++)
			activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0.0f, renderer.sfxVolume, 0.0f);

		// With the EULA cleared the new activity has no game view yet, and volume keys are still
		// reported as consumed.
		activity.getSharedPreferences("eula", 0).edit().clear().commit();
		final FinalKarate behindEula = Robolectric.buildActivity(FinalKarate.class).setup().get();
		assertTrue("consumed before the game view exists", behindEula.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void uncaughtExceptionsAreReportedThenHandedOn() throws Exception
	{
		final Throwable handed[] = new Throwable[1];
		// The lambda must be the default before the activity is built, because
		// TopExceptionHandler's constructor captures whatever default exists at that moment; the
		// harness's @After restores the earlier handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		final FinalKarate crashed = Robolectric.buildActivity(FinalKarate.class).setup().get();
		final RuntimeException boom = new RuntimeException("boom");
		// After setup the default handler is the activity's, which writes the trace and then
		// passes the same Throwable to the lambda.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertSame(boom, handed[0]);
		// openFileOutput writes into the activity's files directory, so the report is read from
		// there.
		final String report = new String(Files.readAllBytes(new File(crashed.getFilesDir(), "stack.trace").toPath()));
		assertTrue(report.contains("java.lang.RuntimeException: boom"));
	}
}
