/*
 * Animates one blurred, coloured circle that drifts left across the screen. Each instance picks a
 * random colour, blur, radius, position, speed and alpha range. draw advances the state at most
 * once every 33 ms, stepping x left by speed, moving y one pixel every yDelayTime ms and fading
 * the alpha between minAlpha and maxAlpha. Once the circle is more than 100 px past the left edge,
 * reset re-rolls it 100 px beyond the right edge. setScreenSize must be called before any instance
 * is built, because the constructor draws random positions within those sizes, and Random.nextInt
 * throws for a bound of zero.
 */
package ralvolia.wallpaper.bird;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.Random;

class _Bokehs {
    private Random random;
    private Paint mPaint;
    private int x;
    private int y;
    private int radius;
    private int speed;
    private int alpha;
    private boolean isDown;
    private int minAlpha;
    private int maxAlpha;
    private int yDelayTime;
    private long yLastTime;
    private long lastTime;

    private boolean isStartAlpha;

    /**
     * Shared by all instances and set through setScreenSize; both values must be positive before
     * construction.
     */
    private static int screenWidth;
    private static int screenHeight;
    private final static String[] color = {"#FF7100", "#FFA900", "#FFCB00", "#FFCB00", "#FFDD00","#FFF47C","#FFF9BA","#FFF9BA", "#7EC3EC"};


    _Bokehs() {
        random = new Random();
        mPaint = new Paint();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        mPaint.setColor(Color.parseColor(color[random.nextInt(color.length)]));
        // Blur radius falls between 1 and 8.
        mPaint.setMaskFilter(new BlurMaskFilter(random.nextInt(8) + 1, BlurMaskFilter.Blur.NORMAL));
        // Starting alpha falls between 150 and 250, so it can be above maxAlpha until the first
        // updateAlpha call.
        alpha = random.nextInt(101) + 150;
        mPaint.setAlpha(alpha);

        // Radius falls between 1 and 35 px.
        radius = random.nextInt(35) + 1;

        x = random.nextInt(screenWidth);
        y = random.nextInt(screenHeight);

        speed = random.nextInt(5) +1;
        // Vertical step delay falls between 50 and 150 ms in steps of 10; for example, a draw of 3
        // gives (3 + 5) * 10 = 80 ms.
        yDelayTime = (random.nextInt(11) + 5) * 10;
        // minAlpha falls between 0 and 50 and maxAlpha between 100 and 250; isStartAlpha starts
        // false, so the first cycle fades down.
        minAlpha = random.nextInt(51);
        maxAlpha = random.nextInt(151) + 100;

    }

    void draw(Canvas canvas) {
        // Only the state change is throttled; the circle is still drawn on every call.
        if (System.currentTimeMillis() >= lastTime + 33) {
            moveX();
            moveY();
            updateAlpha();
            mPaint.setAlpha(alpha);
            lastTime = System.currentTimeMillis();
        }
        canvas.drawCircle(x, y, radius, mPaint);
    }

    void draw(Canvas canvas, float sX, float sY) {
        if (System.currentTimeMillis() >= lastTime + 33) {
            moveX();
            moveY();
            updateAlpha();
            mPaint.setAlpha(alpha);
            lastTime = System.currentTimeMillis();
        }
        // The parallax offset is added only when drawing, so x and y stay in screen coordinates
        // and the reset threshold ignores parallax.
        canvas.drawCircle(x + sX, y + sY, radius, mPaint);
    }

    private int moveX() {
        x -= speed;
        // The 100 px margin lets the circle leave the screen completely before it is re-rolled.
        if (x < -100)
        {
            reset();
        }
        return x;
    }

    private int moveY() {
        if ( System.currentTimeMillis() >= yLastTime + yDelayTime) {
            if ( isDown ) {
                y++;
            }else {
                y--;
            }
            yLastTime = System.currentTimeMillis();
        }
        return y;
    }

    /**
     * The checks run in order, so when the alpha turns at the top it also takes its first fade
     * step in the same call: with maxAlpha 200, an alpha of 198 becomes 203, is clamped to 200 and
     * then drops to 195. At each turn isDown is drawn again, so the vertical drift direction can
     * change.
     */
    private int updateAlpha() {
        if ( isStartAlpha && alpha <= maxAlpha)
        {
            alpha = alpha +5;
        }
        if (isStartAlpha && alpha > maxAlpha) {
            alpha = maxAlpha;
            isStartAlpha = false;
            isDown = random.nextBoolean();
        }
        if ( !isStartAlpha && alpha >= minAlpha) {
            alpha = alpha - 5;
        }
        if (!isStartAlpha && alpha < minAlpha)
        {
            alpha = minAlpha;
            isStartAlpha = true;
            isDown = random.nextBoolean();
        }
        return alpha;
    }

    /**
     * The timers and isStartAlpha are kept, so the fade goes on in its current direction with the
     * new bounds.
     */
    private void reset(){
            mPaint.setColor(Color.parseColor(color[random.nextInt(color.length)]));
            mPaint.setMaskFilter(new BlurMaskFilter(random.nextInt(8) + 1, BlurMaskFilter.Blur.NORMAL));
            alpha = random.nextInt(101) + 150;
            mPaint.setAlpha(alpha);

            radius = random.nextInt(35) + 1;

            // The circle re-enters from off-screen on the right, mirroring the exit threshold at
            // -100.
            x = screenWidth + 100;
            y = random.nextInt(screenHeight);

            speed = random.nextInt(5) +1;
            yDelayTime = (random.nextInt(11) + 5) * 10;
            minAlpha = random.nextInt(51);
            maxAlpha = random.nextInt(151) + 100;
    }

    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
}
