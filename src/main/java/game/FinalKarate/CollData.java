/*
 * Scratch record for one collision-file entry: two animation-index/frame byte pairs and a short
 * offset range.
 */
package game.FinalKarate;

public class CollData
{
	public byte p1AnimIndex;
	public byte p1Frame;
	public byte p2AnimIndex;
	public byte p2Frame;
	public short offsetStart, offsetEnd;
}
