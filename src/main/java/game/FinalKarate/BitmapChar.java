/*
 * Plain record of four float texture coordinates and an integer width and height.
 */
package game.FinalKarate;

public class BitmapChar
{
	public float tx0;
	public float tx1;
	public float ty0;
	public float ty1;
	public int w;
	public int h;
}
