package game.FinalKarate;

/**
 * texID stays 0 until a texture is assigned.
 */
public class ImageBitmap
{
	public int width;
	public int width2;
	public int height;
	public int height2;
	
	public int texID;    
}
