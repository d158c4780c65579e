/* Stand-in for the device's GPU: an OpenGL ES 1.1 context that draws nothing and hands out texture ids. */
package gpu;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Robolectric gives a GLSurfaceView no GL context, so the host drives the renderer with this one.
 * glGenTextures fills in new ids; every other call is accepted and does nothing.
 */
public final class GpuStandIn {

	private GpuStandIn() {
	}

	public static GL11 create() {
		final int[] nextId = {1};
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class, GL10.class},
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int count = (Integer) args[0];
						for (int i = 0; i < count; i++) {
							if (args[1] instanceof int[]) {
								((int[]) args[1])[(Integer) args[2] + i] = nextId[0]++;
							} else {
								((IntBuffer) args[1]).put(nextId[0]++);
							}
						}
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						return false;
					}
					if (type == int.class) {
						return 0;
					}
					return null;
				});
	}
}
