package game.FinalKarate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the EULA until it is accepted once; the acceptance is kept in the activity's preferences.
 */
class Eula
{
	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";

	/**
	 * Implemented by the activity that shows the EULA, and called once it is accepted.
	 */
	static interface OnEulaAgreedTo
	{
		void onEulaAgreedTo();
	}

	/**
	 * True when the EULA was accepted before. Otherwise shows the dialog and returns false: accept
	 * calls onEulaAgreedTo, refuse or back finishes the activity.
	 */
	static boolean show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
			return true;

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				((OnEulaAgreedTo) activity).onEulaAgreedTo();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(final DialogInterface dialog)
			{
				activity.finish();
			}
		});
		builder.setMessage(readEula(activity));
		builder.create().show();
		return false;
	}

	private static CharSequence readEula(final Activity activity)
	{
		final StringBuilder buffer = new StringBuilder();
		try
		{
			final BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
			String line;
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			in.close();
		}
		catch (IOException e)
		{
		}
		return buffer;
	}
}
