// Device stand-in, the start: runs FinalKarate under Robolectric; not part of the game.
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import game.FinalKarate.FinalKarate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in, the program's start under Robolectric: it launches FinalKarate as a launcher
 * would, draws a frame every 20 ms of real time through the GL stand-in, and does one action at a
 * time from -Dactions, separated by ';':
 *   press TEXT   press the shown dialog's button TEXT    touch X Y   touch the game view and release
 *   wait MS      let MS milliseconds pass                menu TITLE  choose an options menu item
 *   volume up|down   press a volume key                  name TEXT   type a name and press Done
 *   back         press the back key                      leave       leave the app and come back
 * After each action it prints what a person could read outside the GL view.
 */
@RunWith(RobolectricTestRunner.class)
public class Device
{
	private ActivityController<FinalKarate> controller;
	private FinalKarate activity;
	private GLStandIn gl;
	private long nextFrame;
	private static final int BUTTONS[] = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

	@Test
	public void run() throws Exception
	{
		controller = Robolectric.buildActivity(FinalKarate.class).setup();
		activity = controller.get();
		System.out.println("started: " + describe());
		for (String action : System.getProperty("actions", "").split(";"))
		{
			action = action.trim();
			if (action.isEmpty())
				continue;
			System.out.println("> " + action);
			act(action);
			System.out.println("  " + describe());
		}
	}

	private void act(final String action) throws Exception
	{
		final String word = action.split(" ")[0];
		final String rest = action.substring(word.length()).trim();
		switch (word)
		{
			case "press":
				final AlertDialog dialog = (AlertDialog) shownDialog();
				for (int which : BUTTONS)
					if (dialog != null && dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(rest))
						dialog.getButton(which).performClick();
				break;
			case "touch":
				final String xy[] = rest.split(" ");
				touch(MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				frames(100);
				touch(MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			case "wait":
				frames(Long.parseLong(rest));
				break;
			case "menu":
				final RoboMenu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++)
				{
					final MenuItem item = menu.getItem(i);
					if (item.getTitle().toString().equals(rest))
						activity.onOptionsItemSelected(item);
				}
				break;
			case "volume":
				final int code = rest.equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
				System.out.println("  key consumed: " + (activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code))
						& activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code))));
				break;
			case "name":
				find(activity.getWindow().getDecorView(), EditText.class).setText(rest);
				find(activity.getWindow().getDecorView(), Button.class).performClick();
				break;
			case "back":
				if (shownDialog() != null)
					shownDialog().onBackPressed();
				else
					activity.onBackPressed();
				break;
			case "leave":
				controller.pause().stop();
				controller.restart().resume();
				break;
			default:
				System.out.println("  unknown action: " + action);
		}
		frames(0);
	}

	/** Lets ms of real time pass, drawing a frame every 20 ms once the game view is shown. */
	private void frames(final long ms) throws Exception
	{
		final long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (gl == null)
			{
				final GLSurfaceView view = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
				if (view != null)
					gl = new GLStandIn(view);
			}
			if (gl != null && !activity.isFinishing())
				gl.drawFrame();
			nextFrame = Math.max(nextFrame + 20, System.currentTimeMillis());
			Thread.sleep(Math.max(0, Math.min(nextFrame, end) - System.currentTimeMillis()));
		}
		while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(final int action, final float x, final float y)
	{
		final long now = SystemClock.uptimeMillis();
		final GLSurfaceView view = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
		if (view != null)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private Dialog shownDialog()
	{
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private String describe()
	{
		if (activity.isFinishing())
			return "the activity has finished";
		final Dialog shown = shownDialog();
		if (shown instanceof AlertDialog)
		{
			final AlertDialog dialog = (AlertDialog) shown;
			String s = "dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |";
			for (int which : BUTTONS)
				if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
					s += " [" + dialog.getButton(which).getText() + "]";
			return s.replace("\n", " ");
		}
		final EditText name = find(activity.getWindow().getDecorView(), EditText.class);
		if (name != null)
			return "name field: '" + name.getText() + "' [" + find(activity.getWindow().getDecorView(), Button.class).getText() + "]";
		return "the game view";
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(final View view, final Class<T> type)
	{
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
