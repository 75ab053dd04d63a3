/*
 * Activity that starts the game once the license screen and a heap check allow it. onCreate
 * installs a default uncaught exception handler, fixes landscape orientation, creates a dim wake
 * lock and goes fullscreen, then runs onEulaAgreedTo directly when Eula.show returns true.
 * onEulaAgreedTo compares the maximum heap with a requirement derived from the display and either
 * starts the game, warns first, or shows a fatal dialog. startGame installs a KarateGLSurfaceView,
 * which stays null until then, so the menu, key and lifecycle handlers all check it before
 * forwarding pause, resume, abort, simplified-mode and volume requests.
 */
package game.FinalKarate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

public class FinalKarate extends Activity implements Eula.OnEulaAgreedTo
{
    /**
     * Null until startGame runs, so each caller below checks it first.
     */
    private KarateGLSurfaceView view = null;
	/**
	 * Created in onCreate, acquired on every resume and released on pause, so the screen is kept
	 * on only while in the foreground.
	 */
	PowerManager.WakeLock wl = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Installed first so that any exception not handled on a thread without its own handler
        // reaches TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(FinalKarate.this));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // Window features must be requested before any content view is set, which happens later in
        // startGame.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // When show returns true the start path runs at once; otherwise nothing further starts
        // here.
        if (Eula.show(this))
        {
        	onEulaAgreedTo();
        }
    }

    @Override
    public void onEulaAgreedTo()
    {
        DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);        
        // Uses pixel width times density; e.g. 480 pixels at density 1.5 gives 720, which needs 36
        // MB.
        int screenWidth = (int)(dm.widthPixels * dm.density);	            
    	int memRequiredMb = screenWidth < 640 ? 15 : 36; 
    	
    	// maxMemory is in bytes; dividing by 1048576 gives whole megabytes, truncated.
    	long availableMegs = Runtime.getRuntime().maxMemory() / 1048576L;
        // Three outcomes: below 15 MB a fatal dialog that only closes the activity, from 15 MB up
        // to the requirement a warning whose OK button starts the game, otherwise an immediate
        // start; e.g. 24 MB with a 36 MB requirement shows the warning.
        if (availableMegs < memRequiredMb)
        {
        	if (availableMegs < 15)
        	{
	    		AlertDialog dialog = new AlertDialog.Builder(FinalKarate.this).create();
	    		dialog.setTitle(getResources().getString(R.string.fatal_error));          	          	
	    		dialog.setMessage(getResources().getString(R.string.memory_error) + " (" + Long.toString(availableMegs) + " Mb avail.)");
	    		dialog.setButton(getResources().getString(R.string.close_error), new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(final DialogInterface dialog, final int whichButton)
	    			{
	    				FinalKarate.this.finish();
	    			}
	    		});  
	    		dialog.show();
        	}
        	else
        	{
	    		AlertDialog dialog = new AlertDialog.Builder(FinalKarate.this).create();
	    		dialog.setTitle(getResources().getString(R.string.warning_error));          	          	
	    		dialog.setMessage(getResources().getString(R.string.memory_warning) + " (" + Long.toString(availableMegs) + " Mb avail.)");
	    		dialog.setButton("OK", new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(final DialogInterface dialog, final int whichButton)
	    			{
	    				startGame();
	    			}
	    		});  
	    		dialog.show();    		
        	}
        }
        else
        	startGame();
    }
    
    /**
     * Each call builds a fresh view and replaces the content with it.
     */
    public void startGame()
    {
		view = new KarateGLSurfaceView(this);
		setContentView(view);    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.game_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.item01:
            	// Abort is offered only while a game is being played; otherwise the item does
            	// nothing.
            	if (view != null && view.isPlayingGame())
	        	{
	        		// Remembers whether the game was already paused so that answering no resumes
	        		// only a pause this dialog caused.
	        		final boolean alreadyInPause = view.isInPause();
	        		if (!alreadyInPause)
	        			view.pauseGame();
		            new AlertDialog.Builder(FinalKarate.this)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle(R.string.abort_game)
		            .setMessage(R.string.abort_request)
		            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		            {
		            	public void onClick(final DialogInterface dialog, final int which)
		            	{
		            		view.abortGame(); 
		            	}
		            })
		            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		            {
		            	public void onClick(final DialogInterface dialog, final int which)
		            	{
	                	    if (!alreadyInPause)
	                	    	view.resumeGame();
		                }
		            })
		            .show();
	        	}
                break;
            case R.id.item02:
            	// Toggles pause based on the renderer's current state.
            	if (view != null)
            	{
            		if (view.isInPause())
            			view.resumeGame();
            		else
            			view.pauseGame();
            	}
                break;
            case R.id.item03:
            	if (view != null)
            		view.toggleSimplifiedMode();
                break;
            default:
                // Unknown items go to the default handling and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled; 
	}
    
    @Override
    protected void onPause()
    {
        // The surface view is paused before the wake lock goes, and the lock is released only when
        // held.
        if (view != null)
        	view.onPause();
        if (wl.isHeld())
        	wl.release();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (view != null)
        	view.onResume();
        // Acquired on every resume, matching the release in onPause.
        wl.acquire();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent e)
    {
        // Volume keys drive the game's own volume; onKeyUp also consumes them so the system does
        // not act. Before startGame (EULA or heap dialog) there is no view to take them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	if (view != null)
        		view.volumeDown();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	if (view != null)
        		view.volumeUp();
        } else
        	return super.onKeyDown(keyCode, e);
        // Reached only for the two volume keys, which are consumed even when there is no view.
        return true;
    }
    
    @Override
	public boolean onKeyUp(final int keyCode, final KeyEvent e)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        	return true;
        else        	
            return super.onKeyUp(keyCode, e);
	}
}
