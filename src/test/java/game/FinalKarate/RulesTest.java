/*
 * Checks the rules the game flow rests on: collision table lookup, the decoding of animation
 * frames, the high-score and resume files, hit scoring, and skill settings. Some tests read an
 * asset directly and compare it with what the loader built. Others write damaged or foreign files
 * into the external files directory before calling the loader.
 */
package game.FinalKarate;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on. */
public class RulesTest extends GameHarness
{
	@Test
	public void collisionTableFindsEveryEntryWithinItsInclusiveRangeOnly() throws Exception
	{
		// A table that was never loaded answers false instead of failing.
		assertFalse("empty before load", new CollisionTable().isHitted(3, 2, 0, -1, 100));
		final CollisionTable table = new CollisionTable();
		table.load(activity.getAssets(), "collision_1_0.bin", 1.0f);
		assertTrue("buckets hold several slots", table.maxCollisions > 1);
		final DataInputStream in = new DataInputStream(activity.getAssets().open("collision_1_0.bin"));
		final byte all[] = new byte[in.available()];
		in.readFully(all);
		// The asset is read again as little-endian: an int count, then for each entry four bytes
		// (a, f, d, g) and two shorts giving start and end.
		final ByteBuffer data = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = data.getInt(); i > 0; i--)
		{
			final byte a = data.get(), f = data.get(), d = data.get(), g = data.get();
			final short start = data.getShort(), end = data.getShort();
			// Both ends hit and one step beyond either end does not, so the range is inclusive on
			// both sides.
			assertTrue(table.isHitted(a, f, d, g, start) && table.isHitted(a, f, d, g, end));
			assertFalse(table.isHitted(a, f, d, g, start - 1) || table.isHitted(a, f, d, g, end + 1));
		}
		assertFalse("a frame before the hit", table.isHitted(3, 1, 0, -1, 100));
		assertFalse("a defence is never hit", table.isHitted(3, 2, 4, 0, 100));

		final CollisionTable half = new CollisionTable();
		// Loaded with 0.5, the entry checked above still hits at 40 and 100 but not at 101.
		half.load(activity.getAssets(), "collision_1_0.bin", 0.5f);
		assertTrue(half.isHitted(3, 2, 0, -1, 40) && half.isHitted(3, 2, 0, -1, 100));
		assertFalse(half.isHitted(3, 2, 0, -1, 101));
	}

	@Test
	public void animationDataIsRunLengthDecodedIntoPaddedFrames() throws Exception
	{
		until(6, 20000);
		final Animation anims[] = field("anims");
		final Frame stand = anims[0].frames[0];
		// Frames are padded to 128 × 512; pixels follow a 1024-byte lead at one byte each, so row
		// r, column c sits at 1024 + r × 128 + c.
		assertEquals(128, stand.w2);
		assertEquals(512, stand.h2);
		final ByteBuffer pixels = stand.imageBuffer;
		assertEquals(0, pixels.get(3));
		// On row 200 the standing figure fills columns 25 to 84; row 19 is above it and row 384 is
		// its last.
		assertEquals(1, pixels.get(1024 + 200 * 128 + 25));
		assertEquals(1, pixels.get(1024 + 200 * 128 + 84));
		assertEquals(0, pixels.get(1024 + 200 * 128 + 85));
		assertEquals(0, pixels.get(1024 + 200 * 128 + 24));
		assertEquals(0, pixels.get(1024 + 19 * 128 + 50));
		assertEquals(1, pixels.get(1024 + 384 * 128 + 50));
		assertEquals(0, pixels.get(1024 + 385 * 128 + 50));
		assertEquals("the punch reaches the front", 1, anims[3].frames[2].imageBuffer.get(1024 + 200 * 128));
		assertTrue("walking moves forward", anims[0].frames[1].offx < 0);
	}

	@Test
	public void highScoreFileDefaultsAndDamage() throws Exception
	{
		final File file = new File(activity.getExternalFilesDir(null), "classify.bin");
		final ClassifyEntry table[] = new ClassifyEntry[10];
		// A missing file yields the default table, 1000 down to 910 in steps of 10 with every row
		// named "no entry", and is then written out.
		renderer.loadHighscores(table);
		assertTrue("a missing table is written", file.exists());
		for (int i = 0; i < 10; i++)
		{
			assertEquals(1000 - i * 10, table[i].scores);
			assertEquals("no entry", table[i].name);
		}

		PrintWriter out = new PrintWriter(file);
		// The text holds a version line, then score, name and level for each row; "xyz" as the
		// next score stops reading, and later rows keep their defaults.
		out.print("1\n1500\nBob\n3\nxyz\n");
		out.close();
		renderer.loadHighscores(table);
		assertEquals("Bob", table[0].name);
		assertEquals(3, table[0].level);
		assertEquals("rows after the damage keep the default", 990, table[1].scores);
		// 17 bytes is exactly what was written here, so the damaged file was not rewritten.
		assertEquals("a damaged file is kept", 17, file.length());

		out = new PrintWriter(file);
		// A version other than 1 is not read, and the defaults replace the earlier Bob row.
		out.print("2\n1500\nBob\n3\n");
		out.close();
		renderer.loadHighscores(table);
		assertEquals("another version is not read", 1000, table[0].scores);
	}

	@Test
	public void oldOrForeignResumeFilesAreDeleted() throws Exception
	{
		final File file = new File(activity.getExternalFilesDir(null), "resume.bin");
		// Neither a lone 0 nor a 1 followed by a Date is accepted: onResume deletes the file and
		// sets resumeStatus to 5.
		for (Object first[] : new Object[][] { { 0 }, { 1, new Date() } })
		{
			final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			for (Object o : first)
				out.writeObject(o);
			out.close();
			renderer.resumeStatus = 16;
			renderer.onResume();
			assertFalse(file.exists());
			assertEquals(5, renderer.resumeStatus);
		}
	}

	@Test
	public void hitsCapTheScoreFloorTheEnergyAndSpareTheDemo() throws Exception
	{
		startGame(1);
		frames(400);
		place(1, 120);
		final Player p[] = players();
		// Animation 3 at frame 2, 120 units away, is a punch that lands.
		p[0].animationIndex = 3;
		p[0].frameNumber = 2;
		p[1].energy = 3;
		renderer.gameScores[0] = 999950;
		// In the demo (9) the hit counts but changes neither energy nor score, and clearing canHit
		// keeps the same move from landing again.
		renderer.status = 9;
		assertTrue(renderer.checkHit(0, 1));
		assertEquals("no damage in the demo", 3, p[1].energy);
		assertEquals(999950, renderer.gameScores[0]);
		assertFalse("one move lands once", p[0].canHit);

		place(1, 120);
		p[0].animationIndex = 3;
		p[0].frameNumber = 2;
		// In play (16) the score stops at 999999, and the energy of 3 drops to 0, which knocks the
		// opponent backward.
		renderer.status = 16;
		assertTrue(renderer.checkHit(0, 1));
		assertEquals(999999, renderer.gameScores[0]);
		assertEquals(0, p[1].energy);
		assertEquals(renderer.fallBackwardIndex, p[1].animationIndex);
		assertFalse("the fallen are not hit again", renderer.checkHit(0, 1));
	}

	@Test
	public void skillLevelsAndTheMirroredGrid()
	{
		final Player player = new Player("p");
		assertEquals(98, player.dontAttackProb);
		// A new player has dontAttackProb 98; skill 12 gives 5, 3 and 92; skill 99 gives defence
		// 100 and dontAttack 0.
		player.setSkillLevel(12);
		assertEquals(5, player.defenceProb);
		assertEquals(3, player.attackAsDefenceProb);
		assertEquals(92, player.dontAttackProb);
		player.setSkillLevel(99);
		assertEquals(100, player.defenceProb);
		assertEquals(0, player.dontAttackProb);

		// Move 12 matches grid cell 26 when not facing right; facing right the grid is mirrored,
		// so move 10 matches instead.
		assertTrue(renderer.isTheRightMove(12, 26, false));
		assertFalse(renderer.isTheRightMove(10, 26, false));
		assertTrue("mirrored when facing right", renderer.isTheRightMove(10, 26, true));
	}
}
