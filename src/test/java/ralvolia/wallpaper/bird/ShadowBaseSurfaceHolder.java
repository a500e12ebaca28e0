package ralvolia.wallpaper.bird;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the wallpaper host's surface, which Robolectric lacks (there its lockCanvas()
 * returns null): a Robolectric shadow of the engine's surface holder whose lockCanvas() gives a
 * Canvas over a Bitmap of the surface frame's size and whose unlockCanvasAndPost() keeps that
 * Bitmap as the posted frame.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {
    @RealObject
    private BaseSurfaceHolder holder;
    private Bitmap drawing;
    /** The last frame posted, and how many were. */
    Bitmap frame;
    int posted;

    /** Gives the engine's holder a surface frame of width by height, as the host does. */
    static ShadowBaseSurfaceHolder of(WallpaperService.Engine engine, int width, int height) {
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        holder.setSurfaceFrameSize(width, height);
        return Shadow.extract(holder);
    }

    @Implementation
    protected Canvas lockCanvas() {
        Rect size = holder.getSurfaceFrame();
        drawing = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        frame = drawing;
        posted++;
    }
}
