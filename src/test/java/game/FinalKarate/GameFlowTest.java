/*
 * Plays the renderer through its main jobs: loading, attract mode, starting a game, controls,
 * computer opponents, scoring and levels, high-score entry, and leaving and coming back.
 * GameHarness draws frames in real time and touches the view at screen coordinates. Instead of
 * waiting out long timers, the tests subtract from the renderer's clock fields (time,
 * startGameTime, hilightTime). They reach private state through field and players. The assertion
 * messages name the statuses they check.
 */
package game.FinalKarate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the renderer, driven through the view and the GL stand-in as the start does. */
public class GameFlowTest extends GameHarness
{
	@Test
	public void loadingShowsTheImageForThreeFramesThenLoadsEverything() throws Exception
	{
		// Each of the first four frames raises status by one, from 1 to 4, while the 32-pixel-wide
		// loading image is already in place.
		for (int status = 1; status <= 4; status++)
		{
			frame();
			assertEquals(status, renderer.status);
			assertEquals(32, renderer.loadingBmp.width);
		}
		// The fifth frame loads every asset at once and lands on status 6, the title.
		frame();
		assertFalse("every asset loaded", renderer.started);
		// The animation and frame counts checked here are fixed by the game's asset files.
		final Animation anims[] = field("anims");
		assertEquals(37, anims.length);
		assertEquals(12, anims[17].frames.length);
		assertEquals(10, anims[36].frames[4].hx);
		// Every collision table must have room for at least one entry.
		for (CollisionTable row[] : renderer.collTables)
			for (CollisionTable table : row)
				assertTrue(table.maxCollisions > 0);
		assertNotEquals(0, renderer.glassButtonBmps[2].texID);
		// TextWriter gives each cell the full image height, so every upper-case char is 38 pixels
		// high.
		assertEquals(38, renderer.textWriter.upperChars[0].h);
		assertEquals(6, renderer.status);

		// The argument is in megabytes, and the message ends with "(12 Mb)"; the positive button
		// finishes the activity.
		view.showOutOfMemoryMessage(12L);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fatal error", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("(12 Mb)"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void attractModeAlternatesTitleDemoAndHighScores() throws Exception
	{
		// until gives up after 20 s, so a slow load fails at the assertion instead of hanging.
		until(6, 20000);
		frames(100);
		assertEquals("title", 6, renderer.status);
		// Taking PRESENTTIME off the clock ends the title on the next frame and starts the demo
		// (9).
		renderer.time -= renderer.PRESENTTIME;
		frame();
		assertEquals("demo", 9, renderer.status);
		// The demo starts with the view offset and scrolls it back to zero within 600 ms.
		assertTrue("scrolls in", renderer.absXOffset != 0 || renderer.absYOffset != 0);
		frames(600);
		assertTrue(renderer.absXOffset == 0 && renderer.absYOffset == 0);
		// Ending the demo returns to status 6, this time with the high-score table instead of the
		// title.
		renderer.time -= renderer.DEMOTIME;
		frame();
		assertEquals(6, renderer.status);
		assertTrue(renderer.showClassify);
		// The tenth row holds the default 910, that is 1000 minus 9 × 10.
		until(26, 3000);
		assertEquals("table slid in, highlight runs", 26, renderer.status);
		assertEquals(910, renderer.classifyTable[9].scores);
		frames(600);
		assertTrue(renderer.lastHilight > 0);
		// Moving the highlight to the last row lets status 27 follow; taking CLASSIFYTIME off
		// hilightTime then ends the table, and the demo (9) comes next.
		renderer.lastHilight = 9;
		until(27, 1000);
		renderer.hilightTime -= renderer.CLASSIFYTIME;
		until(9, 1000);
		renderer.time -= renderer.DEMOTIME;
		frame();
		assertEquals(6, renderer.status);
		assertFalse("the title comes back", renderer.showClassify);
	}

	@Test
	public void newGameAgainstThreeOpponents() throws Exception
	{
		// Button 3 of the opponent selection gives three computer players besides the human at
		// index 0.
		startGame(3);
		assertEquals(16, renderer.status);
		final Player p[] = players();
		assertEquals(4, p.length);
		assertTrue(p[0].human);
		// The human has flipped set to 1, and every opponent starts to its right.
		assertEquals(1, p[0].flipped);
		for (int i = 1; i < 4; i++)
		{
			assertFalse(p[i].human);
			assertTrue(renderer.getPlayerXPos(p[i]) > renderer.getPlayerXPos(p[0]));
		}
	}

	@Test
	public void padWalksAndButtonsAttack() throws Exception
	{
		startGame(1);
		// Place sets player 1 400 units away, leaving room to walk with no attack in reach.
		frames(400);
		place(1, 400);
		final int x = players()[0].px;
		// On the 800 × 480 view, (110, 440) and (35, 440) are the pad's right and left arrows;
		// holding one for 300 ms walks.
		touch(android.view.MotionEvent.ACTION_DOWN, 110, 440);
		frames(300);
		touch(android.view.MotionEvent.ACTION_UP, 110, 440);
		final int right = players()[0].px;
		assertTrue("right arrow walks right", right > x);
		touch(android.view.MotionEvent.ACTION_DOWN, 35, 440);
		frames(300);
		touch(android.view.MotionEvent.ACTION_UP, 35, 440);
		frames(100);
		assertTrue("left arrow walks left", players()[0].px < right);
		place(1, 400);
		// At the same height, 685 and 760 are the punch and kick buttons, and the move starts one
		// frame after touch down.
		touch(android.view.MotionEvent.ACTION_DOWN, 685, 440);
		frame();
		assertTrue("punch", renderer.isAPunch(players()[0].animationIndex));
		frames(200);
		touch(android.view.MotionEvent.ACTION_DOWN, 760, 440);
		frame();
		assertTrue("kick", renderer.isAKick(players()[0].animationIndex));
		frames(200);
		renderer.toggleSimplifiedMode();
		// The simplified grid is 3 × 3 cells of 75 pixels in the bottom-right corner with a
		// 3-pixel margin: x = 800 − 225 − 3 + 10 = 582 and y = 480 − 225 − 3 + 10 = 262 land in
		// its top-left cell.
		touch(android.view.MotionEvent.ACTION_DOWN, 800 - 3 * 75 - 3 + 10, 480 - 3 * 75 - 3 + 10);
		frame();
		assertEquals("top-left of the grid, mirrored for a player facing right", 26, players()[0].animationIndex);
	}

	@Test
	public void computerPlayersAttackInReachAndStepBackWhenClose() throws Exception
	{
		startGame(1);
		frames(400);
		// Place resets dontAttackProb to 100, so setSkillLevel(99) must come after it for the
		// opponent to attack within 120 units on the next frame.
		place(1, 120);
		players()[1].setSkillLevel(99);
		frame();
		assertTrue(renderer.isAttack(players()[1].animationIndex));
		frames(300);
		// At 40 units the opponent steps back, using retreatIndex.
		place(1, 40);
		players()[1].setSkillLevel(99);
		frame();
		assertEquals(renderer.retreatIndex, players()[1].animationIndex);
	}

	@Test
	public void hitsScoreAndLevels() throws Exception
	{
		startGame(1);
		frames(400);
		place(1, 120);
		// The punch stays held until a score appears, for at most 20 frames.
		touch(android.view.MotionEvent.ACTION_DOWN, 685, 440);
		for (int i = 0; i < 20 && renderer.gameScores[0] == 0; i++)
			frame();
		touch(android.view.MotionEvent.ACTION_UP, 685, 440);
		final int points = renderer.gameScores[0];
		assertTrue(points >= 100);
		// The energy lost is 5% of the points: 100 points leave 95.
		assertEquals((int) (100 - points * 0.05f), players()[1].energy);
		final int fall = players()[1].animationIndex;
		// A knocked-down opponent records exactly one hit position; otherwise it plays reel
		// animation 32 or 33.
		assertTrue("knocked down or reeling", renderer.isKO(players()[1]) ? renderer.hitPos.size() == 1 : fall == 32 || fall == 33);

		frames(200);
		place(1, 120);
		// With one point of energy left, the next punch ends the bout and status 17 follows.
		players()[1].energy = 1;
		tap(685, 440);
		frames(100);
		assertEquals(0, players()[1].energy);
		assertEquals("well done", 17, renderer.status);
		final int score = renderer.gameScores[0];
		// The next level (16) raises gameLevel and the opponent's skill to 5 and adds a time bonus
		// of at least 5000.
		skipTo(16);
		assertEquals(5, renderer.gameLevel);
		assertEquals(5, players()[1].skillLevel);
		assertTrue("time bonus", renderer.gameScores[0] >= score + 5000);

		frames(400);
		// Running out startGameTime also ends the bout (17); the human is still standing, so
		// gameLevel goes on to 10.
		renderer.startGameTime -= renderer.GAMETIME;
		frame();
		assertEquals("time up", 17, renderer.status);
		skipTo(16);
		assertEquals("the human still stands: next level", 10, renderer.gameLevel);

		// Zero energy for the human sets gameOver, and the flow reaches status 19.
		players()[0].energy = 0;
		frame();
		assertTrue(renderer.gameOver);
		skipTo(19);
	}

	@Test
	public void highScoreAboveTheTenthAsksForTheName() throws Exception
	{
		startGame(1);
		frames(400);
		// 995 falls between the default rows 1000 and 990, so it goes into row 1 and the rows
		// below shift down: 910 drops out and 920 becomes the last row.
		renderer.gameScores[0] = 995;
		players()[0].energy = 0;
		frame();
		// Status 20 shows the name field; pressing its button saves the entry and returns to the
		// title with the table shown.
		skipTo(20);
		frames(100);
		final EditText name = Device.find(activity.getWindow().getDecorView(), EditText.class);
		name.setText("Ann");
		Device.find(activity.getWindow().getDecorView(), Button.class).performClick();
		frames(100);
		assertNull("the name row is gone", Device.find(activity.getWindow().getDecorView(), EditText.class));
		assertEquals(6, renderer.status);
		assertTrue(renderer.showClassify);
		final ClassifyEntry table[] = new ClassifyEntry[10];
		// Reading the file back shows that the entry was saved, not only drawn on screen.
		renderer.loadHighscores(table);
		assertEquals("Ann", table[1].name);
		assertEquals(995, table[1].scores);
		assertEquals(990, table[2].scores);
		assertEquals(920, table[9].scores);
	}

	@Test
	public void leavingSavesAndComingBackContinues() throws Exception
	{
		startGame(2);
		frames(400);
		renderer.gameScores[0] = 1234;
		renderer.gameLevel = 15;
		// The remaining game time is measured before pausing so it can be compared after resuming.
		final long remaining = renderer.startGameTime + renderer.GAMETIME - System.currentTimeMillis();
		// Pausing writes resume.bin to the external files directory; resuming sets status back to
		// 0 and reloads everything.
		controller.pause();
		assertTrue(new File(activity.getExternalFilesDir(null), "resume.bin").exists());
		controller.resume();
		assertEquals("reloads", 0, renderer.status);
		// The restored game keeps its score and level, three players for two opponents, and a
		// clock within 3 s of where it stopped.
		until(16, 5000);
		assertEquals(1234, renderer.gameScores[0]);
		assertEquals(15, renderer.gameLevel);
		assertEquals(3, players().length);
		final long left = renderer.startGameTime + renderer.GAMETIME - System.currentTimeMillis();
		assertTrue(Math.abs(left - remaining) < 3000);
	}
}
