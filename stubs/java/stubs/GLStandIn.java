// Stand-in for GLSurfaceView's GL thread and for GL itself; not part of the game.
package stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL thread of GLSurfaceView, which under Robolectric waits for a surface
 * forever: it calls onSurfaceCreated, onSurfaceChanged (with the view's size) and onDrawFrame on the
 * renderer that was handed to setRenderer, with a GL10 that does nothing but hand out texture names.
 */
public class GLStandIn
{
	private final GLSurfaceView view;
	private final GLSurfaceView.Renderer renderer;
	private boolean created = false;
	private int textureNames = 0;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glGenTextures") && args[1] instanceof int[])
				{
					for (int i = 0; i < (Integer) args[0]; i++)
						((int[]) args[1])[(Integer) args[2] + i] = ++textureNames;
				}
				switch (method.getName())
				{
					case "equals": return proxy == args[0];
					case "hashCode": return System.identityHashCode(proxy);
					case "toString": return "GL stand-in";
				}
				return method.getReturnType() == int.class ? (Object) 0 : null;
			});

	public GLStandIn(final GLSurfaceView view) throws ReflectiveOperationException
	{
		this.view = view;
		final Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		renderer = (GLSurfaceView.Renderer) field.get(view);
	}

	/** One pass of the GL thread's loop: the surface is made on the first. */
	public void drawFrame()
	{
		if (!created)
		{
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
			created = true;
		}
		renderer.onDrawFrame(gl);
	}
}
