package ralvolia.wallpaper.bird;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads bitmaps from the app's resources by name.
 */
class BitmapManager {

    /**
     * Decodes the resource name of type defType in the given config and returns it at width by
     * height.
     */
    static Bitmap getBitmapFromResource(Context context, String name, String defType,
                                        int width, int height, Bitmap.Config config) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, defType, context.getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
