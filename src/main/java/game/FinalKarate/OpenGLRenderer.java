/*
 * Runs the whole game on the GL thread. Each onDrawFrame call branches on the integer status
 * field, which moves from loading screens through an attract loop (title, highscore table,
 * scrolling demo fight), opponent selection, timed rounds, game over and highscore name entry.
 * Assets, animations, collision tables and sounds are loaded once into fields. Every quad is drawn
 * by first filling the shared vertex, texture and colour buffers through a Rectangle overload and
 * then issuing a GL draw. Players' moves are chosen in AIPlayer by simulating copies of players
 * frame by frame against the collision tables, hits are applied in checkHit and motion in
 * advanceFrame, on a 20 ms tick. Touch positions arrive through the setters, and onPause and
 * onResume write and read the same fields in one fixed order to a file.
 */
package game.FinalKarate;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Positions and sizes here are in display pixels multiplied by density. The Rectangle overloads
 * divide by density again, which lands them in the pixel projection set in onSurfaceChanged.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Percent chance, for each AI attack choice, that the jump kick is removed from the candidates
	 * through removeHighKick.
	 */
	final static int SKIPHIGHKICKPROB		=	85;

	/**
	 * Last left and right touch points, already multiplied by density. -1 in both coordinates
	 * means no touch, which is how the constructor and onResume reset them.
	 */
	int touchedXLeft;
	int touchedYLeft;
	int touchedXRight;
	int touchedYRight;
	
	/**
	 * Native decoder: loadImage reads the returned buffer as four bytes per pixel, with width and
	 * height written into sizes[0] and sizes[1], and hands the buffer to freeByteBuffer once it is
	 * copied.
	 */
	public native ByteBuffer decodePNG(byte[] data,int size,int[] sizes);
	public native ByteBuffer freeByteBuffer(ByteBuffer data);
	
	static {
		// Loaded when the class initialises, before any instance can call the native methods.
		System.loadLibrary("picopng");
	}
	
	/**
	 * Status 0 makes the first onDrawFrame start the loading sequence. onResume may set
	 * resumeStatus later, which takes effect once loading reaches status 4.
	 */
	OpenGLRenderer(FinalKarate _act,KarateGLSurfaceView _GLView) {
		act=_act;
		GLView=_GLView;
		anims=null;
		status=0;
		touchedXRight=touchedYRight=-1;
		touchedXLeft=touchedYLeft=-1;
	}
	
	/**
	 * Display density scales touch input into layout units; invDensity scales layout units back to
	 * pixels when vertices are built.
	 */
	float density;
	float invDensity;
	
    /**
     * Direct, native-order buffers shared by every draw. A Rectangle overload refills
     * vertexBuffer, textureBuffer or colorBuffer and rewinds them, then the caller points GL at
     * them. indexBuffer is filled once with the two-triangle index list.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private ByteBuffer indexBuffer;
    private ByteBuffer colorBuffer;
        
    /**
     * GL_LINEAR unless onSurfaceCreated finds a renderer or vendor string that selects GL_NEAREST;
     * applied to each texture as it is bound.
     */
    int filterMode;
    
    /**
     * anims holds every animation from the data file, indexed by the animation numbers in the
     * index constants. players are the fighters of the running demo or round; demoPlayers keep the
     * demo line-up between demo runs.
     */
    private Animation anims[];
    private Player players[];
    private Player demoPlayers[];
    
    /**
     * Screen size in layout units (pixels times density), set at status 0.
     */
    int screenWidth;
    int screenHeight;
    /**
     * After loading, imageRatio equals screenHeight*0.5/385, so scaled() maps source coordinates
     * onto a figure half the screen high; scalingFactor converts raw frame sizes.
     */
    float imageRatio;
    
    float scalingFactor;
    
    /**
     * Vertical offset added to every player's py when drawing: screenHeight minus the height of
     * the idle frame.
     */
    int dy;
    
    /**
     * Four vertices of x,y,z; only x and y are written, so z stays 0. Order is top-left,
     * top-right, bottom-left, bottom-right.
     */
    private final float[] vertices = new float[4*3];
	/**
	 * u,v pairs for the same four vertices, overwritten by each textured Rectangle overload.
	 */
	private float[] texture = new float[] {
			0.0f,
			0.0f,
			
			1.0f,
			0.0f,
	    	
	    	0.0f,
            1.0f,
            
    		1.0f,
    		1.0f
    		};
	/**
	 * Two triangles, (0,1,2) and (1,2,3), covering the quad.
	 */
	private byte indices[]={
    		0,1,2,1,2,3
    		};

    /**
     * RGBA bytes for the four vertices, with the lowest byte of each packed colour first.
     */
    private final byte[] colors=new byte[4*4];
    
    /**
     * Written first to the resume file and checked on reading; a mismatch discards the file.
     */
    final static int GAME_VERSION								=	1;
    /**
     * First line of the highscore file; loadClassify rejects any other value.
     */
    final static int CLASSIFY_VERSION							=	1;
    
    /**
     * Button edge as a fraction of screen height: a 720-high screen gives 112.5, which becomes 112
     * where it is truncated to int.
     */
    final float moveAreaHeightRatio=0.15625f;
    
    /**
     * Indexed [first player flipped][second player flipped]; isHitted is asked whether the first
     * player's frame hits the second player's frame at a given centre distance.
     */
    CollisionTable collTables[][]=new CollisionTable[2][2];
    
    Random rand=new Random();
    
    /**
     * Scratch players that AIPlayer copies states into, so moves can be simulated without touching
     * the real players.
     */
    Player pp1=new Player("");
    Player pp2=new Player("");
    
    /**
     * Reused outputs of getPlayerAnimFrame. getPlayerXPos and getPlayerXCenterPos overwrite
     * animFrame, so its contents hold only until the next such call.
     */
    AnimFrame animFrame=new AnimFrame();
    AnimFrame animFrame2=new AnimFrame();
    
    /**
     * Animation numbers AIPlayer tries when a human must avoid an incoming hit.
     */
    final int[] defenceIndex={
    		4,5,6,13,14,
    		22,25,30
    };
    
    /**
     * Animation numbers usable as attacks. Position in this list matters: hitPoints and the AI
     * score arrays are indexed by it.
     */
    final int[] attackIndex={
    		1,2,3,7,8,9,
    		11,12,15,
    		16,20,21,
    		23,24,26,27,28,29,
    		31,34,35
    };
    
    /**
     * Points per attack, in the same order as attackIndex; checkHit uses 100 for an animation not
     * in the list.
     */
    final int hitPoints[]={
    		300,400,100,100,100,
    		200,500,150,400,300,
    		300,150,300,200,500,
    		400,400,500,300,400,250
    };
    
    /**
     * Energy lost per point scored: a 400-point hit removes 20 of 100 energy.
     */
    final float hitPointRatio=0.05f;

	/**
	 * True until loadGraphicsAndSounds completes; once false, onPause ends the process after
	 * saving.
	 */
	boolean started=true;

	/**
	 * Vertical reference for the feet, set to scaled(-75) at load; a player's py is baseLine minus
	 * the current animation's start align point.
	 */
	int baseLine=0;
	
	/**
	 * Advance before scaling for characters with no glyph, such as space.
	 */
	final int whiteSpaceWidth=8;

	/**
	 * Added to every drawn position by the Rectangle overloads; used to slide whole scenes in and
	 * out.
	 */
	float absXOffset=0.0f;
	float absYOffset=0.0f;
	/**
	 * Demo slide direction: 0 enters from the right, 1 from the left, 2 from below, 3 from above.
	 */
	int dir=0;
	/**
	 * Alternates the status-6 screen between the title and the highscore table; toggled after each
	 * demo.
	 */
	boolean showClassify=false;
	
	/**
	 * Texture names kept per key for palettized player frames.
	 */
	private Hashtable<Integer,Integer> texturePool=new Hashtable<Integer,Integer>();
	
	/**
	 * Milliseconds the title stays before the demo starts.
	 */
	final int PRESENTTIME								=	4000;
	
	/**
	 * Demo length in ms; the first and last SCROLLTIME ms slide the scene in and out.
	 */
	final int DEMOTIME									=	25000;
	final int SCROLLTIME								=	500;
	/**
	 * Reciprocals of the scroll times, so elapsed*INV gives the fraction done: 250 ms into
	 * SCROLLTIME gives 0.5.
	 */
	final float INVSCROLLTIME							=	0.002f;
	final int SCROLLTIME2								=	1000;
	final float INVSCROLLTIME2							=	0.001f;

	/**
	 * How long the highscore table stays after the last row was highlighted.
	 */
	final int CLASSIFYTIME								=	2000;

	/**
	 * GETREADYTIME is the get-ready screen duration; TIMEUPELAPSED is how long a finished round
	 * holds before the next step.
	 */
	final int GETREADYTIME								=	1500;
	final int TIMEUPELAPSED								=	3500;
	
	/**
	 * Round length in ms; remaining time is startGameTime+GAMETIME-now.
	 */
	final int GAMETIME									=	60000;
	
	/**
	 * Status entered when loading finishes: 5 starts the attract loop, other values come from
	 * onResume.
	 */
	int resumeStatus									=	5;
	/**
	 * Remaining round time read from the resume file; status 4 turns it back into startGameTime.
	 */
	long resumedGameTime;
	
	/**
	 * Percent chance that an AI backing away walks backwards rather than using the wheel
	 * animation.
	 */
	final int DONTDOWHEELPROB							=	95;
	
	// preprocessed constants

	final int advanceIndex								=	0;
	/**
	 * Animation numbers in anims for named moves; isKO treats the three fall animations as knocked
	 * down.
	 */
	final int wheelIndex								=	30;
	final int retreatIndex								=	25;
	final int fallForwardIndex							=	18;
	final int fallBackwardIndex							=	17;
	final int fallBackwardIndex2						=	36;
	final int jumpKickIndex								=	34;
	final int jumpIndex									=	22;
	final int bowIndex									=	10;
	final int flipIndex									=	19;
	
	/**
	 * Frames of the fall animations at which a knocked-down player lies until wakeupTime has
	 * passed.
	 */
	final int stanceFallForwardFrame					=	8;
	final int stanceFallBackwardFrame					=	9;
	final int stanceFallBackwardFrame2					=	12;
	
	/**
	 * Wake-up delay after a hit is drawn from [minTime, maxTime) ms. hitDuranceShift divides a hit
	 * spark's tick count by 4 to choose one of three sprites.
	 */
	final int minTime									=	1000;
	final int maxTime									=	2500;
	final int hitDuranceShift							=	2;
	
	final boolean demoOnly								=	false;
	
	// Variables
	
	int numOpponents									=	0;

	/**
	 * SoundPool priority for move sounds, lowered by one each time one plays and reset to 2^30
	 * when it goes negative; hit sounds use one above the current value.
	 */
	int soundPriority									=	1073741824;
	
	/**
	 * Fixed point with 16 fractional bits. The arithmetic shift drops the fraction toward minus
	 * infinity: 196608 (3.0) gives 3 and -1 gives -1.
	 */
	final public int fixToInt(int xv) {
		return xv>>FIXBIT;
	}

	/**
	 * intToFix(3) is 196608; values beyond ±32767 overflow int.
	 */
	final public int intToFix(int v) {
		return v<<FIXBIT;
	}

	/**
	 * 1.0 in 16.16 fixed point, used by scaledFix to convert floats.
	 */
	final float FIXFLOAT=65536.0f;
	final int FIXBIT=16;

	/**
	 * Level of the current round: 0 in the first round, then +5 per round up to 99; also the skill
	 * level given to every player.
	 */
	int gameLevel;
	boolean gameOver;
	
	/**
	 * Takes scores parallel to attackIndex and sets the jump kick's entry to -100, so chooseRandom
	 * looking for 1 or -1 cannot pick it.
	 */
	public void removeHighKick(int[] scores) {
		for(int i=0;i<scores.length;i++) {
			if (attackIndex[i]==jumpKickIndex) {
				scores[i]=-100;
				break;
			}
		}
	}
	
	/**
	 * Background step 0..6, advanced per round or demo. The drawn image is currBckgnd/3, so steps
	 * 0-2, 3-5 and 6 use images 0, 1 and 2. -1 makes the next increment start at 0.
	 */
	int currBckgnd									=	-1;

	/**
	 * Volume passed to every SoundPool.play, kept in [0,1] by volumeDown and volumeUp in steps of
	 * 0.1.
	 */
	float sfxVolume=0.5f;
	final float sndSfxRatio=1.6f;
	final float minSfxRatio=1.2f;
	final float maxSfxRatio=1.75f;
	
	public void volumeDown() {
		sfxVolume-=0.1f;
		if (sfxVolume<0.0f) sfxVolume=0.0f;
	}

	public void volumeUp() {
		sfxVolume+=0.1f;
		if (sfxVolume>1.0f) sfxVolume=1.0f;
	}

	/**
	 * Playback rate passed for every effect.
	 */
	final float getRandSfx() {
		return 1.1f;
	}
	
	/**
	 * Chooses between the two-button punch/kick layout and the 3x3 attack grid, both when drawing
	 * and when AIPlayer hit-tests touches.
	 */
	boolean simplifiedControls=true;

	final float playerHeightNormalized=0.5f;
	
	/**
	 * Simulation tick in ms: hit sparks, AI and animation advance at most once per 20 ms, whatever
	 * the frame rate.
	 */
	final int FRAMETIME									=	20;
	
	/**
	 * Round start chosen so startGameTime+GAMETIME-now is the remaining time. It is shifted while
	 * bowing, paused, frozen or resumed, which stops the clock.
	 */
	long startGameTime;
	
	/**
	 * Status 16 is the running round.
	 */
	public boolean isPlayingGame() {
		return status==16;
	}
	
	/**
	 * Remaining ms captured at pause; 0 means not paused.
	 */
	public long paused=0;
	
	/**
	 * Only during a running round. The draw loop then rebuilds startGameTime from this value each
	 * frame, so the clock stands still: 3.5 s left stores 3500.
	 */
	public void pauseGame() {
		if (isPlayingGame()) {
			Long curTime=System.currentTimeMillis();
			Long remTime=startGameTime+GAMETIME-curTime;
			
			paused=remTime;
		}
	}
	
	/**
	 * Clearing paused lets the clock run on from the startGameTime the draw loop last derived.
	 */
	public void resumeGame() {
		paused=0;
	}
	
	public boolean isInPause() {
		return paused!=0;
	}
	
	/**
	 * Only during a round: zeroes the human's score and jumps to status 18, the game-over
	 * scroll-out. Status 19 then compares a score of 0 with the table.
	 */
	public void abortGame() {
		if (status!=16) return;
		int humanIndex=-1;
		for(int i=0;i<players.length;i++) {
			if (players[i].human) {
				humanIndex=i;
				break;
			}
		}
		if (humanIndex!=-1) {
			gameScores[humanIndex]=0;
			status=18;
			time=System.currentTimeMillis();
		}
	}
	
	public void toggleSimplifiedMode() {
		simplifiedControls=!simplifiedControls;
	}

	/**
	 * Saves only once loading is past (status 5 or later) and not after an out-of-memory stop.
	 * Fields go out in an exact order that onResume reads back, so adding or moving one means
	 * changing both. Arrays are written as a length and then each element, with 0 standing for
	 * null.
	 */
	public void onPause()
	{
		if (status<5 || status==9999) return;
		try {
			String fileName="resume.bin";
				// Written to the app's external files directory. Any exception while writing is
				// ignored, leaving whatever was already written.
				File file=new File(act.getExternalFilesDir(null),fileName);
	            final FileOutputStream fos = new FileOutputStream(file);
	        	ObjectOutputStream out = new ObjectOutputStream(fos);
	        	out.writeObject(GAME_VERSION);
	        	out.writeObject(paused);
	        	out.writeObject(simplifiedControls);
	        	out.writeObject(dir);
	        	out.writeObject(showClassify);
	        	out.writeObject(numOpponents);
	        	out.writeObject(curHilightStatus);
	        	out.writeObject(prevHilightStatus);
	        	out.writeObject(lastHilight);
	        	out.writeObject(hilightTime);
	        	
	        	out.writeObject(currBckgnd);
	        	
	        	out.writeObject(sfxVolume);
		    	
	        	// Remaining round time rather than startGameTime, so after a restart the round
	        	// continues with the same time left. Outside a round it is still written, to keep
	        	// the field order.
	        	Long curTime=System.currentTimeMillis();
	        	Long remTime=startGameTime+GAMETIME-curTime;
	        	
	        	out.writeObject(remTime);
	        	out.writeObject(lastTime);
	        	out.writeObject(freezedTime);
	        	
	        	if (gameScores!=null) {
	        		out.writeObject(gameScores.length);
	        		for(int i=0;i<gameScores.length;i++) {
	        			out.writeObject(gameScores[i]);
	        		}
	        	} else {
	        		out.writeObject(0);
	        	}
	        	out.writeObject(gameLevel);
	        	out.writeObject(gameOver);
		    	
	        	if (players!=null) {
	        		out.writeObject(players.length);
	        		for(int i=0;i<players.length;i++) {
	        			out.writeObject(players[i]);
	        		}
	        	} else {
	        		out.writeObject(0);
	        	}
	        	
	        	if (demoPlayers!=null) {
	        		out.writeObject(demoPlayers.length);
	        		for(int i=0;i<demoPlayers.length;i++) {
	        			out.writeObject(demoPlayers[i]);
	        		}
	        	} else {
	        		out.writeObject(0);
	        	}
	        	
	        	out.writeObject(time);
		    	
	        	out.writeObject(touchedXLeft);
	        	out.writeObject(touchedYLeft);
	        	out.writeObject(touchedXRight);
	        	out.writeObject(touchedYRight);
	        	
	        	// Current status goes last; onResume maps it to resumeStatus.
	        	out.writeObject(status);
	        	
	        	out.close();
			
		} catch (Exception e) {
		}
			// Once loading has finished (started is false), the process ends after each save that
			// got past the status check; the next launch restores from the file.
			if (!started) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
	}
	
	/**
	 * Reads the file written by onPause in the same order. Restored values take effect only after
	 * loading: status is reset to 0 so graphics load again, and resumeStatus holds the saved
	 * status for status 4 to enter. Any failure, including a missing file or a version mismatch,
	 * deletes the file and falls back to resumeStatus 5, the attract loop.
	 */
	public void onResume() {
		String fileName="resume.bin";
		FileInputStream fis=null;
		try {
			File file=new File(act.getExternalFilesDir(null),fileName);
			fis=new FileInputStream(file);
        	// Reading is limited by isResumeClass: a class name it refuses aborts with
        	// InvalidClassException, which the catch below turns into the fallback.
        	ObjectInputStream in = new ObjectInputStream(fis) {
        		@Override
        		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        			if (!isResumeClass(desc.getName())) {
        				throw new InvalidClassException(desc.getName());
        			}
        			return super.resolveClass(desc);
        		}
        	};
        	
        	// A different version throws and lands in the catch.
        	if ((Integer)in.readObject()!=GAME_VERSION) {
        		throw new Exception();
        	}
        	paused=(Long)in.readObject();
        	simplifiedControls=(Boolean)in.readObject();
        	dir=(Integer)in.readObject();
        	showClassify=(Boolean)in.readObject();
        	numOpponents=(Integer)in.readObject();
        	curHilightStatus=(Integer)in.readObject();
        	prevHilightStatus=(Integer)in.readObject();
        	lastHilight=(Integer)in.readObject();
        	hilightTime=(Long)in.readObject();
        	currBckgnd=(Integer)in.readObject();
        	sfxVolume=(Float)in.readObject();
        	
        	// Remaining round time at save, turned back into startGameTime at status 4.
        	resumedGameTime=(Long)in.readObject();
        	lastTime=(Long)in.readObject();
        	freezedTime=(Long)in.readObject();
        	
        	// A length of 0 was written for a null array and restores null.
        	int len=(Integer)in.readObject();
        	if (len>0) {
        		gameScores=new int[len];
        		for(int i=0;i<len;i++) {
        			gameScores[i]=(Integer)in.readObject();
        		}
        	} else {
        		gameScores=null;
        	}
        	gameLevel=(Integer)in.readObject();
        	gameOver=(Boolean)in.readObject();
        	
        	len=(Integer)in.readObject();
        	if (len>0) {
        		players=new Player[len];
        		for(int i=0;i<len;i++) {
        			players[i]=(Player)in.readObject();
        		}
        	} else {
        		players=null;
        	}
        	len=(Integer)in.readObject();
        	if (len>0) {
        		demoPlayers=new Player[len];
        		for(int i=0;i<len;i++) {
        			demoPlayers[i]=(Player)in.readObject();
        		}
        	} else {
        		demoPlayers=null;
        	}
        	time=(Long)in.readObject();
        	// Read only to keep the stream in step; touches are then cleared, so a finger held at
        	// pause time does not act after resume.
        	touchedXLeft=(Integer)in.readObject();
        	touchedYLeft=(Integer)in.readObject();
        	touchedXRight=(Integer)in.readObject();
        	touchedYRight=(Integer)in.readObject();
        	touchedXRight=touchedYRight=-1;
        	touchedXLeft=touchedYLeft=-1;
        	// Loading restarts from status 0; the saved status is entered later through
        	// resumeStatus.
        	status=0;
        	
        	resumeStatus=(Integer)in.readObject();
        	// A save made during name entry (20) resumes at 19, which re-checks the score and
        	// opens the input again. 100 and 101 become 0.
        	if (resumeStatus==20) resumeStatus=19;
        	if (resumeStatus==100 || resumeStatus==101) resumeStatus=0;
        	
        	in.close();
		} catch (Exception e) {
			try {
				if (fis!=null) fis.close();
				File file=new File(act.getExternalFilesDir(null),fileName);
				file.delete();
			} catch (Exception e2) {
				
			}
			// Fallback: start the attract loop at status 5.
			resumeStatus=5;
		}
	}
	
	/**
	 * Accepts a serialized class name only if, after stripping array brackets and the L...;
	 * wrapper, it is a primitive type code, a class directly in this class's package, or one of
	 * the listed java.lang types. For example, "[I" becomes "I" and passes,
	 * "[Lgame.FinalKarate.Player;" reduces to a package class and passes, and "java.util.Vector"
	 * fails.
	 */
	private static boolean isResumeClass(String n) {
		while (n.startsWith("[")) n=n.substring(1);
		if (n.length()==1 && "ZBCSIJFD".indexOf(n.charAt(0))>=0) return true;
		if (n.startsWith("L") && n.endsWith(";")) n=n.substring(1,n.length()-1);
		String own=OpenGLRenderer.class.getName();
		String pkg=own.substring(0,own.lastIndexOf('.')+1);
		// The search for a further dot rejects classes in subpackages.
		if (n.startsWith(pkg) && n.indexOf('.',pkg.length())<0) return true;
		return n.equals("java.lang.Number") || n.equals("java.lang.Integer") ||
				n.equals("java.lang.Long") || n.equals("java.lang.Boolean") ||
				n.equals("java.lang.Float") || n.equals("java.lang.Double") ||
				n.equals("java.lang.Short") || n.equals("java.lang.Byte") ||
				n.equals("java.lang.Character") || n.equals("java.lang.String") ||
				n.equals("java.lang.Enum");
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Flat 2D setup: no depth test, culling or lighting.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_LIGHTING);
        
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_FASTEST);
        
        // Linear filtering by default; the checks below switch to nearest when the lower-cased
        // renderer or vendor string contains one of the listed words.
        filterMode=GL10.GL_LINEAR;
        {
        	// software renderers get nearest filtering
        	String vr=gl.glGetString(GL10.GL_RENDERER);
        	if (vr!=null) {
        		vr=vr.toLowerCase();
        		if (vr.contains("software")) {
        			filterMode=GL10.GL_NEAREST;
        		}
        		if (vr.contains("android")) {
        			filterMode=GL10.GL_NEAREST;
        		}
        	}
        	vr=gl.glGetString(GL10.GL_VENDOR);
        	if (vr!=null) {
        		vr=vr.toLowerCase();
        		if (vr.contains("android")) {
        			filterMode=GL10.GL_NEAREST;
        		}
        	}
        }

        // buffers to be passed
        
        ByteBuffer byteBuf;
        
        // Direct buffers in native byte order for GL, four bytes per float.
        byteBuf=ByteBuffer.allocateDirect(vertices.length*4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer=byteBuf.asFloatBuffer();
		
		byteBuf=ByteBuffer.allocateDirect(texture.length*4);
		byteBuf.order(ByteOrder.nativeOrder());
		textureBuffer=byteBuf.asFloatBuffer();

        // Index data never changes, so it is written once and rewound.
        indexBuffer= ByteBuffer.allocateDirect(indices.length);
        indexBuffer.put(indices);
        indexBuffer.position(0);
        
        // Filled later by the Rectangle overloads that take colours.
        colorBuffer= ByteBuffer.allocateDirect(colors.length);
        colorBuffer.position(0);
        
        // Density lets touch coordinates and vertex positions share the same scaled units.
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density=dm.density;
        
        invDensity=1.0f/density;
	}
	
	/**
	 * Returns a texture name for palettized frames of size w x h. Player frames are uploaded again
	 * on every draw, so one name is kept in texturePool per key computed from w and h and reused
	 * rather than generated each time.
	 */
	public int getSurfaceTexture(GL10 gl,int w,int h) {
		int idx=w<<h+12;
		int id;
		if (texturePool.containsKey(idx)) {
			id=texturePool.get(idx);
		} else {
			int[] ids=new int[1];
			gl.glGenTextures(1,ids,0);
			id=ids[0];
			texturePool.put(idx,id);
		}
		return id;
	}
	
    /**
     * Fills the vertex and texture buffers for a sprite at (x,y) with size width x height in
     * layout units. Only the orgWidth x orgHeight corner of the width2 x height2 power-of-two
     * texture is sampled, inset by half a texel: orgWidth 100 in a 128 texture gives u from 0.0039
     * to 0.7773. flipped swaps left and right x to mirror the image.
     */
    public void Rectangle(float x,float y,float width,float height,float orgWidth,float orgHeight,float width2,float height2,boolean flipped,boolean palettized) {
		float x1=(absXOffset+x)*invDensity;
		float y1=(absYOffset+y)*invDensity;
    	
    	// Offsets plus division by density map layout units to projection pixels: with density 2,
    	// x 400 lands at 200.
    	float x2=(x+width+absXOffset)*invDensity;
    	float y2=(y+height+absYOffset)*invDensity;
    	
    	if (palettized) {
    		// shadow: mirror the quad below its bottom edge
    		float h=(y2-y1);
    		y1=y2+h;
    	}

    	// Vertex order is top-left, top-right, bottom-left, bottom-right; the texture array below
    	// follows the same order.
    	if (flipped==false) {
    		vertices[0]=x1;
			vertices[3]=x2;
			vertices[6]=x1;
			
			vertices[9]=x2;
			vertices[1]=y1;
			vertices[4]=y1;
			
			vertices[7]=y2;
			vertices[10]=y2;
		} else {
    		vertices[0]=x2;
			vertices[3]=x1;
			vertices[6]=x2;
			
			vertices[9]=x1;
			vertices[1]=y1;
			vertices[4]=y1;
			
			vertices[7]=y2;
			vertices[10]=y2;
		}
    	
		texture[0]=texture[4]=0.5f/width2;
		texture[1]=texture[3]=0.5f/height2;
		texture[2]=texture[6]=(orgWidth-0.5f)/width2;
		texture[5]=texture[7]=(orgHeight-0.5f)/height2;

		vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        textureBuffer.put(texture);
        textureBuffer.position(0);        
    }

	/**
	 * Glyph quad: the size is width x height times scaling, and the texture window tx0..tx1,
	 * ty0..ty1 is widened outward by half a texel of the width2 x height2 font texture.
	 */
	public void Rectangle(float x,float y,float width,float height,int width2,int height2,float tx0,float ty0,float tx1,float ty1,float scaling) {
		float x1=(absXOffset+x)*invDensity;
		float y1=(absYOffset+y)*invDensity;
		
		float x2=x1+invDensity*width*scaling;
		float y2=y1+invDensity*height*scaling;

    	vertices[0]=x1;
        vertices[3]=x2;
        vertices[6]=x1;
        
        vertices[9]=x2;
        vertices[1]=y1;
        vertices[4]=y1;
        
        vertices[7]=y2;
        vertices[10]=y2;
        
        texture[0]=texture[4]=tx0-0.5f/width2;
        texture[1]=texture[3]=ty0-0.5f/height2;
        texture[2]=texture[6]=tx1+0.5f/width2;
        texture[5]=texture[7]=ty1+0.5f/height2;

        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        textureBuffer.put(texture);
        textureBuffer.position(0);
	}

	/**
	 * Untextured quad with a colour per vertex: c1 and c2 at the top corners, c3 and c4 at the
	 * bottom, each packed with red in the low byte and alpha in the top byte. 0x80000000 is black
	 * at half alpha. Equal top and bottom colours give a flat fill; different ones give a vertical
	 * gradient.
	 */
	public void Rectangle(float x,float y,float width,float height,int c1,int c2,int c3,int c4,float scaling) {
		float x1=(absXOffset+x)*invDensity;
		float y1=(absYOffset+y)*invDensity;
		
		float x2=x1+invDensity*width*scaling;
		float y2=y1+invDensity*height*scaling;

    	vertices[0]=x1;
        vertices[3]=x2;
        vertices[6]=x1;
        
        vertices[9]=x2;
        vertices[1]=y1;
        vertices[4]=y1;
        
        vertices[7]=y2;
        vertices[10]=y2;

        // Low byte first matches the RGBA byte order GL reads from colorBuffer.
        colors[0]=(byte)(c1&255);
        colors[1]=(byte)((c1>>8)&255);
        colors[2]=(byte)((c1>>16)&255);
        colors[3]=(byte)((c1>>24)&255);
        colors[4]=(byte)(c2&255);
        colors[5]=(byte)((c2>>8)&255);
        colors[6]=(byte)((c2>>16)&255);
        colors[7]=(byte)((c2>>24)&255);
        colors[8]=(byte)(c3&255);
        colors[9]=(byte)((c3>>8)&255);
        colors[10]=(byte)((c3>>16)&255);
        colors[11]=(byte)((c3>>24)&255);
        colors[12]=(byte)(c4&255);
        colors[13]=(byte)((c4>>8)&255);
        colors[14]=(byte)((c4>>16)&255);
        colors[15]=(byte)((c4>>24)&255);

        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        colorBuffer.put(colors);
        colorBuffer.position(0);
	}
	
    /**
     * Sprite with uniform opacity: every vertex colour is white with alpha set to opacity, so
     * under the default modulate mode the sprite's own alpha is scaled by opacity/255. Texture
     * coordinates cover exactly 0..orgWidth/width2 with no half-texel inset.
     */
    public void Rectangle(float x,float y,float width,float height,float orgWidth,float orgHeight,float width2,float height2,boolean flipped,byte opacity) {
		float x1=(absXOffset+x)*invDensity;
		float y1=(absYOffset+y)*invDensity;
		
		float x2=(x+width+absXOffset)*invDensity;
		float y2=(y+height+absYOffset)*invDensity;

    	if (flipped==false) {
    		vertices[0]=x1;
			vertices[3]=x2;
			vertices[6]=x1;
			
			vertices[9]=x2;
			vertices[1]=y1;
			vertices[4]=y1;
			
			vertices[7]=y2;
			vertices[10]=y2;
		} else {
    		vertices[0]=x2;
			vertices[3]=x1;
			vertices[6]=x2;
			
			vertices[9]=x1;
			vertices[1]=y1;
			vertices[4]=y1;
			
			vertices[7]=y2;
			vertices[10]=y2;
		}
    	
    	// -1 is 255 as an unsigned byte; an opacity of (byte)208 likewise reads as 208.
    	for (int i=0;i<16;i++) colors[i]=-1;
    	colors[3]=colors[7]=colors[11]=colors[15]=opacity;
				
		texture[0]=texture[4]=0.0f/width2;
        texture[1]=texture[3]=0.0f/height2;
        texture[2]=texture[6]=(orgWidth-0.0f)/width2;
        texture[5]=texture[7]=(orgHeight-0.0f)/height2;
		
		vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        textureBuffer.put(texture);
        textureBuffer.position(0);

        colorBuffer.put(colors);
        colorBuffer.position(0);
    }    
    
    /**
     * Draws a textured sprite. Callers must have enabled the vertex and texture-coordinate arrays.
     * Filter and wrap parameters are set again on the bound texture at each call.
     */
    public void drawQuad(GL10 gl,int texID,int x,int y,int w,int h,int bmpw,int bmph,int bmpw2,int bmph2) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D,texID);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,filterMode);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,filterMode);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);

		Rectangle(x,y,w,h,bmpw,bmph,bmpw2,bmph2,false,false);
		
		gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
		
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,textureBuffer);
		
		gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
    }
    
    /**
     * Same as drawQuad but also feeds colorBuffer, so the caller must also enable the colour array
     * for the opacity to apply.
     */
    public void drawQuad(GL10 gl,int texID,int x,int y,int w,int h,int bmpw,int bmph,int bmpw2,int bmph2,byte opacity) {
    	gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D,texID);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,filterMode);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,filterMode);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);

		Rectangle(x,y,w,h,bmpw,bmph,bmpw2,bmph2,false,opacity);
		
		gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
		
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,textureBuffer);
		
		gl.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,colorBuffer);
		
		gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
    }
	
    /**
     * Draws one player frame. The frame's buffer holds a 256-entry RGBA palette (1024 bytes)
     * followed by w2*h2 one-byte indices, uploaded at each call as a GL_PALETTE8_RGBA8_OES texture
     * into a pooled texture name. The palette entry at colorIndex is overwritten with the player's
     * colour first, so the same frame data shows each fighter in its own colour.
     */
    public void drawQuadPalettized(GL10 gl,boolean flipped,boolean textEffect,int x,int y,int w,int h,int orgW,int orgH,ByteBuffer imageBuffer,ByteBuffer paletteBuffer,int w2,int h2,int colorIndex,int color) {
    	gl.glEnable(GL10.GL_TEXTURE_2D);
    	int id=getSurfaceTexture(gl,w2,h2);
        gl.glBindTexture(GL10.GL_TEXTURE_2D,id);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,filterMode);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,filterMode);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
        
		if (textEffect==false) {
			// recolor the player's palette entry
			int i=colorIndex<<2;
			imageBuffer.put(i,(byte)(color&255));
			imageBuffer.put(i+1,(byte)((color>>8)&255));
			imageBuffer.put(i+2,(byte)((color>>16)&255));
			imageBuffer.put(i+3,(byte)((color>>24)&255));
		} else {
			// shadow: every visible palette entry becomes opaque black
			for(int i=0;i<256;i++) {
				int j=i<<2;
				int b=paletteBuffer.get(j+3);
				if (b!=0) {
					imageBuffer.put(j,(byte)0);
					imageBuffer.put(j+1,(byte)0);
					imageBuffer.put(j+2,(byte)0);
					imageBuffer.put(j+3,(byte)255);
				}
			}
		}
        // Image size is the index bytes plus the 1024-byte palette.
        gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D,0,0x8B96/*GL_PALETTE8_RGBA8_OES*/,w2,h2,0,w2*h2+1024,imageBuffer);
        
        Rectangle(x,y,w,h,orgW,orgH,w2,h2,flipped,textEffect);
		
		gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
		
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
    }
	
	TextWriter textWriter=new TextWriter(); 
	
    /**
     * Sprite sets filled by loadGraphicsAndSounds: three backgrounds, three hit-spark stages, the
     * 1/2/3 opponent buttons, left-side and right-side control icons, and glass button
     * backgrounds.
     */
    ImageBitmap bckgndBmp[]=new ImageBitmap[3];

    ImageBitmap loadingBmp=new ImageBitmap();

    ImageBitmap hitBmps[]=new ImageBitmap[3];

    ImageBitmap numBmps[]=new ImageBitmap[3];

    ImageBitmap leftButtonBmps[]=new ImageBitmap[3];
    ImageBitmap rightButtonBmps[]=new ImageBitmap[2];

    ImageBitmap glassButtonBmps[]=new ImageBitmap[3];
	
	/**
	 * lastHilight is the highscore row now blinking. curHilightStatus and prevHilightStatus are
	 * the blink phase in this frame and the last one, and hilightTime is when blinking began.
	 */
	int lastHilight;
	
	int curHilightStatus;
	int prevHilightStatus;
	long hilightTime;
	
	/**
	 * Active hit sparks; each ages one step per tick and is removed after 12 steps.
	 */
	Vector<HitEntry> hitPos=new Vector<HitEntry>();
	
	/**
	 * Highscore table while status 6 shows it; null means reload on the next frame.
	 */
	ClassifyEntry classifyTable[]=null;
	
	/**
	 * Score per player index during demos and rounds.
	 */
	int gameScores[]=null;
	
	/**
	 * Remaining time captured when a round ended early; status 17 holds the clock at this value.
	 */
	long freezedTime=0;

	/**
	 * Time of the last simulation tick.
	 */
	long lastTime=0;

	/**
	 * One stream at a time; sfxID holds the punch, kick, hit and second-hit sounds in that order.
	 */
	SoundPool sp=new SoundPool(1,AudioManager.STREAM_MUSIC,0);
	
	int sfxID[]=new int[4];
	
    public FinalKarate act = null;
	private KarateGLSurfaceView GLView = null;
    
    int status = 0;
    
    /**
     * Called with the entered name; status 21 on the next frame inserts it into the table.
     */
    public void addToClassify(String _name) {
    	name=_name;
		status=21;
    }

    private String name;
    
    @Override
	public void onDrawFrame(GL10 gl) {
    	// Promo image: loaded once, then status 101 draws it full screen on each frame without
    	// advancing.
    	if (status==100) {
    		loadingBmp=new ImageBitmap();
    		
    		AssetManager asset=act.getAssets();
    		try {
    			loadImage(loadingBmp,gl,"PromoImageInGame.png",asset);
    		} catch (IOException e) {
    			
    		}
    		
    		status++;
    		return;
    	} else if (status==101) {
    		absYOffset=0;
    		absXOffset=0;

	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        drawQuad(gl,loadingBmp.texID,0,0,screenWidth,screenHeight,loadingBmp.width,loadingBmp.height,loadingBmp.width2,loadingBmp.height2);
	        
	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	        
	        return;
	    } else if (status==0) {
	        // Layout size is pixel count times density; the Rectangle overloads divide by density
	        // again.
	        DisplayMetrics dm = new DisplayMetrics();
	        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        screenWidth=(int)(dm.widthPixels*dm.density);
	        screenHeight=(int)(dm.heightPixels*dm.density);

    		loadingBmp=new ImageBitmap();
    		
    		AssetManager asset=act.getAssets();

    		try {
    			// Loading picture chosen by the language string resource; a read failure is
    			// ignored.
    			loadImage(loadingBmp,gl,"Loading-"+act.getResources().getString(R.string.lang)+".png",asset);
    		} catch (IOException e) {
    			
    		}
    		
    		status++;
        } else if (status>=1 && status<=3) {
    		absYOffset=0;
    		absXOffset=0;

	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        drawQuad(gl,loadingBmp.texID,0,0,screenWidth,screenHeight,loadingBmp.width,loadingBmp.height,loadingBmp.width2,loadingBmp.height2);
	        
	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

	        status++;
        } else {
    		// Frees the loading texture, then picks a resolution: 256, or 128 when the screen is
    		// under 640 units wide or the heap limit is under 36 MB.
    		if (status==4) {
    			int[] texID=new int[1];
    			texID[0]=loadingBmp.texID;
    			gl.glDeleteTextures(1,texID,0);
    			loadingBmp=null;
    			
    			int res=256;
    			if (screenWidth<640) res=128;
    			
    			final long availableMegs=Runtime.getRuntime().maxMemory()/1048576L;
    			
    			if (availableMegs<36) res=128;
    			
    			try {
    				loadGraphicsAndSounds(gl,res);
    			} catch (OutOfMemoryError e) {
    				anims=null;
            		System.gc();
            		status=9999;
            		GLView.showOutOfMemoryMessage(availableMegs);
            		return;
    			}
	            
	            time=System.currentTimeMillis();
	        	// Enters the saved status if onResume set one, and turns the remaining round time
	        	// back into startGameTime so the clock continues: 20000 ms left gives
	        	// startGameTime = now - 40000.
	        	status=resumeStatus;
	        	if (resumeStatus!=5) {
	        		startGameTime=resumedGameTime-GAMETIME+System.currentTimeMillis();
	        	}
	        	resumeStatus=5;
    		}
    		
    		// Demo line-up: player 0 at the left facing right, three coloured opponents spread
    		// over the rest of the width facing left, all at skill 99.
    		if (status==5) {
            	demoPlayers=new Player[4];
            	
            	// Width of the idle frame, used as the spacing unit.
            	int playerWidth=anims[0].frames[0].w;
            	
            	demoPlayers[0]=new Player(act.getResources().getString(R.string.player));
            	demoPlayers[0].animationIndex=bowIndex;
            	demoPlayers[0].frameNumber=0;
            	demoPlayers[0].stopped=false;
            	demoPlayers[0].reverseFrame=false;
            	demoPlayers[0].px=intToFix(playerWidth);
            	demoPlayers[0].flipped=1;
            	demoPlayers[0].human=false;
            	demoPlayers[0].color=0xffffffff;
            	demoPlayers[0].setSkillLevel(99);

                getPlayerAnimFrame(demoPlayers[0],animFrame);
            	// py puts the bow animation's start align point on baseLine.
            	demoPlayers[0].py=intToFix((baseLine-animFrame.anim.startAlignPointY));
            	
            	// Opponents share the width right of 1.5 player widths. With width 1000 and
            	// playerWidth 200, oppSpace is 700, startX 300 and stepX 175, so the first
            	// opponent's px is 175+300-100 = 375.
            	int oppSpace=screenWidth-playerWidth*3/2;
            	int startX=screenWidth-oppSpace;
            	int stepX=oppSpace/4;
            	for(int i=0;i<3;i++) {
            		demoPlayers[i+1]=new Player(act.getResources().getString(R.string.player));
            		demoPlayers[i+1].animationIndex=bowIndex;
            		demoPlayers[i+1].frameNumber=0;
            		demoPlayers[i+1].stopped=false;
            		demoPlayers[i+1].reverseFrame=false;
            		demoPlayers[i+1].px=intToFix((i+1)*stepX+startX-(playerWidth>>1));
            		demoPlayers[i+1].flipped=0;
            		demoPlayers[i+1].human=false;
            		if (i==0) demoPlayers[i+1].color=0xff0000c0;
            		else if (i==1) demoPlayers[i+1].color=0xff00c000;
            		else if (i==2) demoPlayers[i+1].color=0xff00e0e0;
            		demoPlayers[i+1].setSkillLevel(99);

                    getPlayerAnimFrame(demoPlayers[i+1],animFrame);
                	demoPlayers[i+1].py=intToFix((baseLine-animFrame.anim.startAlignPointY));
            	}
	            
	            status++;
    		}
    		// Status 6 shows the title or the highscore table; 26 blinks each row in turn, and 27
    		// holds the table before the demo.
    		if (status==6 || status==26 || status==27) {
    			gameOver=false;
    			
    			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    			
    			long curTime=System.currentTimeMillis();
    			if (showClassify) {
    				if (classifyTable!=null) {
    					// Row height is 1/16 of the screen. Column widths are measured over all
    					// rows so that numbers and scores can be right-aligned.
    					int textHeight=(int)(screenHeight/16.0f);
    					float scaling=textHeight/(float)getTextHeight(1.0f);
    					int maxNumWidth=0;
    					int maxScoresWidth=0;
    					int maxNameWidth=0;
    					int maxLevelWidth=0;
    					
    					for(int i=0;i<classifyTable.length;i++) {
    						String s=(i+1)+". ";
    						int w=getTextWidth(s,scaling);
    						if (w>maxNumWidth) maxNumWidth=w;

    						s=Long.toString(classifyTable[i].scores)+" ";
    						w=getTextWidth(s,scaling);
    						if (w>maxScoresWidth) maxScoresWidth=w;
    						
    						s=classifyTable[i].name+" ";
    						w=getTextWidth(s,scaling);
    						if (w>maxNameWidth) maxNameWidth=w;
    						
    						s="("+(classifyTable[i].level<10?"0":"")+classifyTable[i].level+")";
    						w=getTextWidth(s,scaling);
    						if (w>maxLevelWidth) maxLevelWidth=w;
    					}
    					// Ten rows centred vertically.
    					int yp=(screenHeight-textHeight*10)>>1;
    					
    					// Slide-in offset: a full screen width at the start, 0 after 1000 ms and
    					// negative after that, which the max() calls clamp.
    					int offX=(int)((1.0f-(curTime-time)*INVSCROLLTIME2)*screenWidth);

    			        String s=act.getResources().getString(R.string.highscores);
    					writeText(gl,s,((screenWidth-getTextWidth(s,scaling))>>1)-Math.max(0,offX),yp-textHeight*3/2,scaling);
    					
    					int maxWidth=maxNumWidth+maxScoresWidth+maxNameWidth+maxLevelWidth;
    					
    		        	// Space left for names once the other columns are placed; longer names are
    		        	// cut below.
    		        	int nameWidthLimit=screenWidth-(maxNumWidth+maxScoresWidth+maxLevelWidth);
    		        	if (maxNameWidth>nameWidthLimit) {
    		        		maxNameWidth=nameWidthLimit;
    		        	}
    		        	
    		        	int spaceWidth=getTextWidth(" ",scaling);

    		        	int totOffX=0;
    					
    					for(int i=0;i<classifyTable.length;i++) {

        		        	// Each row lags by one space width per row index, so rows settle one
        		        	// after another; totOffX stays above 0 until every row is in place.
        		        	offX=(int)((1.0f-(curTime-time)*INVSCROLLTIME2)*screenWidth)+spaceWidth*i;
    						totOffX+=Math.max(0,offX);
    		        	
	    					// Rows are centred and pushed right by half the remaining offset.
	    					int xp=(screenWidth-maxWidth+Math.max(0,offX))>>1;
	    					int startXP=xp;
	    					
	    					s=(i+1)+". ";
	    					writeText(gl,s,xp+maxNumWidth-getTextWidth(s, scaling),yp,scaling);
	    					xp+=maxNumWidth;
	    					
	    					s=Long.toString(classifyTable[i].scores)+" ";
	    					writeText(gl,s,xp+maxScoresWidth-getTextWidth(s, scaling),yp,scaling);
	    					xp+=maxScoresWidth;
	    		        	
	    		        	s=classifyTable[i].name;
	    		        	// A name wider than the limit loses characters from its end until the
	    		        	// name plus "... " fits.
	    		        	if (getTextWidth(s+"... ",scaling)>nameWidthLimit) {
	    		        		while (getTextWidth(s+"... ",scaling)>nameWidthLimit) {
	    		        			s=s.substring(0,s.length()-1);
	    		        		}
	    		        		s+="... ";
	    		        	} else {
	    		        		s+=" ";
	    		        	}
	    					writeText(gl,s,xp,yp,scaling);
	    					xp+=maxNameWidth;
	    					
	    					s="("+(classifyTable[i].level<10?"0":"")+classifyTable[i].level+")";
	    					writeText(gl,s,xp,yp,scaling);
	    					
	    					// Blinking highlight of row lastHilight. Bit 8 of the elapsed time
	    					// flips every 256 ms, and perc ramps from 255 to 0 in phase 0 and from
	    					// 0 to 255 in phase 1, giving a black overlay of that alpha.
	    					if (status==26 && i==lastHilight) {
		    			        curHilightStatus=(int)(((curTime-hilightTime)>>8)&1);
		    			        int perc;
		    			        if (curHilightStatus==0) {
		    			        	perc=(int)(255-((curTime-hilightTime)&255));
		    			        } else {
		    			        	perc=(int)((curTime-hilightTime)&255);
		    			        }

		    			        gl.glEnable(GL10.GL_BLEND);
		    			        gl.glDisable(GL10.GL_TEXTURE_2D);
		    			        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    			        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		    			        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		    			        // perc<<24 sets only alpha, so the overlay is black.
		    			        Rectangle(startXP,yp,maxWidth,textHeight,(perc<<24),(perc<<24),(perc<<24),(perc<<24),1.0f);
		    			        
		    					gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
		    					gl.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,colorBuffer);
		    					gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
		    					
		    			        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		    			        gl.glDisable(GL10.GL_BLEND);
		    					
		    			        // A change from phase 1 to phase 0, once per 512 ms, moves the
		    			        // highlight to the next row; after the tenth row, status 27 holds
		    			        // the table for CLASSIFYTIME.
		    			        if (curHilightStatus==0 && prevHilightStatus==1) {
		    			        	lastHilight++;
		    			        	if (lastHilight>=10) {
		    							status=27;
		    							hilightTime=curTime;
		    			        	}
		    			        }
		    			        prevHilightStatus=curHilightStatus;
	    					}
	    					
	    					yp+=textHeight;
    					}
    					
    					// All rows have settled: start highlighting from the top row.
    					if (totOffX==0 && status==6) {
	    					status=26;
	    					lastHilight=0;
	    			        curHilightStatus=0;
	    			        prevHilightStatus=0;
	    			        hilightTime=curTime;
    					}
    					
    					if (status==27 && curTime-hilightTime>=CLASSIFYTIME) {
    						classifyTable=null;
    						status=7;
    					}
    				} else {
    			        // First frame of the table: load it and restart the timer that drives the
    			        // slide-in.
    			        classifyTable=new ClassifyEntry[10];
    			        loadHighscores(classifyTable);
    			        time=System.currentTimeMillis();
    				}
    			} else {
	    			// Title text 1/12 of the screen high, centred.
	    			float scaling=screenHeight/(12.0f*getTextHeight(1.0f));
					int w=getTextWidth("Final Karate",scaling);
					int h=getTextHeight(scaling);
					writeText(gl,"Final Karate",(screenWidth-w)>>1,(screenHeight-h)>>1,scaling);
					
					if (curTime-time>=PRESENTTIME) {
						status=7;
					}
    			}
    		}

    		// Starts a demo: advance the background, clear a pause, copy the demo line-up into
    		// fresh players with zero scores, and pick a slide direction that starts the scene a
    		// full screen away.
    		if (status==7) {
    			currBckgnd++;
    			if (currBckgnd>6) {
    				currBckgnd=0;
    			}
    			
    			if (isInPause()) {
    				resumeGame();
    			}

    			players=new Player[demoPlayers.length];
    			gameScores=new int[players.length];
            	for(int i=0;i<players.length;i++) {
            		players[i]=new Player(act.getResources().getString(R.string.player));
    				players[i].copyFrom(demoPlayers[i]);
    				gameScores[i]=0;
            	}
    			// Math.random()*4 is below 4, so dir is 0..3.
    			dir=(int)Math.floor(Math.random()*4);
    	        if (dir==0) absXOffset=screenWidth;
    	        else if (dir==1) absXOffset=-screenWidth;
    	        else if (dir==2) absYOffset=screenHeight;
    	        else absYOffset=-screenHeight;

    	        time=System.currentTimeMillis();

    			status=8;
    		}

    		// Any touch during the attract loop leaves it for opponent selection.
    		if ((status>=6 && status<=9 || status==26 || status==27) && (touchedXLeft>0 || touchedYLeft>0 || touchedXRight>0 || touchedYRight>0)) {
    			status=10;
    		}
    		
    		// Opponent count selection: centred text with three buttons below it, each a tenth of
    		// the screen width.
    		if (status==10 || status==11) {
    	        absYOffset=0.0f;
    	        absXOffset=0.0f;
    			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    			
    			String s=act.getResources().getString(R.string.selnumopps)+":";
    			float scaling=screenHeight/(16.0f*getTextHeight(1.0f));
    			int w=getTextWidth(s,scaling);
    			int h=getTextHeight(scaling);
    			writeText(gl,s,(screenWidth-w)>>1,(screenHeight-h)>>1,scaling);
    			
    			int bs=screenWidth/10;

    			// Button row centred between the bottom of the text and the bottom of the screen,
    			// then raised by half a button.
    			int by=((((screenHeight-h)>>1)+h)+screenHeight)>>1;
    			by-=bs>>1;
    			
    			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	        	// Buttons start at L=(W-4*bs)/2, L+1.5*bs and L+3*bs, so the three span 4*bs and
	        	// are centred.
	        	drawQuad(gl,numBmps[0].texID,(screenWidth-bs*4)>>1,by,bs,bs,numBmps[0].width,numBmps[0].height,numBmps[0].width2,numBmps[0].height2);
	        	drawQuad(gl,numBmps[1].texID,((screenWidth-bs*4)>>1)+3*bs/2,by,bs,bs,numBmps[1].width,numBmps[1].height,numBmps[1].width2,numBmps[1].height2);
	        	drawQuad(gl,numBmps[2].texID,((screenWidth-bs*4)>>1)+3*bs,by,bs,bs,numBmps[2].width,numBmps[2].height,numBmps[2].width2,numBmps[2].height2);
    			
    	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	        
    			// Status 11 accepts taps only after one side reports no touch, so the tap that
    			// left the demo does not also pick a button.
    			if ((touchedXLeft<0 && touchedYLeft<0) || (touchedXRight<0 && touchedYRight<0)) {
    				status=11;
    			}
    			
    			// A tap inside a button, edges included, sets the count and starts the get-ready
    			// screen.
    			if (status==11) {
    				int x1=(screenWidth-bs*4)>>1;
    				int y1=by;
    				int x2=x1+bs;
    				int y2=y1+bs;
    				
    				if ((touchedXLeft>=x1 && touchedYLeft>=y1 && touchedXLeft<=x2 && touchedYLeft<=y2) || (touchedXRight>=x1 && touchedYRight>=y1 && touchedXRight<=x2 && touchedYRight<=y2)) {
    					numOpponents=1;
    					status=12;
    					time=System.currentTimeMillis();
    				}
    				x1=((screenWidth-bs*4)>>1)+3*bs/2;
    				x2=x1+bs;
    				if ((touchedXLeft>=x1 && touchedYLeft>=y1 && touchedXLeft<=x2 && touchedYLeft<=y2) || (touchedXRight>=x1 && touchedYRight>=y1 && touchedXRight<=x2 && touchedYRight<=y2)) {
    					numOpponents=2;
    					status=12;
    					time=System.currentTimeMillis();
    				}
    				x1=((screenWidth-bs*4)>>1)+3*bs;
    				x2=x1+bs;
    				if ((touchedXLeft>=x1 && touchedYLeft>=y1 && touchedXLeft<=x2 && touchedYLeft<=y2) || (touchedXRight>=x1 && touchedYRight>=y1 && touchedXRight<=x2 && touchedYRight<=y2)) {
    					numOpponents=3;
    					status=12;
    					time=System.currentTimeMillis();
    				}
    			}
    		}
    		
    		// After a game, only a human score above the tenth table entry asks for a name (status
    		// 20); otherwise back to the attract loop.
    		if (status==19) {
    			int humanIndex=-1;
    			for(int i=0;i<players.length;i++) {
    				if (players[i].human) {
    					humanIndex=i;
    					break;
    				}
    			}
    			if (humanIndex!=-1) {
    				ClassifyEntry[] classifyTable=new ClassifyEntry[10];
    				loadHighscores(classifyTable);
    				if (gameScores[humanIndex]>classifyTable[9].scores) {
    					GLView.showInputText();
    					status=20;
    				} else {
    					status=6;
    				}
    			} else {
    				status=6;
    			}
    		}
    		
    		// Name entry screen: only the prompt is drawn; addToClassify moves on to 21.
    		if (status==20) {
    			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

    			String s=act.getResources().getString(R.string.insertname)+":";
    			float scaling=screenHeight/(12.0f*getTextHeight(1.0f));
    			int w=getTextWidth(s,scaling);
    			int h=getTextHeight(scaling);
    			
    			writeText(gl,s,(screenWidth-w)>>1,((screenHeight>>1)-h)>>1,scaling);
    		}
    		
    		// Inserts the human's score before the first entry it beats, shifting lower entries
    		// down and dropping the last. Table 1000, 990, ... and score 995: it goes to row 1,
    		// old rows 1-8 move to 2-9 and old row 9 is dropped.
    		if (status==21) {
    			int humanIndex=-1;
    			for(int i=0;i<players.length;i++) {
    				if (players[i].human) {
    					humanIndex=i;
    					break;
    				}
    			}
    			if (humanIndex!=-1) {
    				ClassifyEntry[] classifyTable=new ClassifyEntry[10];
    				loadHighscores(classifyTable);
    				
    				for(int i=0;i<classifyTable.length;i++) {
    					if (gameScores[humanIndex]>classifyTable[i].scores) {
    						// Copies from the bottom up, so no entry is overwritten before it has
    						// moved.
    						for(int j=classifyTable.length-2;j>=i;j--) {
    							classifyTable[j+1]=classifyTable[j];
    						}
    						classifyTable[i]=new ClassifyEntry();
    						classifyTable[i].scores=gameScores[humanIndex];
    						classifyTable[i].level=gameLevel;
    						classifyTable[i].name=name;
    						try {
    				    		saveClassify(classifyTable);
    						} catch (Exception e) {
    				    		
    				    	}
    						break;
    					}
    				}
    			}
    			// Clears the field, not the local table, so status 6 reloads the saved table.
    			if (classifyTable!=null) classifyTable=null;
    			status=6;
    			return;
    		}
    		
    		// Get-ready screen for GETREADYTIME; currBckgnd -1 makes the first round use
    		// background step 0.
    		if (status==12) {
    			currBckgnd=-1;
    			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    			long curTime=System.currentTimeMillis();
    			
    			String s=act.getResources().getString(R.string.getready);
    			float scaling=screenHeight/(12.0f*getTextHeight(1.0f));
    			int w=getTextWidth(s,scaling);
    			int h=getTextHeight(scaling);
    			writeText(gl,s,(screenWidth-w)>>1,(screenHeight-h)>>1,scaling);
    			
    			// Level -1 becomes 0 in status 15; there is one score slot for the human plus one
    			// per opponent.
    			if (curTime-time>=GETREADYTIME) {
    				gameLevel=-1;
    				gameScores=new int[numOpponents+1];
    				for(int i=0;i<gameScores.length;i++) gameScores[i]=0;
    				status=15;
    			}
    		}
    		
    		// New round: the background step advances, the level goes to 0 and then +5 per round
    		// up to 99, and players are rebuilt at their start places with the human at index 0.
    		if (status==15) {
    			currBckgnd++;
    			if (currBckgnd>6) {
    				currBckgnd=0;
    			}
    			
    			gameOver=false;
    			if (isInPause()) {
    				resumeGame();
    			}
    			if (gameLevel==-1) {
    				gameLevel++;
    			} else {
    				gameLevel+=5;
    			}
    			if (gameLevel>99) gameLevel=99;
    			
    			players=new Player[numOpponents+1];
		    	
		    	int playerWidth=anims[0].frames[0].w;
		    	
		    	players[0]=new Player(act.getResources().getString(R.string.player));
		    	players[0].animationIndex=bowIndex;
		    	players[0].frameNumber=0;
		    	players[0].stopped=false;
		    	players[0].reverseFrame=false;
		    	players[0].px=intToFix(playerWidth);
		    	players[0].flipped=1;
		    	players[0].human=true;
		    	players[0].color=0xffffffff;
		    	
		        getPlayerAnimFrame(players[0],animFrame);
		    	players[0].py=intToFix((baseLine-animFrame.anim.startAlignPointY));
		    	
		    	int oppSpace=screenWidth-playerWidth*3/2;
            	int startX=screenWidth-oppSpace;
            	// The spacing divides by numOpponents+1: one opponent in 700 units of space gets
            	// stepX 350 and px 350+300-100 = 550.
            	int stepX=oppSpace/(numOpponents+1);
		    	for(int i=0;i<numOpponents;i++) {
		    		players[i+1]=new Player(act.getResources().getString(R.string.player));
		    		players[i+1].animationIndex=bowIndex;
		    		players[i+1].frameNumber=0;
			    	players[i+1].stopped=false;
			    	players[i+1].reverseFrame=false;
		    		players[i+1].px=intToFix((i+1)*stepX+startX-(playerWidth>>1));
		    		players[i+1].flipped=0;
		    		players[i+1].human=false;
		    		if (i==0) players[i+1].color=0xff0000c0;
		    		else if (i==1) players[i+1].color=0xff00c000;
		    		else if (i==2) players[i+1].color=0xff00e0e0;
				    			    		
				    getPlayerAnimFrame(players[i+1],animFrame);
				    players[i+1].py=intToFix((baseLine-animFrame.anim.startAlignPointY));
		    	}
		    	
		    	// The human and the opponents alike get the round level as skill.
		    	for(int i=0;i<players.length;i++) {
		    		players[i].setSkillLevel(gameLevel);
		    	}
		    	
    			status=16;
    		}
    		
			// Loop shared by the demo (8/9) and the round statuses (16 running, 17 ended, 18
			// scrolling out).
			if (status==8 || status==9 || status==16 || status==17 || status==18) {
    			
    			long currentTime=System.currentTimeMillis();
    			// While player 0 is still bowing, the round clock keeps restarting, so time only
    			// counts once the bow ends.
    			if (players[0].animationIndex==bowIndex) {
    				startGameTime=currentTime;
    			}
    			Long gameTime=startGameTime+GAMETIME-currentTime;

    			// During a pause, startGameTime is rebuilt each frame from the stored remaining
    			// time, which freezes the clock.
    			if (isInPause()) {
    				startGameTime=paused-GAMETIME+currentTime;
    				gameTime=paused;
    			}
    			
    			// Time out: the round ends with freezedTime 0, so no time bonus is given.
    			if (gameTime<=0) {
    				gameTime=0L;
    				if (status==16) {
	    				time=currentTime;
	    				status=17;
	    				freezedTime=0;
    				}
    			}
    			
    			// Status 17 freezes the clock at freezedTime. After TIMEUPELAPSED ms it waits
    			// until every player with energy is idle, restarting the wait otherwise. It then
    			// goes to 18 if the human lost, or to the next round with a bonus.
    			if (status==17) {
    				startGameTime=freezedTime-GAMETIME+currentTime;
    				gameTime=freezedTime;
    				if (currentTime-time>=TIMEUPELAPSED) {
    					boolean canAdvance=true;
    					for(int i=0;i<players.length;i++) {
    						if (players[i].energy>0 && (players[i].animationIndex!=0 || players[i].frameNumber!=-1)) {
        						canAdvance=false;
        						time=currentTime;
        						break;
    						}
    					}
        				if (canAdvance) {
        					if (gameOver) {
            					status=18;
            					time=currentTime;
            					return;      						
        					} else {
        						for(int i=0;i<players.length;i++) {
        							if (players[i].human) {
        								// 100 points per whole remaining second: 12.7 s left adds
        								// 1200.
        								gameScores[i]+=(int)(gameTime/1000L)*100L;
        								break;
        							}
        						}
        						status=15;
        						return;
        					}
        				}
    				}
    			}
    			
				// Game over: the scene slides down a full screen height over SCROLLTIME, then
				// status 19 follows, and the attract loop shows the table next.
				if (status==18) {
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					absYOffset=(currentTime-time)*INVSCROLLTIME*screenHeight;
					if (currentTime-time>=SCROLLTIME) {
				        absXOffset=0.0f;
						absYOffset=0.0f;
						status=19;
						showClassify=true;
						return;
					} 
				} 
				
				// Status 8 only records when the demo starts.
				if (status==8) {
					time=currentTime;
					status=9;
				} 
				
				// First SCROLLTIME ms of the demo: offsets approach 0 from the side chosen by dir.
				// Afterwards the offsets are reset, except during the status-18 scroll.
				if (status==9 && currentTime-time<=SCROLLTIME) {
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	    			if (dir==0) {
	    				// INVSCROLLTIME is 1/SCROLLTIME, so the offset shrinks from a full screen
	    				// to 0 over 500 ms.
	    				absXOffset=(1.0f-(currentTime-time)*INVSCROLLTIME)*screenWidth;
	    			} else if (dir==1) {
	    				absXOffset=-(1.0f-(currentTime-time)*INVSCROLLTIME)*screenWidth;
	    			} else if (dir==2) {
	            		absYOffset=(1.0f-(currentTime-time)*INVSCROLLTIME)*screenHeight;
	            	} else {
	            		absYOffset=-(1.0f-(currentTime-time)*INVSCROLLTIME)*screenHeight;
	            	}
	        	} else {
	        		if (status!=18) {
		    			absYOffset=0.0f;
		    			absXOffset=0.0f;
	    			}
	        	}

		        // Last SCROLLTIME ms of the demo: the scene keeps moving the way it came in and
		        // leaves on the far side. With dir 0, 250 ms into the slide the x offset is -0.5
		        // screen widths.
		        if (status==9 && currentTime-time>=DEMOTIME-SCROLLTIME) {
		        	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	        		if (dir==0) {
	    				absXOffset=-((currentTime-time-(DEMOTIME-SCROLLTIME))*INVSCROLLTIME)*screenWidth;
	    			} else if (dir==1) {
	    				absXOffset=(currentTime-time-(DEMOTIME-SCROLLTIME))*INVSCROLLTIME*screenWidth;
	    			} else if (dir==2) {
	            		absYOffset=-((currentTime-time-(DEMOTIME-SCROLLTIME))*INVSCROLLTIME)*screenHeight;
	            	} else {
	            		absYOffset=(currentTime-time-(DEMOTIME-SCROLLTIME))*INVSCROLLTIME*screenHeight;
	            	}
	        	}
		        			
				// Demo finished: keep the end positions for the next demo and alternate between
				// title and table.
				if (status==9 && currentTime-time>=DEMOTIME) {
					for (int i=0;i<demoPlayers.length;i++) {
						demoPlayers[i].copyFrom(players[i]);
					}
					time=System.currentTimeMillis();
    				absYOffset=0.0f;
    				absXOffset=0.0f;
					status=6;
					
					showClassify=!showClassify;
					
					return;
				}

				// One simulation tick every FRAMETIME ms; frames drawn in between reuse the same
				// state.
				if (currentTime-lastTime>=FRAMETIME) {
					lastTime=currentTime;
					int l=0;
					// Ages hit sparks. Removing at index l without incrementing l keeps the next
					// entry from being skipped.
					while (l<hitPos.size()) {
						HitEntry he=hitPos.get(l);
						he.curFrame++;
						if (he.curFrame>=12) {
							hitPos.remove(l);
						} else {
							l++;
						}
					}
					
		    		// Decisions are computed into new Player objects from the unchanged players
		    		// array and copied back only afterwards, so each AI call reads the states from
		    		// before this tick.
		    		if (status!=17 && status!=18 && !gameOver && !isInPause()) {
		    			Player[] newStatus=new Player[players.length];
		    			for(int idx=0;idx<players.length;idx++) {
		    				newStatus[idx]=new Player(act.getResources().getString(R.string.player));
		    				AIPlayer(idx,newStatus[idx]);
		    			}
		    			for(int idx=0;idx<players.length;idx++) {
		    				players[idx].copyFrom(newStatus[idx]);
		    			}
		        		// A player whose attack can still land checks its target first, then the
		        		// others, and stops at the first hit.
		        		for(int idx=0;idx<players.length;idx++) {
		        			if (players[idx].canHit &&
		        					(players[idx].targetPlayer==-1 || !checkHit(idx,players[idx].targetPlayer))) {
		        				for(int j=0;j<players.length;j++) {
		        					if (idx==j) continue;
		        					if (checkHit(idx,j)) break;
		        				}
		        			}
		        		}
		    		}
		    		
		            // Only a pause stops animations; in status 17 and 18 they still advance, so
		            // animations under way run to their end.
		            if (!isInPause()) {
		            	for(int idx=0;idx<players.length;idx++) {
		            		advanceFrame(players[idx]);
		            	}
		            }
				}
				
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				// currBckgnd 0..6 divided by 3 picks background image 0, 1 or 2.
				int bckIndex=currBckgnd/3;
				drawQuad(gl,bckgndBmp[bckIndex].texID,0,0,screenWidth,screenHeight,bckgndBmp[bckIndex].width,bckgndBmp[bckIndex].height,bckgndBmp[bckIndex].width2,bckgndBmp[bckIndex].height2);
				
				gl.glEnable(GL10.GL_BLEND);
				gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
				
				// Drawn from the last index down, so player 0 ends up on top.
				for(int idx=players.length-1;idx>=0;idx--) {
					getPlayerAnimFrame(players[idx],animFrame);
					int xPos=getPlayerXPos(players[idx]);

					drawQuadPalettized(gl,players[idx].flipped==1,false,xPos,fixToInt(players[idx].py)+dy,animFrame.frame.w,animFrame.frame.h,animFrame.frame.orgW,animFrame.frame.orgH,animFrame.frame.imageBuffer,animFrame.frame.paletteBuffer,animFrame.frame.w2,animFrame.frame.h2,animFrame.frame.colorIndex,players[idx].color);
				}
				
				for(int idx=0;idx<hitPos.size();idx++) {
					HitEntry he=hitPos.get(idx);
					// curFrame 0..11 shifted right by 2 selects spark image 0..2, each for four
					// ticks.
					ImageBitmap bmp=hitBmps[he.curFrame>>hitDuranceShift];
					
					drawQuad(gl,bmp.texID,he.px,he.py,scaled(bmp.width),scaled(bmp.height),bmp.width,bmp.height,bmp.width2,bmp.height2);
				}
				
				gl.glDisable(GL10.GL_BLEND);
				
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				
				float scaling;
				// Heads-up display outside the demo: left move buttons, the right punch/kick pair
				// or 3x3 grid, timer, level, names, scores and energy bars. Button positions here
				// must match the hit-testing in AIPlayer.
				if (status!=9) {
					// Button edge: 0.15625 of the height, 112.5 units on a 720-high screen.
					float sizex=screenHeight*moveAreaHeightRatio;
					float sizey=screenHeight*moveAreaHeightRatio;

					gl.glEnable(GL10.GL_TEXTURE_2D);
					gl.glEnable(GL10.GL_BLEND);
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

					// Glass backgrounds at alpha 64 under icons at alpha 208: two square buttons
					// at the bottom left, and above them a half-height bar spanning both.
					drawQuad(gl,glassButtonBmps[1].texID,0,(int)(screenHeight-sizey),(int)sizex,(int)sizey,glassButtonBmps[1].width,glassButtonBmps[1].height,glassButtonBmps[1].width2,glassButtonBmps[1].height2,(byte)64);
					drawQuad(gl,glassButtonBmps[1].texID,(int)(2+sizex),(int)(screenHeight-sizey),(int)sizex,(int)sizey,glassButtonBmps[1].width,glassButtonBmps[1].height,glassButtonBmps[1].width2,glassButtonBmps[1].height2,(byte)64);
					drawQuad(gl,glassButtonBmps[0].texID,0,(int)(screenHeight-(2+3*sizey/2)),(int)(2+2*sizex),(int)(sizey/2),glassButtonBmps[0].width,glassButtonBmps[0].height,glassButtonBmps[0].width2,glassButtonBmps[0].height2,(byte)64);
							
					drawQuad(gl,leftButtonBmps[0].texID,0,(int)(screenHeight-sizey),(int)sizex,(int)sizey,leftButtonBmps[0].width,leftButtonBmps[0].height,leftButtonBmps[0].width2,leftButtonBmps[0].height2,(byte)208);
					drawQuad(gl,leftButtonBmps[1].texID,(int)(2+sizex),(int)(screenHeight-sizey),(int)sizex,(int)sizey,leftButtonBmps[1].width,leftButtonBmps[1].height,leftButtonBmps[1].width2,leftButtonBmps[1].height2,(byte)208);
					drawQuad(gl,leftButtonBmps[2].texID,0,(int)(screenHeight-(2+3*sizey/2)),(int)(2+2*sizex),(int)(sizey/2),leftButtonBmps[2].width,leftButtonBmps[2].height,leftButtonBmps[2].width2,leftButtonBmps[2].height2,(byte)208);
							
					if (!simplifiedControls) {
						int py=(int)(screenHeight-3*sizey-3);
						for(int y=0;y<3;y++) {
					    	int px=(int)(screenWidth-3*sizex-3);
							for(int x=0;x<3;x++) {
						    	drawQuad(gl,glassButtonBmps[1].texID,px,py,(int)sizex,(int)sizey,glassButtonBmps[1].width,glassButtonBmps[1].height,glassButtonBmps[1].width2,glassButtonBmps[1].height2,(byte)64);
								
						    	drawQuad(gl,glassButtonBmps[2].texID,px,py,(int)sizex,(int)sizey,glassButtonBmps[2].width,glassButtonBmps[2].height,glassButtonBmps[2].width2,glassButtonBmps[2].height2,(byte)208);
						    	px+=1+sizex;
							}
							py+=1+sizey;
						}
					} else {
						drawQuad(gl,glassButtonBmps[1].texID,(int)(screenWidth-2*sizex-2),(int)(screenHeight-sizey),(int)sizex,(int)sizey,glassButtonBmps[1].width,glassButtonBmps[1].height,glassButtonBmps[1].width2,glassButtonBmps[1].height2,(byte)64);
						drawQuad(gl,glassButtonBmps[1].texID,(int)(screenWidth-sizex),(int)(screenHeight-sizey),(int)sizex,(int)sizey,glassButtonBmps[1].width,glassButtonBmps[1].height,glassButtonBmps[1].width2,glassButtonBmps[1].height2,(byte)64);
							
						drawQuad(gl,rightButtonBmps[0].texID,(int)(screenWidth-2*sizex-2),(int)(screenHeight-sizey),(int)sizex,(int)sizey,rightButtonBmps[0].width,rightButtonBmps[0].height,rightButtonBmps[0].width2,rightButtonBmps[0].height2,(byte)208);
						drawQuad(gl,rightButtonBmps[1].texID,(int)(screenWidth-sizex),(int)(screenHeight-sizey),(int)sizex,(int)sizey,rightButtonBmps[1].width,rightButtonBmps[1].height,rightButtonBmps[1].width2,rightButtonBmps[1].height2,(byte)208);
					}
							
					gl.glDisable(GL10.GL_TEXTURE_2D);
					gl.glDisable(GL10.GL_BLEND);
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					
					gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
					
					scaling=screenHeight/(24.0f*getTextHeight(1.0f));
					int h=getTextHeight(scaling);
					if (!gameOver) {
						String st;
						// Seconds zero-padded to two digits between dashes; at 0 the times-up text
						// replaces them.
						if (gameTime>0) {
							st=Long.toString(gameTime/1000L);
							
							while (st.length()<2) st="0"+st;
							st="- "+st+ " -";
						} else {
							st=act.getResources().getString(R.string.timesup);
						}
						int stw=getTextWidth(st,1.5f*scaling);
						
						// The timer sits below the name rows: ((players+1)&0xfe)>>1 is the row
						// count, so 2 players give 1 row and 3 or 4 give 2.
						int tmy=((players.length+1&0xfe)>>1)*h;
						
				    	writeText(gl,st,(screenWidth-stw)>>1,tmy,scaling*1.5f);
				    	
				    	st=Integer.toString(gameLevel);
				    	while (st.length()<2) st="0"+st;
				    	st="Lv "+st;
				    	stw=getTextWidth(st,scaling);
				    	writeText(gl,st,screenWidth-stw,tmy,scaling);
					}

			        int sx=0;
			        int sy=0;
			        
		        	int spaceWidth=getTextWidth(" ",scaling);

		        	// Two players per row: sx alternates between 0 and half the width, and sy
		        	// moves down after each odd index.
		        	for(int idx=0;idx<players.length;idx++) {
			        	String s=players[idx].name;
			        	writeText(gl,s,sx,sy,scaling);
			        	
			        	int w=getTextWidth(s,scaling)+spaceWidth;
			        	int sw=getTextWidth("000000",scaling);
			        	
			        	// Units per energy point: half the width minus the name, the score field
			        	// and three spaces, divided by 100, so full energy fills that space.
			        	float sc=((screenWidth>>1)-(spaceWidth*3+w+sw))/100.0f;
			        	
			        	String s2=Integer.toString(gameScores[idx]);
			        	while (s2.length()<6) s2="0"+s2;
			        	int tw=getTextWidth(s2, scaling);
			        	
			        	writeText(gl,s2,(int)(sx+w+100.0f*sc+spaceWidth+Math.max(0,sw-tw)),sy,scaling);
			        	
			        	// Player colour darkened by 40 per channel (floored at 0) with full alpha;
			        	// it colours the top of the bar, while the bottom uses the full colour.
			        	int fadedColor=0xff000000|Math.max(0,(players[idx].color&0xff)-40)|Math.max(0,((players[idx].color>>8)&0xff)-40)<<8|Math.max(0,((players[idx].color>>16)&0xff)-40)<<16;
			        	
				        Rectangle(sx+w,sy+1,players[idx].energy*sc,h-2,fadedColor,fadedColor,players[idx].color,players[idx].color,1.0f);

				        gl.glDisable(GL10.GL_TEXTURE_2D);
				        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				        
				        if (players[idx].energy>0) {
							gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
							gl.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,colorBuffer);
							gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
				        }
				        // Missing energy is drawn as a translucent grey remainder after the bar.
				        if (players[idx].energy<100) {
							gl.glEnable(GL10.GL_BLEND);
				        
		        			Rectangle(sx+w+players[idx].energy*sc,sy+1,sc*(100-players[idx].energy),h-2,0x40404040,0x40404040,0x40808080,0x40808080,1.0f);
							
							gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
							gl.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,colorBuffer);
							gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);

							gl.glDisable(GL10.GL_BLEND);
				        }
		        
		        		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		        		sx+=screenWidth>>1;
			        	if ((idx&1)==1) {
			        		sx=0;
			        		sy+=h;
			        	}
		        	}
				} else {
					scaling=screenHeight/(15.0f*getTextHeight(1.0f));
					int w=getTextWidth("Demo",scaling);
					writeText(gl,"Demo",(screenWidth-w)>>1,0,scaling);
				}
				
				// End-of-round checks. A human with no energy freezes the clock, dims the screen,
				// blinks the game-over text and sets gameOver. Otherwise, if every non-human is
				// out of energy, the clock freezes and a success text shows. Otherwise a pause in
				// status 16 draws a dimmed screen with blinking text.
				if (status==16 || status==17 || status==18) {
					int idx=0;
					while (idx<players.length) {
						if (players[idx].human && players[idx].energy==0) {
							if (status==16) {
								status=17;
								time=currentTime;
								freezedTime=gameTime;
							}
							
							gl.glEnable(GL10.GL_BLEND);
					        gl.glDisable(GL10.GL_TEXTURE_2D);
					        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				        	gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
							
				        	Rectangle(0,0,screenWidth,screenHeight,0x80000000,0x80000000,0x80000000,0x80000000,1.0f);
				        	gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
							gl.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,colorBuffer);
							gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
					        
					        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				        	
				        	gl.glDisable(GL10.GL_BLEND);
								
									// Bit 7 of the elapsed time: text shown for 128 ms, hidden for
									// 128 ms.
									if (((currentTime-time)>>7&1)==0) {
									        String s=act.getResources().getString(R.string.gameover);
									        scaling=screenHeight/(12.0f*getTextHeight(1.0f));
											int w=getTextWidth(s,scaling);
											int h=getTextHeight(scaling);
									    	writeText(gl,s,(screenWidth-w)>>1,(screenHeight-h)>>1,scaling);
									}
									gameOver=true;
									break;
						}
						idx++;
					}
					
					if (!gameOver) {
						boolean allEnemiesDefeated=true;
						for(idx=0;idx<players.length;idx++) {
							if (!players[idx].human && players[idx].energy>0) {
								allEnemiesDefeated=false;
								break;
							}
						}
						
						if (allEnemiesDefeated) {
							if (status==16) {
								freezedTime=gameTime;
								status=17;
								time=currentTime;
							}
							
							String s=act.getResources().getString(R.string.welldone);
							scaling=screenHeight/(14.0f*getTextHeight(1.0f));
							int w=getTextWidth(s,scaling);
							int h=getTextHeight(scaling);
							writeText(gl,s,(screenWidth-w)>>1,(screenHeight-h)>>1,scaling);
						} else if (status==16 && isInPause()) {
							gl.glEnable(GL10.GL_BLEND);
					        gl.glDisable(GL10.GL_TEXTURE_2D);
					        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				        	gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
							
				        	Rectangle(0,0,screenWidth,screenHeight,0x80000000,0x80000000,0x80000000,0x80000000,1.0f);
				        	gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
							gl.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,colorBuffer);
							gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
					        
					        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				        	
				        	gl.glDisable(GL10.GL_BLEND);
								
									// Bit 8: the pause text blinks with a 256 ms phase.
									if (((currentTime-time)>>8&1)==0) {
									        String s=act.getResources().getString(R.string.pause);
									        scaling=screenHeight/(12.0f*getTextHeight(1.0f));
											int w=getTextWidth(s,scaling);
											int h=getTextHeight(scaling);
									    	writeText(gl,s,(screenWidth-w)>>1,(screenHeight-h)>>1,scaling);
									}
						}
					}
				}

		        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        	}
        }
	}
    
    /**
     * Looks each character up in the lower-case, upper-case, then digit and symbol tables, in the
     * same order as writeText. A glyph of width 10 at scale 2 advances (10+1)*2 = 22, truncated
     * per character.
     */
    final int getTextWidth(String s,float scale) {
    	int px=0;
    	for(int i=0;i<s.length();i++) {

    		BitmapChar bc=null;

    		for(int k=0;k<"abcdefghijklmnopqrstuvwxyz".length();k++) {
    			if ("abcdefghijklmnopqrstuvwxyz".charAt(k)==s.charAt(i)) {
    				bc=textWriter.lowerChars[k];

    				break;
    			}
    		}
    		
    		if (bc==null) {
        		for(int k=0;k<"ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();k++) {
        			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(k)==s.charAt(i)) {
        				bc=textWriter.upperChars[k];

        				break;
        			}
        		}
    		}

    		if (bc==null) {
        		for(int k=0;k<"0123456789=()\"!%&/?[];:,.-+*'".length();k++) {
        			if ("0123456789=()\"!%&/?[];:,.-+*'".charAt(k)==s.charAt(i)) {
        				bc=textWriter.numberChars[k];

        				break;
        			}
        		}
    		}
    		
    		// Advances must match writeText exactly so centered text lines up. Unknown characters,
    		// space included, advance whiteSpaceWidth*scale.
    		if (bc!=null) {
				px+=(int)((bc.w+1)*scale);
			} else {
				px+=(int)(whiteSpaceWidth*scale); 
			}
    	}
    	return px;
    }
    
    /**
     * Height of the first upper-case glyph at the given scale, used as the line height for all
     * text.
     */
    final int getTextHeight(float scale) {
    	return (int)(textWriter.upperChars[0].h*scale);
    }
    
    /**
     * Draws s with its top-left at (px,py), one blended quad per glyph. Glyphs come from three
     * textures, and the texture is rebound only when the next glyph's texture differs. Leaves the
     * vertex and texture arrays and blending disabled, so callers enable what they need again.
     */
    void writeText(GL10 gl,String s,int px,int py,float scale) {
      	gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
		
    	int prevID=-1;
		for(int i=0;i<s.length();i++) {

    		BitmapChar bc=null;
    		ImageBitmap bmp=null;

    		for(int k=0;k<"abcdefghijklmnopqrstuvwxyz".length();k++) {
    			if ("abcdefghijklmnopqrstuvwxyz".charAt(k)==s.charAt(i)) {
    				bc=textWriter.lowerChars[k];
    				bmp=textWriter.lowerCase;

    				break;
    			}
    		}
    		
    		if (bc==null) {
        		for(int k=0;k<"ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();k++) {
        			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(k)==s.charAt(i)) {
        				bc=textWriter.upperChars[k];
        				bmp=textWriter.upperCase;

        				break;
        			}
        		}
    		}

    		if (bc==null) {
        		for(int k=0;k<"0123456789=()\"!%&/?[];:,.-+*'".length();k++) {
        			if ("0123456789=()\"!%&/?[];:,.-+*'".charAt(k)==s.charAt(i)) {
        				bc=textWriter.numberChars[k];
        				bmp=textWriter.numbers;

        				break;
        			}
        		}
    		}
    		
    		if (bc!=null) {
    			if (prevID!=bmp.texID) {
    				gl.glBindTexture(GL10.GL_TEXTURE_2D,bmp.texID);
    				gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,filterMode);
    				gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,filterMode);
    				gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
    				gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
    				prevID=bmp.texID;
    			}
    				
    			Rectangle(px,py,bc.w,bc.h,bmp.width2,bmp.height2,bc.tx0,bc.ty0,bc.tx1,bc.ty1,scale);
    			
    			gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertexBuffer);
    			
				gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,textureBuffer);
				gl.glDrawElements(GL10.GL_TRIANGLES,indices.length,GL10.GL_UNSIGNED_BYTE,indexBuffer);
				
				px+=(int)((bc.w+1)*scale);
			} else {
				px+=(int)(whiteSpaceWidth*scale);
			}
    	}
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glDisable(GL10.GL_BLEND);
    }
    
	@Override
	public void onSurfaceChanged(GL10 gl,int width,int height) {
		// Keeps the height above zero.
		if (height==0) height=1; 
        gl.glViewport(0,0,width,height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        
        gl.glLoadIdentity();
        
        // Projection in pixels with y growing downwards: (0,0) is the top-left and (width,height)
        // the bottom-right.
        GLU.gluOrtho2D(gl, 0, width, height, 0);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
	}
	
	/**
	 * Converts source coordinates to layout units with rounding: imageRatio 1.5 and 75 give 113.
	 */
	public int scaled(int i) {
		return (int)(i*imageRatio+0.5f);
	}
	
	/**
	 * The same scaling returned as 16.16 fixed point: imageRatio 1.0 and 2 give 131072.
	 */
	public int scaledFix(int i) {
		return (int)(i*imageRatio*FIXFLOAT+0.5f);
	}
	
	/**
	 * Loads a PNG asset into a new GL texture. The asset is read twice: first skipped to the end
	 * to learn its length, then read whole. The decoded pixels are copied into a bitmap padded to
	 * power-of-two size and uploaded, and bmp receives the width and height plus the padded width2
	 * and height2.
	 */
	public void loadImage(ImageBitmap bmp,GL10 gl,String fileName,AssetManager asset) throws IOException {
		InputStream is=asset.open(fileName);
		long length=0;
		
		// Repeated skips add up until no more bytes can be skipped.
		for(;;) {
			long skip;
			skip=is.skip(Long.MAX_VALUE);
			if (skip<=0) break;
			if (skip==Long.MAX_VALUE) break;
			length+=skip;
		}
		
		is.close();
		is=asset.open(fileName);
		
		byte[] fileBytes=new byte[(int)length];
		is.read(fileBytes,0,(int)length);
        is.close();
        
        int[] imageSize=new int[2];
        ByteBuffer result=decodePNG(fileBytes,(int)length,imageSize);
        fileBytes=null;
        bmp.width=imageSize[0];
        bmp.height=imageSize[1];
        imageSize=null;
        
        // Next power of two: 300 gives 512 and 100 gives 128.
        bmp.width2=1<<(int)(Math.ceil(Math.log(bmp.width)/Math.log(2)));
        bmp.height2=1<<(int)(Math.ceil(Math.log(bmp.height)/Math.log(2)));
        
        Bitmap tempBitmap=Bitmap.createBitmap(bmp.width2,bmp.height2,Bitmap.Config.ARGB_8888);
        int ct=0;
        for(int y=0;y<bmp.height;y++)
        	for(int x=0;x<bmp.width;x++) {
        		int cb=result.get(ct++)&0xff;
        		int cg=result.get(ct++)&0xff;
        		int cr=result.get(ct++)&0xff;
        		int ca=result.get(ct++)&0xff;
        		
        		// The first byte of each pixel goes to bits 16-23 (red in ARGB_8888), the second
        		// to bits 8-15, the third to bits 0-7 and the fourth to the alpha bits.
        		tempBitmap.setPixel(x,y,cg<<8|cr|(cb<<16)|(ca<<24));
        	}
        
        // The decoder's buffer is handed back for release once it has been copied.
        freeByteBuffer(result);
        
        int texID[]=new int[1];
        gl.glGenTextures(1,texID,0);
        bmp.texID=texID[0];
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D,bmp.texID);
 
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,filterMode);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,filterMode);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tempBitmap, 0);
        
        tempBitmap.recycle();
	}
	
	/**
	 * Builds an int from four bytes, least significant first, then reinterprets its bits as a
	 * float, since DataInputStream reads big-endian.
	 */
	float readFloatLittleEndian(DataInputStream dis) throws IOException {
		int r=0;
		for(int i=0;i<32;i+=8) {
			r|=(dis.readByte()&255)<<i;
		}
		return Float.intBitsToFloat(r);
	}
	
	long time;
	
	/**
	 * Loads the font, images, binary animation file, collision tables, hit points and sounds.
	 * Integers in the data files are little-endian, hence Integer.reverseBytes after each readInt.
	 * started becomes false only if everything loads; an IOException stops loading at that point
	 * and is ignored.
	 */
	public void loadGraphicsAndSounds(GL10 gl,int res) {
        
		int resToLoad=res;
        // res 64 reads the 128 file but still shares image data between frame pairs below.
        if (resToLoad==64) resToLoad=128;
		
		String resFile="Data"+Integer.toString(resToLoad)+".png";
		
        AssetManager asset=act.getAssets();
        
		try {
			textWriter.init(gl,asset);
			
			bckgndBmp[0]=new ImageBitmap();
			loadImage(bckgndBmp[0],gl,"background.png",asset);
			bckgndBmp[1]=new ImageBitmap();
			loadImage(bckgndBmp[1],gl,"background2.png",asset);
			bckgndBmp[2]=new ImageBitmap();
			loadImage(bckgndBmp[2],gl,"background3.png",asset);
			hitBmps[0]=new ImageBitmap();
			loadImage(hitBmps[0],gl,"HitSprites/Hit01.png",asset);
			hitBmps[1]=new ImageBitmap();
			loadImage(hitBmps[1],gl,"HitSprites/Hit02.png",asset);
			hitBmps[2]=new ImageBitmap();
			loadImage(hitBmps[2],gl,"HitSprites/Hit03.png",asset);
			numBmps[0]=new ImageBitmap();
			loadImage(numBmps[0],gl,"Num1.png",asset);
			numBmps[1]=new ImageBitmap();
			loadImage(numBmps[1],gl,"Num2.png",asset);
			numBmps[2]=new ImageBitmap();
			loadImage(numBmps[2],gl,"Num3.png",asset);
			leftButtonBmps[0]=new ImageBitmap();
			loadImage(leftButtonBmps[0],gl,"leftArrow.png",asset);
			leftButtonBmps[1]=new ImageBitmap();
			loadImage(leftButtonBmps[1],gl,"rightArrow.png",asset);
			leftButtonBmps[2]=new ImageBitmap();
			loadImage(leftButtonBmps[2],gl,"wheelArrow.png",asset);
			rightButtonBmps[0]=new ImageBitmap();
			loadImage(rightButtonBmps[0],gl,"Punch.png",asset);
			rightButtonBmps[1]=new ImageBitmap();
			loadImage(rightButtonBmps[1],gl,"Kick.png",asset);
			glassButtonBmps[0]=new ImageBitmap();
			loadImage(glassButtonBmps[0],gl,"Glass1.png",asset);
			glassButtonBmps[1]=new ImageBitmap();
			loadImage(glassButtonBmps[1],gl,"Glass2.png",asset);
			glassButtonBmps[2]=new ImageBitmap();
			loadImage(glassButtonBmps[2],gl,"Glass3.png",asset);
			
			InputStream is=asset.open(resFile);
			DataInputStream dis=new DataInputStream(is);
			
			// Header: animation count and a float ratio. With screenHeight 770, imageRatio ends up
			// 770*0.5/385 = 1.0 whatever the file value, while scalingFactor keeps the conversion
			// for raw frame sizes.
			final int numAnimations=Integer.reverseBytes(dis.readInt());
			imageRatio=readFloatLittleEndian(dis);
			float stdScaling=0.5f;
			scalingFactor=screenHeight*stdScaling/(385.0f*imageRatio);
			imageRatio*=scalingFactor;
			
			anims=new Animation[numAnimations];

			baseLine=scaled(-75);
    		
    		System.gc();

    		// Scratch buffers reused for every frame: compressed data up to 8192 bytes and
    		// decompressed indices up to 43008 bytes.
    		byte[] rleImage=new byte[8192];
    		byte[] decompImage=new byte[512*21*4];
    		
    		for(int j=0;j<numAnimations;j++) {
    			// Per animation: start and end align points, which advanceFrame uses to shift the
    			// player when the animation begins and ends, then the frame count and the frames.
    			int startAlignPointX=scaled(Integer.reverseBytes(dis.readInt()));
    			int startAlignPointY=scaled(Integer.reverseBytes(dis.readInt()));
    			int endAlignPointX=scaled(Integer.reverseBytes(dis.readInt()));
    			int endAlignPointY=scaled(Integer.reverseBytes(dis.readInt()));
    			int numFrames=Integer.reverseBytes(dis.readInt());
    			
    			Animation anim=new Animation(numFrames);
    			anim.startAlignPointX=startAlignPointX;
    			anim.startAlignPointY=startAlignPointY;
    			anim.endAlignPointX=endAlignPointX;
    			anim.endAlignPointY=endAlignPointY;
    			
    			Frame prevFrame=null;
    			int prevOffx=0;
    			int prevOffy=0;
    			for(int k=0;k<numFrames;k++) {
    				Frame frame=new Frame();
    				// Frame offsets are the movement per frame in 16.16 fixed point, applied by
    				// advanceFrame. orgW/orgH are the unscaled image size, w/h the drawn size and
    				// w2/h2 the padded texture size.
    				frame.offx=scaledFix(Integer.reverseBytes(dis.readInt()));
    				frame.offy=scaledFix(Integer.reverseBytes(dis.readInt()));
    				frame.orgW=Integer.reverseBytes(dis.readInt());
    				frame.orgH=Integer.reverseBytes(dis.readInt());
    				
    				frame.w=(int)(frame.orgW*scalingFactor+0.5f);
    				frame.h=(int)(frame.orgH*scalingFactor+0.5f);
                    frame.w2=1<<(int)(Math.ceil(Math.log(frame.orgW)/Math.log(2)));
                    frame.h2=1<<(int)(Math.ceil(Math.log(frame.orgH)/Math.log(2)));
                    
                    // at the lowest resolution odd frames reuse the previous frame's image
                    byte[] finalBuffer=null;
                    // Every frame gets its own buffer except odd frames when res is 64.
                    if ((k&1)==0 || res!=64) {
                    	// A 1024-byte palette followed by w2*h2 index bytes.
                    	finalBuffer=new byte[frame.w2*frame.h2+1024];
                    }

        			frame.colorIndex=Integer.reverseBytes(dis.readInt());
    				for(int i=0;i<256;i++) {
    					int pixel=Integer.reverseBytes(dis.readInt());
    					if (finalBuffer!=null) {
	    					// Each palette int is stored with bits 16-23 in byte 0, bits 8-15 in
	    					// byte 1, bits 0-7 in byte 2 and the top byte in byte 3.
	    					finalBuffer[(i<<2)+2]=(byte)(pixel&255);
	    					finalBuffer[(i<<2)+1]=(byte)((pixel>>8)&255);
	    					finalBuffer[(i<<2)+0]=(byte)((pixel>>16)&255);
	    					finalBuffer[(i<<2)+3]=(byte)((pixel>>24)&255);
    					}
    				}
    				
    				// run-length decoding: a repeated byte is followed by its run length
    				int rleSize=Integer.reverseBytes(dis.readInt());
                    dis.read(rleImage,0,rleSize);
    	            // & binds tighter than ^, so this is the first byte with its low bit flipped;
    	            // it cannot equal that byte, so the first byte is never taken as a repeat.
    	            int prevChar=rleImage[0]&0xff^1;
    	            int i=0;
    	            int dataIndex=0;

    	            while (i<rleSize) {
    	                int currChar=rleImage[i++]&0xff;
    	                // Input 7,7,3 emits 7 once for the first byte, then three more copies for
    	                // the repeat, four in all.
    	                if (currChar==prevChar) {
    	                	int n=rleImage[i++]&0xff;
    	                	for(int copy=0;copy<n;copy++) {
    	                		decompImage[dataIndex++]=(byte)currChar;
    	                	}
    	                	
    	                	// After a run, the next byte counts as new even if it equals the run's
    	                	// byte, because prevChar is set to a value it cannot equal.
    	                	if (i<rleSize) prevChar=(rleImage[i]&0xff)^1;
    	                } else {
    	                	prevChar=currChar;
    	                	decompImage[dataIndex++]=(byte)prevChar;
    	                }
    	            }
    	            
    	            // Index rows start after the palette; each row is padded with zeros to w2, and
    	            // rows below orgH are zero.
    	            int yoffset=1024;
    	            int decompOffset=0;
    	            if (finalBuffer!=null) {
	    				for(int y=0;y<frame.orgH;y++) {
							int offset=yoffset;
							for(int x=0;x<frame.orgW;x++) {
								finalBuffer[offset++]=decompImage[decompOffset++];
							}
							for(int x=frame.orgW;x<frame.w2;x++) {
								finalBuffer[offset++]=0;
							}
							yoffset+=frame.w2;
	    				}
	    				for(int y=frame.orgH;y<frame.h2;y++) {
							int offset=yoffset;
							for(int x=0;x<frame.w2;x++) {
								finalBuffer[offset++]=0;
							}
							yoffset+=frame.w2;
	    				}
	    				prevFrame=frame;
	    				frame.imageBuffer=ByteBuffer.wrap(finalBuffer);
	    				// Carries a shared frame's movement into the next decoded frame.
	    				frame.offx+=prevOffx;
	    				frame.offy+=prevOffy;
	    				} else {
	        				// Shared frame: its movement is kept for the following frame, and it
	        				// reuses the previous frame's image and sizes.
	        				prevOffx=frame.offx;
	        				prevOffy=frame.offy;
	        				frame.offx=frame.offy=0;
		            		frame.orgW=prevFrame.orgW;
		            		frame.orgH=prevFrame.orgH;
		    				frame.w=prevFrame.w;
		    				frame.h=prevFrame.h;
		                    frame.w2=prevFrame.w2;
		                    frame.h2=prevFrame.h2;
		                    frame.imageBuffer=prevFrame.imageBuffer;
		                    frame.paletteBuffer=prevFrame.paletteBuffer;
		                    frame.colorIndex=prevFrame.colorIndex;
		                    frame.hx=prevFrame.hx;
		                    frame.hy=prevFrame.hy;
	    				}
    				
    				anim.frames[k]=frame;
    			}
    			anims[j]=anim;
    		}
    		
    		decompImage=null;
    		rleImage=null;
    		
    		System.gc();
    		is.close();
        	
    		// Collision tables for the four facing combinations, scaled with imageRatio.
    		collTables[0][0]=new CollisionTable();
    		collTables[0][0].load(asset,"collision_0_0.bin",imageRatio);
    		collTables[0][1]=new CollisionTable();
    		collTables[0][1].load(asset,"collision_0_1.bin",imageRatio);
    		collTables[1][0]=new CollisionTable();
    		collTables[1][0].load(asset,"collision_1_0.bin",imageRatio);
    		collTables[1][1]=new CollisionTable();
    		collTables[1][1].load(asset,"collision_1_1.bin",imageRatio);
    		
    		// Hit points per frame in source units, in animation and then frame order; checkHit
    		// scales them when placing a spark.
    		is=asset.open("hitPos.bin");
    		dis=new DataInputStream(is);

    		for(int i=0;i<anims.length;i++) {
	    		for(int j=0;j<anims[i].frames.length;j++) {
	    			anims[i].frames[j].hx=Integer.reverseBytes(dis.readInt());
	    			anims[i].frames[j].hy=Integer.reverseBytes(dis.readInt());
	    		}
    		}
    		
    		is.close();
    		
            // Draw offset for baseline-relative positions: screenHeight minus the idle frame's
            // height.
            dy=screenHeight-((anims[0].frames[0].h*15)/15);
    		
            AssetFileDescriptor afd;
			// Sounds in sfxID order: punch, kick, hit, second hit.
			afd = act.getResources().openRawResourceFd(R.raw.punch);
			sfxID[0]=sp.load(afd,1);
			afd.close();
			afd = act.getResources().openRawResourceFd(R.raw.kick);
			sfxID[1]=sp.load(afd,1);
			afd.close();
			afd = act.getResources().openRawResourceFd(R.raw.hit);
			sfxID[2]=sp.load(afd,1);
			afd.close();
			afd = act.getResources().openRawResourceFd(R.raw.hit2);
			sfxID[3]=sp.load(afd,1);
			afd.close();
    		
			// Reached only when every load above succeeded.
			started=false;
        } catch (IOException e) {
        	
        }
	}
	
	/**
	 * Returns a uniformly random index i with v[i]==value, or -1 if there is none. v {0,1,0,1}
	 * with value 1 gives 1 or 3 with equal chance.
	 */
	int chooseRandom(int[] v,int value) {
		int ct=0;
		int i;

		for(i=0;i<v.length;i++) {
			if (v[i]==value) ct++;
		}
		
		if (ct!=0) {
			int rnd=rand.nextInt(ct);
			
			ct=0;
			for(i=0;i<v.length;i++) {
				if (v[i]==value) {
					if (ct==rnd) {
						return i;
					}
					ct++;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Any fall animation counts, at any frame; isTotalKO requires the lying frame.
	 */
	boolean isKO(Player p) {
		return p.animationIndex==fallForwardIndex ||
				p.animationIndex==fallBackwardIndex ||
				p.animationIndex==fallBackwardIndex2;
	}
	
	boolean isTotalKO(Player p) {
		return p.animationIndex==fallForwardIndex && p.frameNumber==stanceFallForwardFrame ||
				p.animationIndex==fallBackwardIndex && p.frameNumber==stanceFallBackwardFrame ||
				p.animationIndex==fallBackwardIndex2 && p.frameNumber==stanceFallBackwardFrame2;
	}
	
	/**
	 * Animation numbers treated as punches; isAKick lists the kicks. Both drive the sound choice
	 * and which attacks the punch and kick buttons may pick.
	 */
	boolean isAPunch(int i) {
		return i==3 || i==7 || i==8 || i==9 || i==12 || i==21 || i==35;
	}
	
	boolean isAKick(int i) {
		return i==1 || i==2 || i==11 || i==15 ||
			   i==16 || i==20 || i==23 || i==24 ||
			   i==26 || i==27 || i==28 || i==29 ||
			   i==31 || i==34;
	}
	
	boolean isAttack(int i) {
		for (int k=0;k<attackIndex.length;k++) {
			if (attackIndex[k]==i) return true;
		}
		return false;
	}
	
	/**
	 * Signed horizontal distance between centres, positive when p2 is to the right.
	 */
	final int getPlayerDistance(Player p1,Player p2) {
		return getPlayerXCenterPos(p2)-getPlayerXCenterPos(p1);
	}
	
	/**
	 * Touch in view pixels converted to layout units by density.
	 */
	public void setLeftTouchPoint(int x,int y) {
		int px=(int)(x*density);
		int py=(int)(y*density);
		touchedXLeft=px;
		touchedYLeft=py;
	}
	
	public void setRightTouchPoint(int x,int y) {
		int px=(int)(x*density);
		int py=(int)(y*density);

		touchedXRight=px;
		touchedYRight=py;
	}
	
	/**
	 * For grid actions 10..18 (row*3+column+10), tells whether animationIndex is one of the
	 * attacks on that button. A flipped player uses the mirrored column: action 13 (row 1, column
	 * 0) when flipped becomes button 5, which allows only 31.
	 */
	public boolean isTheRightMove(int action,int animationIndex,boolean flipped) {
		// mirrors the 3x3 button grid horizontally when the player faces the other way
    	int[] reverse={2,1,0,5,4,3,8,7,6};
    	int animPossible[][]={
    			{1,3,12,15,21},
    			{34},
    			{26},
    			{8,20,24,28},
    			{2,27,29},
    			{31},
    			{7,9,35},
    			{16,23},
    			{11}
    	};
    	int i=action-10;
    	if (flipped) i=reverse[i];
    	for(int k=0;k<animPossible[i].length;k++) {
    		if (animPossible[i][k]==animationIndex) return true;
    	}
    	return false;
	}
	
	/**
	 * Writes player i0's next state into status, starting from a copy of the current one. Many
	 * choices simulate copies (pp1 for this player, pp2 for the other) frame by frame and score
	 * each candidate at its first frame of contact: +1 if this player hits, -2 if it is hit. A
	 * score of 1 is a clean hit, -1 a trade, -2 only being hit and 0 no contact. Humans follow
	 * touch input with automatic evasion; others decide by skill probabilities.
	 */
	void AIPlayer(int i0,Player status) {
		int playerIndex;

		status.copyFrom(players[i0]);

		// Nobody acts while bowing.
		if (status.animationIndex==bowIndex) return;
		
		if (status.human) {
			// A human in an attack, fall, flip or wheel cannot be interrupted.
			if (isKO(status) || isAttack(status.animationIndex) ||
					status.animationIndex==flipIndex ||
					status.animationIndex==wheelIndex) return;
			
			// Releasing the left controls mid-walk jumps to the last walk frame, so the walk ends
			// on the next advance.
			if (touchedXLeft<0 && touchedYLeft<0 && status.animationIndex==0 && !status.stopped) {
				status.frameNumber=anims[status.animationIndex].frames.length-1;
				status.reverseFrame=false;
			}
			int attackingPlayer=-1;
	    	// Looks for an opponent whose current animation, run forward until it stops, would hit
	    	// this player as it stands.
	    	for(playerIndex=0;playerIndex<players.length && attackingPlayer==-1;playerIndex++) {
	    		if (playerIndex==i0 || isKO(players[playerIndex])) continue;

	    		pp2.copyFrom(players[playerIndex]);
	    		pp1.copyFrom(status);

	    		for(;;) {
	    			if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
	    				attackingPlayer=playerIndex;
	    				break;
	    			}
	    			advanceFrame(pp1);
	    			advanceFrame(pp2);
	    			if (pp2.stopped) break;
	    		}
	    	}

	    	// Threatened: try each defence and pick at random among those scoring 0, meaning no
	    	// contact. The wheel is excluded with -100. If none scores 0, the touch controls below
	    	// decide.
	    	if (attackingPlayer!=-1) {
	    		int[] scores=new int[defenceIndex.length];
	    		
	    		for(int k=0;k<defenceIndex.length;k++) scores[k]=0;
	    		
	        	for(int i=0;i<defenceIndex.length;i++) {
	        		pp2.copyFrom(players[attackingPlayer]);
	        		
	        		pp1.copyFrom(status);
	        		
	        		pp1.animationIndex=defenceIndex[i];
		        	pp1.stopped=false;
		        	pp1.reverseFrame=false;

	        		// Frame -1 is the idle pose, so each candidate is checked from before its
	        		// first frame to its last.
	        		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

	        			pp1.frameNumber=j;

	        			int sc=0;

	        			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
		        			sc++;
		        		}
		        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
	        				sc-=2;
	       				}
		        		if (sc!=0) {
		        			scores[i]=sc;
		        			break;
		        		}

		        		advanceFrame(pp1);
	        			advanceFrame(pp2);
	        		}
	        	}

        		for(int k=0;k<defenceIndex.length;k++) {
        			if (defenceIndex[k]==wheelIndex) {
        				scores[k]=-100;
        				break;
        			}
        		}
	        	
        		int bestMove=chooseRandom(scores,0);
            	
            	if (bestMove!=-1) {
            		status.animationIndex=defenceIndex[bestMove];
            		status.frameNumber=-1;
        	    	status.stopped=false;
        	    	status.reverseFrame=false;
            		
        	    	playMoveSound(status);
            		
            		return;
            	}
	    	} else {
	    		// No threat: turn automatically if the nearest standing player is behind. flipped
	    		// 1 faces right with px as the right edge; flipped 0 faces left.
	    		int x0Pos=getPlayerXPos(status);
	    		int minDist=2000000000;
	    		int nearest=-1;
	    		int x1Pos=0;
	    		
	    		for(playerIndex=0;playerIndex<players.length;playerIndex++) {
	    			if (playerIndex==i0 || isTotalKO(players[playerIndex])) continue;

	    			int dist=Math.abs(getPlayerDistance(status,players[playerIndex]));
	    			
	    			if (dist<minDist) {
	    				minDist=dist;
	    				nearest=playerIndex;
	    				x1Pos=getPlayerXPos(players[playerIndex]);
	    			}
	    		}

	    		if (nearest!=-1) {
		    		getPlayerAnimFrame(status,animFrame);
		    		getPlayerAnimFrame(players[nearest],animFrame2);
		    		// Facing left with the other player wholly right of this centre, or facing
		    		// right with this centre past the other player's right edge.
		    		if ((status.flipped==0 && (animFrame.frame.w>>1)+x0Pos<x1Pos)
		    				||
		    			(status.flipped==1 && ((animFrame.frame.w>>1)+x0Pos>animFrame2.frame.w+x1Pos))) {
			    		status.animationIndex=flipIndex;
		        		status.frameNumber=-1;
		        		status.stopped=false;
		        		status.reverseFrame=false;
		    			return;
		    		}
	    		}
	    	}
	    	
		    // Hit-testing uses the same sizes and positions as the buttons drawn in onDrawFrame.
		    int sizex=(int)(screenHeight*moveAreaHeightRatio);
			int sizey=(int)(screenHeight*moveAreaHeightRatio);

			int action=0;
			
			if (simplifiedControls) {
    			// switch (0) with one case only provides a break target, ending the tests at the
    			// first matching button.
    			switch (0) {
    			case 0:{
    				int x1=screenWidth-sizex*2-2;
    				int y1=screenHeight-sizey;
    				int x2=x1+sizex-1;
    				int y2=y1+sizey-1;
    				
	    			if (touchedXRight>=x1 && touchedXRight<=x2 && touchedYRight>=y1 && touchedYRight<=y2) {
	    				action=4; // punch
	    				break;
	    			}
    			}
    			
    			{
    				int x1=screenWidth-sizex;
    				int y1=screenHeight-sizey;
    				int x2=x1+sizex-1;
    				int y2=y1+sizey-1;

    				if (touchedXRight>=x1 && touchedXRight<=x2 && touchedYRight>=y1 && touchedYRight<=y2) {
    					action=5; // kick
    					break;
    				}
    			}
    			}
			} else {
				// 3x3 grid at the bottom right with 1-unit gaps; a hit gives action
				// row*3+column+10 and stops both loops.
				int py=screenHeight-sizey*3-3;
				for(int y=0;y<3 && action==0;y++) {
					int px=screenWidth-sizex*3-3;
					for(int x=0;x<3;x++) {
						int x1=px;
						int y1=py;
						int x2=x1+sizex-1;
						int y2=y1+sizey-1;
						if (touchedXRight>=x1 && touchedXRight<=x2 && touchedYRight>=y1 && touchedYRight<=y2) {
							action=y*3+x+10;
							break;
						}
						px+=sizex+1;
					}
					py+=sizey+1;
				}
			}

			// Left controls are tested only if no attack button was hit: advance at the far left,
			// retreat next to it, and wheel as a half-height bar above both.
			if (action==0) {
    			switch (0) {
    			case 0:{
    	    		int x1=0;
    				int y1=screenHeight-sizey;
    				int x2=x1+sizex-1;
    				int y2=y1+sizey-1;
    				if (touchedXLeft>=x1 && touchedXLeft<=x2 && touchedYLeft>=y1 && touchedYLeft<=y2) {
    					action=1; // advance
	    				break;
	    			}
    			}
	    		{
	    			int x1=sizex+2;
    				int y1=screenHeight-sizey;
    				int x2=x1+sizex-1;
    				int y2=y1+sizey-1;
    				
    				if (touchedXLeft>=x1 && touchedXLeft<=x2 && touchedYLeft>=y1 && touchedYLeft<=y2) {
    					action=2; // retreat
        				break;
        			}
	    		}
    			{
				int x1=0;
				int y1=screenHeight-(3+3*sizey/2);
				int x2=2+2*sizex+x1-1;
				int y2=sizey/2+y1-1;
					
				if (touchedXLeft>=x1 && touchedXLeft<=x2 && touchedYLeft>=y1 && touchedYLeft<=y2) {
					action=3; // wheel
    				break;
    			}
    			}
    		}
			}
			
			{
				// Walking uses advanceIndex in both directions, with reverseFrame playing it
				// backwards. A walk restarts only from rest or when the current walk runs the
				// other way.
				if (action==1) {
					boolean reversed=status.flipped==1;
					if (status.stopped || (status.animationIndex==advanceIndex && status.reverseFrame!=reversed)) {
						status.animationIndex=advanceIndex;
						status.frameNumber=-1;
						status.stopped=false;
						status.reverseFrame=reversed;
					}
				} else if (action==2) {
					boolean z=status.flipped==0;
					if (status.stopped || (status.animationIndex==advanceIndex && status.reverseFrame!=z)) {
						status.animationIndex=advanceIndex;
						status.frameNumber=-1;
						status.stopped=false;
						status.reverseFrame=z;
					}
				} else if (action==3) {
					// The wheel starts only from rest or from a walk.
					if (status.stopped || status.animationIndex==advanceIndex) {
						status.animationIndex=wheelIndex;
						status.frameNumber=-1;
						status.stopped=false;
						status.reverseFrame=false;
					}
				} else if (action==4) {
				    // punch
					touchedXRight=touchedYRight=-1;
						
					// The right touch was cleared first, so one tap yields one attack. A punch
					// that lands cleanly on the first opponent that allows one is picked at
					// random; failing that, any punch is chosen at random.
					int bestMove=-1;
					
		    		int[] scores=new int[attackIndex.length];

		    		for(playerIndex=0;playerIndex<players.length;playerIndex++) {
		    			if (playerIndex==i0 || isKO(players[playerIndex])) continue;
						
		    			for(int k=0;k<attackIndex.length;k++) scores[k]=0;
		    			
				    	for(int i=0;i<attackIndex.length;i++) {
				    		pp2.copyFrom(players[playerIndex]);
				    		
				    		pp1.copyFrom(status);
				    		
				    		pp1.animationIndex=attackIndex[i];
				        	pp1.stopped=false;
				        	pp1.reverseFrame=false;

				    		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

				    			pp1.frameNumber=j;

				    			int sc=0;

				    			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
					        		sc++;
					        	}
				        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
			        				sc-=2;
			       				}
				        		// Only punches may keep a score; other attacks stay 0 and are
				        		// never picked.
				        		if (sc!=0 && isAPunch(attackIndex[i])) {
				        			scores[i]=sc;
				        			break;
				        		}

				        		advanceFrame(pp1);
			        			advanceFrame(pp2);
				    		}
				    	}
				    	
				    	bestMove=chooseRandom(scores,1);
				    	
				    	if (bestMove!=-1) break;
		    		}

					if (bestMove==-1) {
						for(int i=0;i<attackIndex.length;i++) {
							if (isAPunch(attackIndex[i])) {
								scores[i]=1;
							} else {
								scores[i]=0;
							}
					    }
					    
					    bestMove=chooseRandom(scores,1);
					}
					
				    status.animationIndex=attackIndex[bestMove];
				    status.frameNumber=-1;
				    status.stopped=false;
				    status.reverseFrame=false;
				    
				    playMoveSound(status);
				    
			    	return;
				} else if (action==5) {
				    // kick
					touchedXRight=touchedYRight=-1;
						
					// Same search as for the punch, restricted to kicks; the right touch was
					// cleared, so one tap gives one kick.
					int bestMove=-1;
					
					// break searchOpponents leaves the opponent loop as soon as one opponent yields a
					// kick that lands first.
					searchOpponents: {
			    		int[] scores=new int[attackIndex.length];

			    		for(playerIndex=0;playerIndex<players.length;playerIndex++) {
			    			if (playerIndex==i0 || isKO(players[playerIndex])) continue;
			    		
			    			for(int k=0;k<attackIndex.length;k++) scores[k]=0;
						    
					    	for(int i=0;i<attackIndex.length;i++) {
					    		pp2.copyFrom(players[playerIndex]);
					    		
					    		pp1.copyFrom(status);
					    		
					    		pp1.animationIndex=attackIndex[i];
					        	pp1.stopped=false;
					        	pp1.reverseFrame=false;

					    		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

					    			pp1.frameNumber=j;

					    			int sc=0;

					    			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
						        		sc++;
						        	}
					        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
				        				sc-=2;
				       				}
					        		if (sc!=0 && isAKick(attackIndex[i])) {
					        			scores[i]=sc;
					        			break;
					        		}

					        		advanceFrame(pp1);
				        			advanceFrame(pp2);
					    		}
					    	}
					    	
					    	bestMove=chooseRandom(scores,1);
				    		
					    	if (bestMove!=-1) break searchOpponents;
			    		}

					if (bestMove==-1) {
						for(int i=0;i<attackIndex.length;i++) {
							if (isAKick(attackIndex[i])) {
								scores[i]=1;
							} else {
								scores[i]=0;
							}
					    }
					    
					    bestMove=chooseRandom(scores,1);
					}
				}
				
				    status.animationIndex=attackIndex[bestMove];
				    status.frameNumber=-1;
				    status.stopped=false;
				    status.reverseFrame=false;

				    playMoveSound(status);

				    return;
				} else if (action>=10 && action<=18) {
				    // attack chosen from the 3x3 grid
					touchedXRight=touchedYRight=-1;

					// Same search, restricted to the attacks allowed on the touched grid button.
					int bestMove=-1;

					searchOpponents: {
			    		int[] scores=new int[attackIndex.length];

			    		for(playerIndex=0;playerIndex<players.length;playerIndex++) {
			    			if (playerIndex==i0 || isKO(players[playerIndex])) continue;

			    			for(int k=0;k<attackIndex.length;k++) scores[k]=0;

					    	for(int i=0;i<attackIndex.length;i++) {
				    			pp2.copyFrom(players[playerIndex]);
					    		
					    		pp1.copyFrom(status);
					    		
					    		pp1.animationIndex=attackIndex[i];
					        	pp1.stopped=false;
					        	pp1.reverseFrame=false;

					    		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

					    			pp1.frameNumber=j;

					    			int sc=0;

					    			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
						        		sc++;
						        	}
					        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
				        				sc-=2;
				       				}

						        	if (sc!=0 && isTheRightMove(action,attackIndex[i],status.flipped==1)) {
						        		scores[i]=sc;
					        			break;
						        	}
					        		
					        		advanceFrame(pp1);
				        			advanceFrame(pp2);
					    		}
					    	}
					    	
					    	bestMove=chooseRandom(scores,1);
				    		
					    	if (bestMove!=-1) break searchOpponents;
			    		}

					if (bestMove==-1) {
						for(int i=0;i<attackIndex.length;i++) {
							if (isTheRightMove(action,attackIndex[i],status.flipped==1)) {
								scores[i]=1;
							} else {
								scores[i]=0;
							}
					    }
					    
					    bestMove=chooseRandom(scores,1);
					}
				}
				
				    status.animationIndex=attackIndex[bestMove];
				    status.frameNumber=-1;
				    status.stopped=false;
				    status.reverseFrame=false;

				    playMoveSound(status);

				    return;
				}
			}
		} else {
			// Computer player: decides only from rest or while walking.
			if (!status.stopped && status.animationIndex!=advanceIndex) return;
			
	    	int attackingPlayer=-1;

			// With defenceProb percent chance, look for an opponent about to hit.
			if (rand.nextInt(100)<status.defenceProb) {
				for(playerIndex=0;playerIndex<players.length && attackingPlayer==-1;playerIndex++) {
					if (playerIndex==i0 || isKO(players[playerIndex])) continue;
					
		    		pp2.copyFrom(players[playerIndex]);
		    		pp1.copyFrom(status);
		    		
		    		do {
		    			if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
		    				attackingPlayer=playerIndex;
		    				break;
		    			}
		    			advanceFrame(pp1);
		    			advanceFrame(pp2);
		    		} while (!pp2.stopped);
		    	}
			}

	    	if (attackingPlayer!=-1) {
	    		status.targetPlayer=attackingPlayer;
	    		
	    		// Facing each other: score every animation as a reply and exclude flips, falls,
	    		// walking and bowing. With attackAsDefenceProb percent chance try a clean hit
	    		// first, then a no-contact move, then a trade. Facing the same way: turn around.
	    		if (status.flipped!=players[attackingPlayer].flipped) {
	    			int[] scores=new int[anims.length];
	    		
	    			for(int k=0;k<scores.length;k++) scores[k]=0;

		        	for(int i=0;i<anims.length;i++) {
		        		pp2.copyFrom(players[attackingPlayer]);
		        		
		        		pp1.copyFrom(status);
		        		
		        		pp1.animationIndex=i;
			        	pp1.stopped=false;
			        	pp1.reverseFrame=false;
		        		
		        		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

		        			pp1.frameNumber=j;

		        			int sc=0;

		        			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
			        			sc++;
			        		}
			        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
		        				sc-=2;
		       				}
			        		if (sc!=0) {
			        			scores[i]=sc;
			        			break;
			        		}

			        		advanceFrame(pp1);
		        			advanceFrame(pp2);
		        		}
		        	}

		        	scores[flipIndex]=-100;
		        	scores[fallForwardIndex]=-100;
		        	scores[fallBackwardIndex2]=-100;
		        	scores[fallBackwardIndex]=-100;
		        	scores[advanceIndex]=-100;
		        	scores[bowIndex]=-100;

		        	int bestMove=-1;
		        	
		        	if (rand.nextInt(100)<status.attackAsDefenceProb) bestMove=chooseRandom(scores,1);
		        	
		        	if (bestMove==-1) {
			        	bestMove=chooseRandom(scores,0);
		        	
		        		if (bestMove==-1) {
				        	bestMove=chooseRandom(scores,-1);
		        		}
		        	}
		        	
	            	if (bestMove!=-1) {
	            		status.animationIndex=bestMove;
	            		status.frameNumber=-1;
	        	    	status.stopped=false;
	        	    	status.reverseFrame=false;
	            		
	        	    	playMoveSound(status);
	            	}
	            	return;
	    		}
        		status.animationIndex=flipIndex;
            	status.frameNumber=-1;
        	    status.stopped=false;
        	    status.reverseFrame=false;
	    	} else {
	    		// No threat: drop a knocked-down target and pick the nearest standing player.
	    		int i1=status.targetPlayer;
				if (i1!=-1 && isKO(players[i1])) {
					status.targetPlayer=-1;
				}
				if (status.targetPlayer==-1) {
					int x0Pos=getPlayerXCenterPos(status);
					int minDistance=100000;
					int targetPlayer=-1;
					for (playerIndex=0;playerIndex<players.length;playerIndex++) {
						if (playerIndex==i0 || isKO(players[playerIndex])) continue;
						
						int x1Pos=getPlayerXCenterPos(players[playerIndex]);
						int distance=Math.abs(x1Pos-x0Pos);
						if (distance<minDistance) {
							minDistance=distance;
							targetPlayer=playerIndex;
						}
					}
					if (targetPlayer!=-1) status.targetPlayer=targetPlayer;
				}
				i1=status.targetPlayer;
				// Acts with 100-dontAttackProb percent chance; otherwise the current state is
				// kept.
				if (i1!=-1 && rand.nextInt(100)>=status.dontAttackProb) {
					int x0Pos=getPlayerXCenterPos(status);
					int x1Pos=getPlayerXCenterPos(players[i1]);
					
					// Closer than 80 source units: make room. With the same facing, the lower
					// index turns. When facing each other, the lower index walks back (95%) or
					// wheels, and the higher index uses the retreat animation.
					if (Math.abs(x0Pos-x1Pos)<scaled(80)) {
						// too close, step back
						
						status.reverseFrame=false;
						if (status.flipped==players[i1].flipped) {
							if (i0<i1) {
			            		status.animationIndex=flipIndex;
							}
						} else {
							if (i0<i1) {
								if (rand.nextInt(100)<DONTDOWHEELPROB) {
				            		status.animationIndex=advanceIndex;
				            		status.reverseFrame=true;
								} else {
			        				status.animationIndex=wheelIndex;
								}
							} else {
			            		status.animationIndex=retreatIndex;
							}
						}
	            		status.frameNumber=-1;
	        	    	status.stopped=false;
					} else if (players[i1].animationIndex!=wheelIndex) {
						int[] scores=new int[attackIndex.length];
						
						for(int k=0;k<scores.length;k++) scores[k]=0;
				    	for(int i=0;i<attackIndex.length;i++) {
				    		pp2.copyFrom(players[i1]);
				    		
				    		pp1.copyFrom(status);
				    		
				    		pp1.animationIndex=attackIndex[i];
				        	pp1.stopped=false;
				        	pp1.reverseFrame=false;

				    		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

				    			pp1.frameNumber=j;

				    			int sc=0;

				    			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
					        		sc++;
					        	}
				        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
			        				sc-=2;
			       				}
				        		if (sc!=0) {
				        			scores[i]=sc;
				        			break;
				        		}

				        		advanceFrame(pp1);
			        			advanceFrame(pp2);
				    		}
				    	}

						if (rand.nextInt(100)<SKIPHIGHKICKPROB) removeHighKick(scores);
						
				    	int bestMove=chooseRandom(scores,1);

				    	if (bestMove==-1) {
			        		bestMove=chooseRandom(scores,-1);
				    	}

			        	if (bestMove!=-1) {
			        		status.animationIndex=attackIndex[bestMove];
			        		status.frameNumber=-1;
			        		status.stopped=false;
			        		status.reverseFrame=false;
			        		
			        		playMoveSound(status);
			        		
			        		return;
			        	}

			        	// turn to face the player

			            int x0Pos0=getPlayerXCenterPos(status);
			            int x1Pos0=getPlayerXCenterPos(players[i1]);

			            // Facing away from the target: turn.
			            if (x0Pos0>x1Pos0 && status.flipped==1 || x1Pos0>x0Pos0 && status.flipped==0) {
			            	status.animationIndex=flipIndex;
			            	status.frameNumber=-1;
			        	    status.stopped=false;
			        	    status.reverseFrame=false;
			        	    return;
			            }
			            
			        	// At rest and facing the target: start walking forward.
			        	if (status.stopped) {
	    					status.animationIndex=0;
	    					status.frameNumber=-1;
	    					status.stopped=false;
	    					status.reverseFrame=false;
						}

				    	// Clean hits on any other standing player are also tried as targets of
				    	// opportunity.
				    	for(playerIndex=0;playerIndex<players.length;playerIndex++) {
				    		if (playerIndex==i0 || isKO(players[playerIndex]) || playerIndex==status.targetPlayer) continue;

				    		scores=new int[attackIndex.length];
				    		
				    		for(int k=0;k<scores.length;k++) scores[k]=0;
				    		
				        	for(int i=0;i<attackIndex.length;i++) {
				        		pp2.copyFrom(players[playerIndex]);
				        		
				        		pp1.copyFrom(status);
				        		
				        		pp1.animationIndex=attackIndex[i];
					        	pp1.stopped=false;
					        	pp1.reverseFrame=false;

				        		for(int j=-1;j<anims[pp1.animationIndex].frames.length;j++) {

				        			pp1.frameNumber=j;

				        			int sc=0;

				        			if (collTables[pp1.flipped][pp2.flipped].isHitted(pp1.animationIndex,pp1.frameNumber,pp2.animationIndex,pp2.frameNumber,getPlayerDistance(pp1,pp2))) {
					        			sc++;
					        		}
					        		if (collTables[pp2.flipped][pp1.flipped].isHitted(pp2.animationIndex,pp2.frameNumber,pp1.animationIndex,pp1.frameNumber,getPlayerDistance(pp2,pp1))) {
				        				sc-=2;
				       				}
					        		if (sc!=0) {
					        			scores[i]=sc;
					        			break;
					        		}

					        		advanceFrame(pp1);
				        			advanceFrame(pp2);
				        		}
				        	}

							if (rand.nextInt(100)<SKIPHIGHKICKPROB) removeHighKick(scores);
							
				        	int bestMove1=chooseRandom(scores,1);
			        	
				        	if (bestMove1!=-1) {
				        		status.animationIndex=attackIndex[bestMove1];
				        		status.frameNumber=-1;
				        		status.stopped=false;
				        		status.reverseFrame=false;
				        		
				        		playMoveSound(status);
				        		
				        		return;
				        	}
				    	}
				    	return;
					}
				}
	        }
	    }
	}
	
	/**
	 * Applies player i's current frame to j if the collision table says it hits; a knocked-down j
	 * cannot be hit again. Returns true on a hit.
	 */
	boolean checkHit(int i,int j) {
		if (isKO(players[j])) return false;
						
		if (collTables[players[i].flipped][players[j].flipped].isHitted(players[i].animationIndex,players[i].frameNumber,players[j].animationIndex,players[j].frameNumber,getPlayerDistance(players[i],players[j]))) {
				// no scoring or damage during the demo
				if (status!=8 && status!=9) {
					// Points come from hitPoints by position in attackIndex. The score is capped
					// at 999999, and energy drops by 5% of the points, floored at 0: a 300-point
					// hit takes 15 energy.
					int hitPoint=100;
					for(int k=0;k<attackIndex.length;k++) {
						if (players[i].animationIndex==attackIndex[k]) {
							hitPoint=hitPoints[k];
							break;
						}
					}
					
					gameScores[i]+=hitPoint;
					if (gameScores[i]>999999) {
						gameScores[i]=999999;
					}
					
					players[j].energy=(int)(players[j].energy-hitPoint*hitPointRatio);
					if (players[j].energy<0) players[j].energy=0;
				}
				
				int xiPos=getPlayerXCenterPos(players[i]);
				int xjPos=getPlayerXCenterPos(players[j]);
				
				// A hit from behind falls forward: j is right of i and facing right, or left of i
				// and facing left.
				boolean fallForward;
				if (xjPos>xiPos) {
					fallForward=players[j].flipped==0?false:true;
				} else {
					fallForward=players[j].flipped==0?true:false;
				}
				
				if (fallForward) {
					players[j].animationIndex=fallForwardIndex;
					sp.play(sfxID[2],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
				} else if (players[i].animationIndex>=7 && players[i].animationIndex<=9) {
					if (players[j].energy>0) {
						players[j].animationIndex=33;
						sp.play(sfxID[3],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
					} else {
						players[j].animationIndex=fallBackwardIndex;
						sp.play(sfxID[2],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
					}
				} else if (players[i].animationIndex==3 || players[i].animationIndex==12 || players[i].animationIndex==21) {
					if (players[j].energy>0) {
						players[j].animationIndex=32;
						sp.play(sfxID[3],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
					} else {
						players[j].animationIndex=fallBackwardIndex;
						sp.play(sfxID[2],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
					}
				} else if (players[i].animationIndex==35 || players[i].animationIndex==20 || players[i].animationIndex==24 || players[i].animationIndex==29) {
					{
						players[j].animationIndex=fallBackwardIndex2;
						sp.play(sfxID[2],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
					}
				} else {
						players[j].animationIndex=fallBackwardIndex;
						sp.play(sfxID[2],sfxVolume,sfxVolume,soundPriority+1,0,getRandSfx());
				}
				players[j].frameNumber=-1;
				players[j].stopped=false;
				players[j].reverseFrame=false;
				players[j].startUpTime=System.currentTimeMillis();
				
				// Sparks only for falls, placed at i's frame hit point (mirrored when flipped) and
				// centred on the spark image.
				if (players[j].animationIndex==fallBackwardIndex ||
					players[j].animationIndex==fallBackwardIndex2 ||
					players[j].animationIndex==fallForwardIndex
						) {
					HitEntry he=new HitEntry();
					int xp=getPlayerXPos(players[i]);
					getPlayerAnimFrame(players[i],animFrame);
					if (players[i].flipped==1) {
						he.px=(animFrame.frame.w-scaled(animFrame.frame.hx))+xp;
					} else {
						he.px=scaled(animFrame.frame.hx)+xp;
					}
					he.py=fixToInt(players[i].py)+dy+scaled(animFrame.frame.hy);
					he.px-=scaled(hitBmps[0].width)>>1;
					he.py-=scaled(hitBmps[0].height)>>1;
					hitPos.add(he);
				}
				
				// If j was i's target, i's target is cleared so i picks again; j now targets i.
				if (j==players[i].targetPlayer) players[i].targetPlayer=-1;
				players[j].targetPlayer=i;
				
				// Lying time 1000..2499 ms.
				players[j].wakeupTime=rand.nextInt(maxTime-minTime)+minTime;
                
				// i cannot hit again until its animation ends, when advanceFrame sets canHit.
				players[i].canHit=false;
				return true;
		}
		return false;
	}
	
	/**
	 * Fills defaults (scores 1000, 990 ... 910, level 0, a placeholder name), then overwrites them
	 * from the file. A missing file is created from the defaults; other errors leave the defaults
	 * or a partly read table.
	 */
	public void loadHighscores(ClassifyEntry[] classifyTable) {
		for(int i=0;i<classifyTable.length;i++) {
			classifyTable[i]=new ClassifyEntry();
			classifyTable[i].level=0;
			classifyTable[i].name=act.getResources().getString(R.string.noentry);
			classifyTable[i].scores=1000-i*10;
		}
    	try {
	        loadClassify(classifyTable);
    	} catch (FileNotFoundException e) {
    		try {
    			saveClassify(classifyTable);
        		loadClassify(classifyTable);
    		} catch (Exception e2) {
        		
        	}
    	} catch (Exception e) {
    		
    	}
    }
	
	/**
	 * Text file: a version line, then score, name and level lines for each entry. Throws on a
	 * wrong version, and malformed numbers throw NumberFormatException.
	 */
	public void loadClassify(ClassifyEntry[] classifyTable) throws IOException {
    	File file=new File(act.getExternalFilesDir(null),"classify.bin");
    	BufferedReader in=new BufferedReader(new FileReader(file));
    	
    	int version=Integer.parseInt(in.readLine());
    	if (version!=CLASSIFY_VERSION) {
    		in.close();
    		throw new IOException();
    	}
    	for(int i=0;i<classifyTable.length;i++) {
    		classifyTable[i].scores=Long.parseLong(in.readLine());
    		classifyTable[i].name=in.readLine();
    		classifyTable[i].level=Integer.parseInt(in.readLine());
    	}
    	in.close();
    }

	/**
	 * Writes the layout that loadClassify reads.
	 */
	public void saveClassify(ClassifyEntry[] classifyTable) throws IOException {
    	File file=new File(act.getExternalFilesDir(null),"classify.bin");
    	PrintWriter pr=new PrintWriter(file);
    	
    	pr.println(Integer.toString(CLASSIFY_VERSION));
    	for(int i=0;i<classifyTable.length;i++) {
    		pr.println(Long.toString(classifyTable[i].scores));
    		pr.println(classifyTable[i].name);
    		pr.println(Integer.toString(classifyTable[i].level));
    	}
    	pr.close();
    }
	
	/**
	 * frameNumber -1 means idle, shown as frame 0 of animation 0; other values select that frame
	 * of the current animation.
	 */
	void getPlayerAnimFrame(Player p,AnimFrame animFrame) {
		int animTmp;
		if (p.frameNumber==-1) {
			animTmp=0;
    	} else {
    		animTmp=p.animationIndex;
    	}

		animFrame.anim=anims[animTmp];
		animFrame.frame=animFrame.anim.frames[Math.max(0,p.frameNumber)];
	}

	/**
	 * Left edge of the drawn frame: px is the right edge for flipped players and the left edge
	 * otherwise. Overwrites the shared animFrame.
	 */
	final int getPlayerXPos(Player p) {
		getPlayerAnimFrame(p,animFrame);
    	
		return p.flipped==1?fixToInt(p.px)-animFrame.frame.w:fixToInt(p.px);
	}
	
	/**
	 * Centre: half the frame width in from px.
	 */
	final int getPlayerXCenterPos(Player p) {
		getPlayerAnimFrame(p,animFrame);
    	
		return p.flipped==1?fixToInt(p.px)-(animFrame.frame.w>>1):fixToInt(p.px)+(animFrame.frame.w>>1);
	}
	
	/**
	 * Plays a punch or kick sound only when the move has just been set (frame -1).
	 */
	void playMoveSound(Player p) {
		if (p.frameNumber==-1 && isAPunch(p.animationIndex)) {
    		sp.play(sfxID[0],sfxVolume,sfxVolume,soundPriority,0,getRandSfx());
    		soundPriority--;
    		if (soundPriority<0) soundPriority=1073741824;
		} else if (p.frameNumber==-1 && isAKick(p.animationIndex)) {
    		sp.play(sfxID[1],sfxVolume,sfxVolume,soundPriority,0,getRandSfx());
    		soundPriority--;
    		if (soundPriority<0) soundPriority=1073741824;
		}
	}
	
	/**
	 * Moves p one frame. Going forward, frame 0 aligns the animation's start point with the idle
	 * pose, and past the last frame p returns to idle, shifted by the end align point; a flip
	 * toggles facing and allows for half the idle width. In between, the frame's offsets move p.
	 * Backward play mirrors this. Movement is applied in the facing direction, and px is clamped
	 * so the frame stays on screen.
	 */
	void advanceFrame(Player p) {
		if (p.stopped) return;
		
		long currentTime=System.currentTimeMillis();
		
		// knocked-down players stay down until their wake-up time has passed
		if (p.animationIndex==fallForwardIndex && p.frameNumber==stanceFallForwardFrame && (currentTime-p.startUpTime<p.wakeupTime || p.energy<=0)) return;
		else if (p.animationIndex==fallBackwardIndex && p.frameNumber==stanceFallBackwardFrame && (currentTime-p.startUpTime<p.wakeupTime || p.energy<=0)) return;
		else if (p.animationIndex==fallBackwardIndex2 && p.frameNumber==stanceFallBackwardFrame2 && (currentTime-p.startUpTime<p.wakeupTime || p.energy<=0)) return;
		
		int dx;
		if (p.reverseFrame==false) {
	    	p.frameNumber++;
	    	// An idle start x of 40 and an animation start x of 30 move p by 10 units (655360 in
	    	// fixed point) when the animation begins.
	    	if (p.frameNumber==0) {
	    		dx=intToFix(anims[0].startAlignPointX-anims[p.animationIndex].startAlignPointX);
	    		p.py=intToFix(baseLine-anims[p.animationIndex].startAlignPointY);
	    	} else if (p.frameNumber>=anims[p.animationIndex].frames.length) {
	    		p.frameNumber=-1;
	    		dx=intToFix(anims[p.animationIndex].endAlignPointX-anims[0].startAlignPointX);
	    		if (p.animationIndex==flipIndex) {
	    			p.flipped=(byte)(1-p.flipped);
	    			dx-=intToFix(anims[0].frames[0].w/2);
	    		}
	    		p.py=intToFix(baseLine-anims[0].startAlignPointY);
	    		p.animationIndex=0;
	    		p.stopped=true;
	    		p.canHit=true;
	    	} else {
	    		Frame frame=anims[p.animationIndex].frames[p.frameNumber];
				
				dx=frame.offx;
				p.py+=frame.offy;
	    	}
		} else {
			p.frameNumber--;
	    	// Reverse play wraps from before the idle pose to the last frame.
	    	if (p.frameNumber==-2) {
	    		dx=intToFix(-(anims[0].startAlignPointX-anims[p.animationIndex].startAlignPointX));
	    		p.py=intToFix(baseLine-anims[p.animationIndex].startAlignPointY);
	    		p.frameNumber=anims[p.animationIndex].frames.length-1;
	    	}	else if (p.frameNumber==-1) {
	    		dx=intToFix(-(anims[p.animationIndex].endAlignPointX-anims[0].startAlignPointX));
	    		if (p.animationIndex==flipIndex) {
	    			p.flipped=(byte)(1-p.flipped);
	    			dx-=intToFix(-(anims[0].frames[0].w/2));
	    		}
	    		p.py=intToFix(baseLine-anims[0].startAlignPointY);
	    		p.animationIndex=0;
	    		p.stopped=true;
	    		p.canHit=true;
	    	} else {
	    		Frame frame=anims[p.animationIndex].frames[p.frameNumber];
				
				dx=-frame.offx;
				p.py+=frame.offy;
    		}
		}
		
    	// dx points in the facing direction, so flipped players move by -dx.
    	if (p.flipped==1) {
    		p.px-=dx;
    	} else {
    		p.px+=dx;
    	}
		
    	// keep the player inside the screen
    	if (p.flipped==1) {
    		getPlayerAnimFrame(p,animFrame);
    		
    		int w=animFrame.frame.w;
    		int startX=fixToInt(p.px)-w;
    		int endX=fixToInt(p.px);
    		
    		// Flipped: px is the right edge, clamped to [w, screenWidth].
    		if (startX<0) p.px=intToFix(w);
    		if (endX>screenWidth) p.px=intToFix(screenWidth);
    	} else {
    		getPlayerAnimFrame(p,animFrame);
    		
    		int w=animFrame.frame.w;
    		int startX=fixToInt(p.px);
    		int endX=fixToInt(p.px)+w;
    		
    		// Not flipped: px is the left edge, clamped to [0, screenWidth-w].
    		if (startX<0) p.px=intToFix(0);
    		if (endX>screenWidth) p.px=intToFix(screenWidth-w);
    	}
	}
}
