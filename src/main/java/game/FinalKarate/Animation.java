/*
 * Holds a fixed-length array of Frame slots plus start and end align point coordinates; the
 * constructor sizes the array, and every slot stays null until set.
 */
package game.FinalKarate;

public class Animation
{
	public int endAlignPointX;
	public int endAlignPointY;
	public Frame frames[];
	public int startAlignPointX;
	public int startAlignPointY;

	Animation(final int _numFrames)
	{
		this.frames = new Frame[_numFrames];
	}
}
