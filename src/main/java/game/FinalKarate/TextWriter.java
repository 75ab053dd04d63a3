package game.FinalKarate;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer's bitmap font. Each of lowerCase.png, upperCase.png and numbers.png holds one row of
 * equal cells, in the order the renderer looks the characters up.
 */
public class TextWriter
{
	public BitmapChar lowerChars[] = new BitmapChar[26];
	public BitmapChar upperChars[] = new BitmapChar[26];
	public BitmapChar numberChars[] = new BitmapChar[29];

	public ImageBitmap lowerCase = new ImageBitmap();
	public ImageBitmap upperCase = new ImageBitmap();
	public ImageBitmap numbers = new ImageBitmap();

	public void init(final GL10 gl, final AssetManager asset) throws IOException
	{
		load(gl, asset, "lowerCase.png", lowerCase, lowerChars);
		load(gl, asset, "upperCase.png", upperCase, upperChars);
		load(gl, asset, "numbers.png", numbers, numberChars);
	}

	/**
	 * Makes the image a texture padded to powers of two, and cuts it into chars.length cells whose
	 * bounds are fractions of the padded size.
	 */
	private void load(final GL10 gl, final AssetManager asset, final String fileName, final ImageBitmap bmp, final BitmapChar chars[]) throws IOException
	{
		final InputStream is = asset.open(fileName);
		final Bitmap image = BitmapFactory.decodeStream(is);
		is.close();
		if (image == null)
			throw new IOException(fileName);
		bmp.width = image.getWidth();
		bmp.height = image.getHeight();
		bmp.width2 = 1 << (int) (Math.ceil(Math.log(bmp.width) / Math.log(2)));
		bmp.height2 = 1 << (int) (Math.ceil(Math.log(bmp.height) / Math.log(2)));

		final Bitmap padded = Bitmap.createBitmap(bmp.width2, bmp.height2, Bitmap.Config.ARGB_8888);
		final int pixels[] = new int[bmp.width * bmp.height];
		image.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height);
		padded.setPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height);
		image.recycle();

		final int texID[] = new int[1];
		gl.glGenTextures(1, texID, 0);
		bmp.texID = texID[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, bmp.texID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, padded, 0);
		padded.recycle();

		final int cellWidth = bmp.width / chars.length;
		for (int i = 0; i < chars.length; i++)
		{
			final BitmapChar bc = new BitmapChar();
			bc.w = cellWidth;
			bc.h = bmp.height;
			// Half a texel inside the cell; the renderer widens the bounds by that half again.
			bc.tx0 = (i * cellWidth + 0.5f) / bmp.width2;
			bc.tx1 = ((i + 1) * cellWidth - 0.5f) / bmp.width2;
			bc.ty0 = 0.5f / bmp.height2;
			bc.ty1 = (bmp.height - 0.5f) / bmp.height2;
			chars[i] = bc;
		}
	}
}
