package app.textimage;

import android.content.Context;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no RenderScript: its native methods are no-ops, so RenderScript blurs silently
 * return the input unchanged. Failing like a device without RenderScript makes glide-transformations'
 * BlurTransformation fall back to its pure-Java FastBlur.
 */
@Implements(RenderScript.class)
public class ShadowRenderScript {
  /**
   * Throwing from create, before any RenderScript object exists, is what makes the blur treat
   * RenderScript as unavailable.
   */
  @Implementation
  protected static RenderScript create(Context context) {
    throw new RSRuntimeException("RenderScript is not available under Robolectric");
  }
}
