/*
 * Animates one firefly sprite. It appears at a random point, grows from size 0 to maxSize and
 * shrinks back while moving diagonally, and it respawns somewhere else once it has shrunk to zero.
 * draw advances the state at most once every 62 ms and draws one of the bitmaps from the list it
 * is given, chosen by skin, into a square whose half-width is size. setScreenSize must be called
 * before construction, and the list passed to draw needs at least three entries, because skin
 * ranges from 0 to 2.
 */
package ralvolia.wallpaper.bird;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

class _Fireflies {
    private int x;
    private int y;
    /**
     * size is the half-width of the drawn square; maxSize falls between 4 and 25.
     */
    private int size, maxSize;
    private boolean isStartGrow;
    private boolean isDown;
    private boolean isToRight;
    private int speed;
    private int skin;
    private Random random;
    private Paint mPaint;
    private RectF rect;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Starts at 0, so the first draw call runs a step at once.
     */
    private long nextTime;

    _Fireflies() {
        random = new Random();
        mPaint = new Paint();

        mPaint.setColor(Color.YELLOW);
        // Alpha falls between 100 and 255.
        mPaint.setAlpha(random.nextInt(156) +100);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        x = random.nextInt(screenWidth) ;
        y = random.nextInt(screenHeight) ;

        isStartGrow = true;

        size = 0;
        maxSize = random.nextInt(22) +4;

        isToRight = random.nextBoolean();
        isDown = random.nextBoolean();

        // Speed is 1 or 2 px per step on both axes, so every path is diagonal.
        speed = random.nextInt(2) + 1;

        // size is 0 here, so the rectangle starts empty.
        rect = new RectF(x - size, y - size, x + size, y + size);
        skin = random.nextInt(3);
    }

    void draw(Canvas canvas, ArrayList<Bitmap> bmRes) {
        // A step runs at most every 62 ms.
        if (System.currentTimeMillis() >= nextTime) {
            moveX();
            moveY();
            updateSize();
            // The rectangle is recomputed only on a step; draw calls in between reuse the same
            // rectangle.
            rect.set(x - size, y - size, x + size, y + size);
            nextTime = System.currentTimeMillis() + 62;
        }
        canvas.drawBitmap(bmRes.get(skin), null, rect, mPaint);
    }

    void draw(Canvas canvas, ArrayList<Bitmap> bmRes, float sX, float sY) {
        if (System.currentTimeMillis() >= nextTime) {
            moveX();
            moveY();
            updateSize();
            // The parallax offset is built into the rectangle only when a step runs, so a new
            // sensor offset shows up to 62 ms later.
            rect.set(x + sX - size, y + sY - size, x + sX+ size, y + sY + size);
            nextTime = System.currentTimeMillis() + 62;
        }
        canvas.drawBitmap(bmRes.get(skin), null, rect, mPaint);
    }

    private int moveX() {
        if ( isToRight ) {
            x+=speed;
        }
        else {
            x -= speed;
        }
        return x;
    }

    private int moveY() {
        if ( isDown ) {
            y+= speed;
        }else {
            y -=speed;
        }
        return y;
    }

    /**
     * Each step changes size by one, and reaching zero resets the firefly in the same call. With
     * maxSize 4 the steps go 1, 2, 3, 4 and then, with the turn and first shrink in one call, 3,
     * 2, 1, 0 and a reset: eight steps, about 496 ms.
     */
    private int updateSize() {
        if ( isStartGrow ) {
           if ( size < maxSize ) {
               size++;
           }else {
               isStartGrow = false;
               // The vertical direction is drawn again at the peak, so the firefly can change
               // direction while it shrinks.
               isDown = random.nextBoolean();
           }
        }
        if ( !isStartGrow && size >0 )
        {
            size--;
        }
        if (!isStartGrow && size <= 0)
        {
            reset();
        }
        return size;
    }

    /**
     * Colour and blend mode are kept, and the rectangle is refreshed by the draw that called this.
     */
    private void reset()
    {
        mPaint.setAlpha(random.nextInt(156) +100);

        x = random.nextInt(screenWidth) ;
        y = random.nextInt(screenHeight) ;

        isStartGrow = true;

        size = 0;
        maxSize = random.nextInt(22) +4;

        isToRight = random.nextBoolean();
        isDown = random.nextBoolean();

        speed = random.nextInt(2) + 1;

        skin = random.nextInt(3);
    }

    static void setScreenSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Builds the three-entry list that draw indexes by skin, asking BitmapManager for the
     * drawables firefly0, firefly1 and firefly2 at 50 by 50.
     */
    static ArrayList<Bitmap> loadBitmap(Context c) {
        ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
        for (int i = 0; i < 3; i++) {
            bm.add(BitmapManager
                    .getBitmapFromResource(c, "firefly" + i, "drawable",
                            50, 50, Bitmap.Config.ARGB_8888));
        }
        return bm;
    }
}
