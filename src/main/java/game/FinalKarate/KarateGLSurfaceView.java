/*
 * GLSurfaceView that hosts an OpenGLRenderer and forwards menu, lifecycle and volume requests to
 * it. Touches are split at half the display width into a left and a right touch point, with -1,-1
 * meaning released. Two Handlers bound to the thread that builds the view carry out UI work on
 * request: the first toggles a name-entry overlay whose Done button hands the typed name to the
 * renderer, the second shows a fatal out-of-memory dialog. Message order matters because the
 * overlay handler decides what to do from whether ll is set.
 */
package game.FinalKarate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class KarateGLSurfaceView extends GLSurfaceView
{
    /**
     * Set from the text field when Done is pressed, then passed to the renderer once the overlay
     * is removed.
     */
    private String name;
    private DisplayMetrics dm = new DisplayMetrics();    
    private EditText et = null;
    private Button bt = null;
    private LinearLayout ll = null;
    /**
     * Written by showOutOfMemoryMessage before the message is sent; the dialog handler reads it.
     */
    private Long mem = 0L;
	
	OpenGLRenderer mRenderer;
	private FinalKarate context;
	
    /**
     * Each message toggles the overlay: with ll null it builds a text field and Done button over
     * the content, and with ll set it removes them and submits the name, whatever sent the
     * message.
     */
    public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (ll == null)
			{
				ll = new LinearLayout(context);
				et = new EditText(context);
				et.setMinWidth(80);
				bt = new Button(context);
				bt.setText(context.getResources().getString(R.string.done));
				ll.setGravity(Gravity.CENTER);
				ll.addView(et);
				ll.addView(bt);				
				// addContentView layers the overlay over the GL view, filling the parent.
				context.addContentView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));				
				bt.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						name = et.getText().toString();
						// Sends the message that, with ll now set, takes the removal branch below.
						handler.sendEmptyMessage(0);
					};
				});
			}
			else
			{
                // The widget fields are cleared so the next message builds a fresh overlay.
                ViewGroup vg = ((ViewGroup)ll.getParent());
                vg.removeView(ll);
                bt = null;
                et = null;
                ll = null;                				
				mRenderer.addToClassify(name);
			}
		}
	};
    /**
     * Shows a fatal dialog carrying mem; its button finishes the activity.
     */
    public Handler outOfMemoryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
    		AlertDialog dialog = new AlertDialog.Builder(context).create();
    		dialog.setTitle(context.getResources().getString(R.string.fatal_error));
    		dialog.setMessage(context.getResources().getString(R.string.memory_error) + " (" + mem.toString() + " Mb)");
    		dialog.setButton(context.getResources().getString(R.string.close_error), new DialogInterface.OnClickListener()
    		{
    			public void onClick(final DialogInterface dialog, final int whichButton)
    			{
    				context.finish();
    			}
    		});  
    		dialog.show();
		}
	};
    
    /**
     * The renderer receives this view, and setRenderer is called once here; dm is filled
     * afterwards for the touch split.
     */
    public KarateGLSurfaceView(final FinalKarate _context)
    {
        super(_context);
		context = _context;
		mRenderer = new OpenGLRenderer(context, this);
		setRenderer(mRenderer);
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);        
    }

    public void toggleSimplifiedMode()
    {
    	mRenderer.toggleSimplifiedMode();
    }

    public boolean isInPause()
    {
    	return mRenderer.isInPause();
    }

    public void pauseGame()
    {
    	mRenderer.pauseGame();
    }
    
    public void resumeGame()
    {
    	mRenderer.resumeGame();
    }

    public boolean isPlayingGame()
    {
    	return mRenderer.isPlayingGame();
    }

    /**
     * Only posts a message; the overlay is built on the handler's thread.
     */
    public void showInputText()
    {
    	handler.sendEmptyMessage(0);
    }
    
    /**
     * mem is stored before sending so the handler reads the new value.
     */
    public void showOutOfMemoryMessage(Long _mem)
    {
    	mem = _mem;
    	outOfMemoryHandler.sendEmptyMessage(0);
    }

    public void abortGame()
    {
    	mRenderer.abortGame();
    }
    
    public void volumeDown()
    {
    	mRenderer.volumeDown();
    }
    
    public void volumeUp()
    {
    	mRenderer.volumeUp();
    }

    /**
     * Pointers with x below w2 drive the left point and the rest the right point; e.g. on an
     * 800-pixel display w2 is 400, so x 399 is left and x 400 is right.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {    
        final int action = event.getAction();   
        int x, y;
        final int w2 = dm.widthPixels >> 1;
        final int maskedAction = action & MotionEvent.ACTION_MASK;
        switch (maskedAction)
        {
            case MotionEvent.ACTION_DOWN:
            // On MOVE only left-half pointers update; the right point is set on DOWN only, so
            // dragging on the right half changes nothing.
            case MotionEvent.ACTION_MOVE:
            	for (int i = 0; i < event.getPointerCount(); i++)
            	{
	            	x = (int)event.getX(i);
	            	y = (int)event.getY(i);
	            	if (x < w2)
	            		mRenderer.setLeftTouchPoint(x, y);
	            	else if (maskedAction != MotionEvent.ACTION_MOVE)
	            		mRenderer.setRightTouchPoint(x, y);
            	}
            	break;
            // Clears the side of each pointer still reported in the event.
            case MotionEvent.ACTION_UP:
            	for (int i = 0; i < event.getPointerCount(); i++)
            	{
	            	x = (int)event.getX(i);
	            	if (x < w2)
	        			mRenderer.setLeftTouchPoint(-1, -1);
	        		else
	        			mRenderer.setRightTouchPoint(-1, -1);
            	}
            	break;
            case MotionEvent.ACTION_POINTER_DOWN:
            {
	        	// The index of the pointer that changed is taken from the action bits; only that
	        	// pointer's side is set.
	        	final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				x = (int)event.getX(pointerIndex);
				y = (int)event.getY(pointerIndex);
				if (x < w2)
					mRenderer.setLeftTouchPoint(x, y);
				else
					mRenderer.setRightTouchPoint(x, y);
            	break;      
            }
            case MotionEvent.ACTION_POINTER_UP:
            	// Clears only the side of the lifting pointer; the other side keeps its point.
            	final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT; 
            	x = (int)event.getX(pointerIndex);
				if (x < w2)
					mRenderer.setLeftTouchPoint(-1, -1);
				else
					mRenderer.setRightTouchPoint(-1, -1);
	            break;
        }
        // Every touch is consumed, including unhandled actions.
        return true;
    }    
    
    /**
     * The renderer pauses first; an open name overlay is removed without submitting its name.
     */
    @Override
    public void onPause()
    {
    	mRenderer.onPause();
    	if (ll != null)
    	{
            final ViewGroup vg = ((ViewGroup)ll.getParent());
            vg.removeView(ll);
            bt = null;
            et = null;
            ll = null;
    	}
    	super.onPause();
    }

    @Override
    public void onResume()
    {
        // Surface resumes first, then the renderer.
        super.onResume();
        mRenderer.onResume();
    }
}
