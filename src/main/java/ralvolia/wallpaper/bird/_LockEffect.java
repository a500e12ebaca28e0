package ralvolia.wallpaper.bird;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one string centred in a w by h area. The position is measured once here, so a size
 * change needs a new instance.
 */
class _LockEffect{
    private String text;
    private Paint paint;
    private int x;
    private int y;

    _LockEffect(Context c, int w, int h){
        text = c.getString(R.string.lock_text);
        Rect bounds = new Rect();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(32f);

        paint.setShadowLayer(2f, 2f, 2f, Color.parseColor("#90000000"));
        paint.setAntiAlias(true);

        paint.getTextBounds(text, 0, text.length(), bounds);

        int textWidth = bounds.width();
        int textHeight = bounds.height();

        x = (w / 2 - (textWidth / 2));
        y = (h / 2 + (textHeight / 2 ));
    }

    void draw(Canvas canvas) {
        // y is used by drawText as the text baseline.
        canvas.drawText(text, x, y, paint);
    }
}
