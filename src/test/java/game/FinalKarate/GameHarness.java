package game.FinalKarate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GLStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts FinalKarate as the device stand-in does, behind the accepted EULA, and draws its frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness
{
	ActivityController<FinalKarate> controller;
	FinalKarate activity;
	KarateGLSurfaceView view;
	OpenGLRenderer renderer;
	GLStandIn gl;
	private Thread.UncaughtExceptionHandler previous;

	@Before
	public void startBehindEula() throws Exception
	{
		previous = Thread.getDefaultUncaughtExceptionHandler();
		controller = Robolectric.buildActivity(FinalKarate.class).setup();
		activity = controller.get();
		press(DialogInterface.BUTTON_POSITIVE);
		view = (KarateGLSurfaceView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		renderer = view.mRenderer;
		gl = new GLStandIn(view);
	}

	@After
	public void restoreHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	static void press(final int which)
	{
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws frames every 20 ms until the renderer reaches status, or ms pass. */
	void until(final int status, final long ms) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + ms;
		while (renderer.status != status && System.currentTimeMillis() < end)
			frame();
	}

	/** Makes the renderer's timers run out, frame by frame, until it reaches status. */
	void skipTo(final int status) throws InterruptedException
	{
		for (int i = 0; i < 100 && renderer.status != status; i++)
		{
			renderer.time -= 4000;
			frame();
		}
		assertEquals(status, renderer.status);
	}

	void frames(final long ms) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			frame();
	}

	void frame() throws InterruptedException
	{
		gl.drawFrame();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** A private field of the renderer. */
	@SuppressWarnings("unchecked")
	<T> T field(final String name) throws ReflectiveOperationException
	{
		final java.lang.reflect.Field f = OpenGLRenderer.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(renderer);
	}

	Player[] players() throws ReflectiveOperationException
	{
		return field("players");
	}

	/** Taps (x, y) on the game view for about two game ticks. */
	void tap(final float x, final float y) throws InterruptedException
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(60);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Puts player i idle at centre distance d (Data256 pixels) to the right of player 0. */
	void place(final int i, final int d) throws ReflectiveOperationException
	{
		final Player p[] = players();
		for (Player q : p)
		{
			q.defenceProb = 0;
			q.dontAttackProb = 100;
			q.animationIndex = 0;
			q.frameNumber = -1;
			q.stopped = true;
		}
		final int halfWidth = renderer.getPlayerXCenterPos(p[i]) - renderer.fixToInt(p[i].px);
		p[i].px = renderer.intToFix(renderer.getPlayerXCenterPos(p[0]) + renderer.scaled(d) - halfWidth);
	}

	void touch(final int action, final float x, final float y)
	{
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Loads, opens the opponent selection and taps button n, then waits for the level to start. */
	void startGame(final int n) throws InterruptedException
	{
		until(6, 20000);
		touch(MotionEvent.ACTION_DOWN, 700, 100);
		until(11, 1000);
		touch(MotionEvent.ACTION_UP, 700, 100);
		final int x = 280 + (n - 1) * 120;
		touch(MotionEvent.ACTION_DOWN, x, 367);
		until(12, 1000);
		touch(MotionEvent.ACTION_UP, x, 367);
		until(16, 3000);
	}
}
