package game.FinalKarate;

import java.nio.ByteBuffer;

/**
 * Image and palette buffers start null until assigned.
 */
public class Frame
{
	public int colorIndex;
	public int h, h2;
	public int hx, hy;
	public int offx, offy;
	public int orgH;
	public int orgW;
	public int w, w2;
	public ByteBuffer imageBuffer= null;
	public ByteBuffer paletteBuffer = null;
}
