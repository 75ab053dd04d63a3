package game.FinalKarate;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes the stack trace of an uncaught exception to stack.trace among the activity's private
 * files, then hands the exception on to the handler that was the default before.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final Activity app;

	public TopExceptionHandler(final Activity app)
	{
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.app = app;
	}

	public void uncaughtException(final Thread t, final Throwable e)
	{
		try
		{
			final FileOutputStream trace = app.openFileOutput("stack.trace", Context.MODE_PRIVATE);
			final PrintStream out = new PrintStream(trace);
			e.printStackTrace(out);
			out.close();
		}
		catch (Exception ioe)
		{
		}
		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}
}
