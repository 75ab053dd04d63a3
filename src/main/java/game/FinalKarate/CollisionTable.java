/*
 * Loads a binary collision asset into a fixed-bucket hash table and answers whether an offset lies
 * inside the stored range for a given pair of animation frames. load reads the file twice: the
 * first pass counts entries per bucket to find the largest bucket, and the second fills three
 * parallel flat arrays that give each bucket that many slots. Buckets come from getHash masked to
 * 8192 entries, while each slot stores getUniqueValue as the exact key used for matching. isHitted
 * reads the tables load builds, so it must run after load.
 */
package game.FinalKarate;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CollisionTable
{
	public short offsetStartTable[], offsetEndTable[];
	public int hashValueTable[];
	int maxCollisions;
	/**
	 * Power of two so that hash & (tableSize - 1) always yields a bucket in 0..8191, even for
	 * negative hashes.
	 */
	final int tableSize = 8192;      // must be a power of 2
	final int advanceIndex = 0;
	
	public CollisionTable()
	{
	}
	
	/**
	 * Shift-add-xor mixing of the four values; int overflow wraps, so the result can be negative
	 * and callers mask it.
	 */
	final int getHash(final int p1AnimIndex, final int p1Frame, final int p2AnimIndex, final int p2Frame)
	{
		int h = 0x4E67C6A7;
		h ^= (h << 5) + p1AnimIndex + (h >> 2);
		h ^= (h << 5) + p1Frame + (h >> 2);
		h ^= (h << 5) + p2AnimIndex + (h >> 2);
		h ^= (h << 5) + p2Frame + (h >> 2);
		return h;
	}
	
	/**
	 * Packs the key into 6-bit fields: p1AnimIndex at bit 0, p1Frame+1 at bit 6, p2AnimIndex at
	 * bit 12, p2Frame+1 at bit 18; e.g. (1,0,2,3) gives 1+64+8192+1048576 = 1056833. For
	 * non-negative inputs the result is at least 262208, so it never equals the -1 empty marker.
	 */
	final int getUniqueValue(int p1AnimIndex, int p1Frame, int p2AnimIndex, int p2Frame)
	{
		return p1AnimIndex + ((p1Frame + 1) << 6) + (p2AnimIndex << 12) + ((p2Frame + 1) << 18);
	}
	
	/**
	 * Expected format: a little-endian int count, then per entry four signed bytes and two
	 * little-endian shorts; offsets are scaled by imageRatio and rounded, e.g. 101 * 0.75 + 0.5 =
	 * 76.25, stored as 76.
	 */
	public void load(final AssetManager asset, final String fileName, final float imageRatio) throws IOException
	{
		/* Create a counting table an store into each cell the number of collisions */
		final InputStream is = asset.open(fileName);                   
		final DataInputStream dis = new DataInputStream(is);
		
		// DataInputStream reads big-endian, so reverseBytes converts the little-endian values in
		// the file.
		final int numEntries = Integer.reverseBytes(dis.readInt());// read num entries
		byte[] hashCollisions = new byte[tableSize];
		int startOff, endOff, hashValue;
		for (int i = 0; i < tableSize; i++)
			hashCollisions[i] = 0;
		final CollData col = new CollData();
		for (int i = 0; i < numEntries; i++)
		{
			col.p1AnimIndex = dis.readByte();
			col.p1Frame = dis.readByte();
			col.p2AnimIndex = dis.readByte();
			col.p2Frame = dis.readByte();
			
			startOff = Short.reverseBytes(dis.readShort());
			endOff = Short.reverseBytes(dis.readShort());
			col.offsetStart = (short) (startOff * imageRatio + 0.5F);
			col.offsetEnd = (short) (endOff * imageRatio + 0.5F);
			hashValue = getHash(col.p1AnimIndex, col.p1Frame, col.p2AnimIndex, col.p2Frame);
			hashCollisions[hashValue & (tableSize - 1)]++;
		}
		is.close();
		
		// The largest bucket count becomes the slot width of every bucket in the tables built
		// below.
		maxCollisions = 0;
		for (int i = 0; i < tableSize; i++)
			if (hashCollisions[i] > maxCollisions)
				maxCollisions = hashCollisions[i];

		// Drops the count array and requests a collection before the three large allocations.
		hashCollisions = null;
		System.gc();
		
		/* Create a table with the start and end offsets for the collision */
		offsetStartTable = new short[maxCollisions * tableSize];
		// Bucket b owns slots b*maxCollisions through b*maxCollisions + maxCollisions - 1; with
		// maxCollisions 3, bucket 5 uses slots 15..17.
		offsetEndTable = new short[maxCollisions * tableSize];
		hashValueTable = new int[maxCollisions * tableSize];
		// -1 in hashValueTable marks a free slot; the fill loop and isHitted both rely on it.
		for (int i = 0; i < maxCollisions * tableSize; i++)  // mark all as empty
			hashValueTable[i] = -1;
		
		// Second pass over the same asset, parsed identically so each entry lands in the bucket it
		// was counted for.
		InputStream iss = asset.open(fileName);
		DataInputStream diss = new DataInputStream(iss);
		
		final int bkpnumEntries = Integer.reverseBytes(diss.readInt());
		for (int i = 0; i < bkpnumEntries; i++)
		{
			col.p1AnimIndex = diss.readByte();
			col.p1Frame = diss.readByte();
			col.p2AnimIndex = diss.readByte();
			col.p2Frame = diss.readByte();
			
			startOff = Short.reverseBytes(diss.readShort());
			endOff = Short.reverseBytes(diss.readShort());
			col.offsetStart = (short) (startOff * imageRatio + 0.5F);
			col.offsetEnd = (short) (endOff * imageRatio + 0.5F);
			hashValue = getHash(col.p1AnimIndex, col.p1Frame, col.p2AnimIndex, col.p2Frame);
			int pos = hashValue & (tableSize - 1);
			// Takes the first free slot in the bucket; as long as the file matches the first pass,
			// maxCollisions slots are enough for every entry.
			for (int j = 0; j < maxCollisions; j++)
				if (hashValueTable[pos * maxCollisions + j] == -1)
				{
					offsetStartTable[pos * maxCollisions + j] = col.offsetStart;
					offsetEndTable[pos * maxCollisions + j] = col.offsetEnd;
					hashValueTable[pos * maxCollisions + j] = getUniqueValue(col.p1AnimIndex, col.p1Frame, col.p2AnimIndex, col.p2Frame);
					break;
				}
		}
		iss.close();
	}
	
	/**
	 * Scans only the key's bucket; the first slot whose stored key matches decides, returning true
	 * when offset lies within the inclusive start..end range, and an absent key returns false.
	 */
	final boolean isHitted(final int p1AnimIndex, final int p1Frame, final int p2AnimIndex, final int p2Frame, final int offset)
	{
		final int UID = getUniqueValue(p1AnimIndex, p1Frame, p2AnimIndex, p2Frame);
		final int hashValue = getHash(p1AnimIndex, p1Frame, p2AnimIndex, p2Frame);
		final int pos = hashValue & (tableSize - 1);
		int index = pos * maxCollisions;
		
		for (int i = 0; i < maxCollisions; i++)
		{
			if (hashValueTable[index] == UID)
				return offset >= offsetStartTable[index] && offset <= offsetEndTable[index];
			index++;
		}
		
		return false;
	}
}
