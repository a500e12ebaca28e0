/*
 * Provides a live wallpaper whose engine draws a back bitmap layer, bokeh circles, a front layer,
 * fireflies and a lock text, one frame at a time from a Handler loop. The settings FPS,
 * PARALLAX_ENABLE and FIREFLY_ENABLE come from WALLPAPER_PREFS through updateVariable. setData
 * then rebuilds the sensor wrapper, the text, the layers and the effect lists for the current
 * surface size, both on a surface change and on any preference change. Visibility starts and stops
 * the frame loop and the sensor registration, and parallax shifts each layer by the sensor offsets
 * times a factor for that layer.
 */
package ralvolia.wallpaper.bird;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class nWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new nEngine();
    }

    private class nEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SurfaceHolder surfaceHolder;
        /**
         * Used as the postDelayed delay in milliseconds, not as a frame rate; the default of 16
         * allows about 62 frames per second at most.
         */
        private int fps;
        private int screenWidth;
        private int screenHeight;
        private boolean parallaxEnable;
        private boolean effectEnable;
        private Bitmap layer0Bitmap;
        private Bitmap layer1Bitmap;
        /**
         * Top-left corners that centre each layer on the screen; they are negative when the bitmap
         * is larger than the surface.
         */
        private int bgX;
        private int bgY;
        private int foX;
        private int foY;

        private SensorManager sensorManager;

        private ArrayList<_Fireflies> fireflies;
        private ArrayList<Bitmap> fireflyBitmap;

        private ArrayList<_Bokehs> bokehs;

        private _LockEffect lockEffect;

        private final Handler handler = new Handler();
        /**
         * update re-posts this runnable, so it forms the frame loop.
         */
        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        private SharedPreferences prefs;
        /**
         * Last sensor offsets; only the parallax drawing paths read them.
         */
        private float sensorX;
        private float sensorY;

        private nEngine() {
            super();
            this.surfaceHolder = getSurfaceHolder();
            this.prefs = nWallpaperService.this.getSharedPreferences(
                    "WALLPAPER_PREFS", MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Draw order is back layer, bokehs, front layer, fireflies, lock text. Parallax factors are
         * 1.4, 1.0, 0.8 and 0.7, so a sensorX of 20 moves the back layer 28 px and the front layer
         * 16 px.
         */
        private void update() {
            // Read once per frame so that every layer uses the same offset.
            if (parallaxEnable) {
                sensorX = sensorManager.getSensorX();
                sensorY = sensorManager.getSensorY();
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            // lockCanvas can return null while the surface is not ready; the frame is then
            // skipped, but the loop is still re-posted.
            if (canvas != null) {
                if (parallaxEnable) {
                    canvas.drawBitmap(layer0Bitmap, bgX + sensorX * 1.4f, bgY
                            + sensorY * 1.4f, null);
                    if (effectEnable) {
                        drawBokehsParallax(canvas);
                    }
                    canvas.drawBitmap(layer1Bitmap, foX + sensorX * 0.8f, foY
                            + sensorY * 0.8f, null);
                    if ( effectEnable ) {
                        drawFireflyParallax(canvas);
                    }
                } else {
                    canvas.drawBitmap(layer0Bitmap, bgX, bgY, null);
                    if (effectEnable) {
                        drawBokehs(canvas);
                    }
                    canvas.drawBitmap(layer1Bitmap, foX, foY, null);
                    if ( effectEnable ) {
                        drawFirefly(canvas);
                    }
                }
                lockEffect.draw(canvas);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }

            // With both features off the loop stops after this frame, and the static scene is
            // drawn again only when onVisibilityChanged posts the runnable.
            if (parallaxEnable || effectEnable) {
                handler.postDelayed(runnable, fps);
            }
        }

        void drawFirefly(Canvas canvas) {
            for (_Fireflies f : fireflies) {
                f.draw(canvas, fireflyBitmap);
            }
        }

        void drawFireflyParallax(Canvas canvas) {
            for (_Fireflies f : fireflies) {
                // Fireflies use a factor of 0.7, so a sensorX of 20 shifts them 14 px.
                f.draw(canvas, fireflyBitmap, sensorX * 0.7f, sensorY * 0.7f);
            }
        }

        void drawBokehs(Canvas canvas) {
            for ( _Bokehs b : bokehs) {
                b.draw(canvas);
            }
        }

        void drawBokehsParallax(Canvas canvas) {
            for ( _Bokehs b : bokehs ) {
                // Bokehs use the raw offset, which is a factor of 1.0.
                b.draw(canvas, sensorX , sensorY);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // setData reads these values, so they must be stored before it is called.
            this.screenWidth = width;
            this.screenHeight = height;
            updateVariable();
            setData();
            // setData has just created a SensorManager, which is not registered yet.
            if (parallaxEnable) {
                sensorManager.registerSensor();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // Posting starts the frame loop; when the wallpaper is hidden, pending posts are
                // removed so no frames are drawn.
                handler.post(runnable);
                if ( parallaxEnable ) {
                    sensorManager.registerSensor();
                }
            } else {
                handler.removeCallbacks(runnable);
                if ( parallaxEnable ) {
                    sensorManager.unRegisterSensor();
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removing pending posts stops any frame from being drawn after destruction.
            handler.removeCallbacks(runnable);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            if ( parallaxEnable ) {
                sensorManager.unRegisterSensor();
            }
        }

        void updateVariable() {
            // The first argument of each call is the preference key, and the second is the value
            // used when that key is absent.
            fps = this.prefs.getInt("FPS", 16);
            this.parallaxEnable = this.prefs.getBoolean("PARALLAX_ENABLE",
                    true);
            this.effectEnable = this.prefs.getBoolean("FIREFLY_ENABLE", true);
        }

        void setData() {
            // The old wrapper is unregistered before it is replaced, so its listener stops
            // receiving events.
            if (sensorManager != null) {
                sensorManager.unRegisterSensor();
            }
            sensorManager = new SensorManager(nWallpaperService.this);
            lockEffect = new _LockEffect(nWallpaperService.this, screenWidth, screenHeight);
            // The back layer is requested 300 px larger and the front layer 150 px larger than the
            // screen, which leaves a margin for the parallax shift. On a 1080 by 1920 screen, if
            // the bitmap comes back at the requested 1380 by 2220, bgX is 540 - 690 = -150.
            layer0Bitmap = BitmapManager.getBitmapFromResource(
                    nWallpaperService.this, "layer0", "drawable",
                    screenWidth + 300, screenHeight + 300,
                    Bitmap.Config.ARGB_8888);
            bgX = screenWidth / 2 - layer0Bitmap.getWidth() / 2;
            bgY = screenHeight / 2 - layer0Bitmap.getHeight() / 2;

            layer1Bitmap = BitmapManager.getBitmapFromResource(
                    nWallpaperService.this, "layer1", "drawable",
                    screenWidth + 150, screenHeight + 150,
                    Bitmap.Config.ARGB_8888);
            foX = screenWidth / 2 - layer1Bitmap.getWidth() / 2;
            foY = screenHeight / 2 - layer1Bitmap.getHeight() / 2;
            // The effect lists are rebuilt only when effects are enabled; otherwise the old lists
            // remain but are not drawn.
            if ( effectEnable ) {
                // The static screen sizes have to be set before the instances are built, because
                // their constructors use them.
                _Fireflies.setScreenSize(screenWidth, screenHeight);
                fireflyBitmap = _Fireflies.loadBitmap(nWallpaperService.this);
                fireflies = new ArrayList<_Fireflies>();
                for (int i = 0; i < 30 ; i ++) {
                    fireflies.add(new _Fireflies());
                }
                _Bokehs.setScreenSize(screenWidth, screenHeight);
                bokehs = new ArrayList<_Bokehs>();
                for ( int i = 0; i<30 ; i++) {
                    bokehs.add(new _Bokehs());
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateVariable();
            setData();
            // Registration happens here only when the wallpaper is visible; otherwise
            // onVisibilityChanged registers the new wrapper when the wallpaper is shown.
            if (parallaxEnable && isVisible()) {
                sensorManager.registerSensor();
            }
        }
    }
}
