/*
 * Checks the engine's drawing, frame timing and accelerometer use from what it posts. setUp adds
 * an accelerometer, and show() writes the two switches, creates an engine and plays the host up to
 * the first frame. Tests compare pixels of the shadow's last frame with the layer colours, count
 * posts on the paused main looper to measure timing, and inspect the shadow manager's listeners to
 * see when the accelerometer is registered.
 */
package ralvolia.wallpaper.bird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/**
 * Native graphics mode makes Canvas draw real pixels, which the tests read back from the shadow's
 * bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class nWallpaperServiceTest {
    private static final int W = 480;
    private static final int H = 800;
    /**
     * The colours the tests expect in the back and front layers; their green channels, 30 and 80,
     * give frontTop's threshold of 55.
     */
    private static final int NAVY = 0xFF141E46;
    private static final int GREEN = 0xFF1E5028;

    private nWallpaperService service;
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private WallpaperService.Engine engine;
    private ShadowBaseSurfaceHolder surface;

    @Before
    public void setUp() {
        service = Robolectric.setupService(nWallpaperService.class);
        prefs = service.getSharedPreferences("WALLPAPER_PREFS", Context.MODE_PRIVATE);
        sensors = shadowOf((android.hardware.SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    /** Plays the host: a W x H surface, shown, and the first frame drawn. */
    private void show(boolean parallax, boolean effects) {
        prefs.edit().putBoolean("PARALLAX_ENABLE", parallax).putBoolean("FIREFLY_ENABLE", effects).commit();
        engine = service.onCreateEngine();
        surface = ShadowBaseSurfaceHolder.of(engine, W, H);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, W, H);
        engine.onVisibilityChanged(true);
        // idle runs only the tasks already due, which the tests expect to be the single first
        // frame (posted is 1).
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tilt(float x, float y) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, 0}).setTimestamp(1).build());
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The front layer's scaled (so blended) top edge: the first row at x past green's midpoint. */
    private static int frontTop(Bitmap frame, int x) {
        int y = 0;
        // Stops at the first row whose green is at least 55; if no row reaches it, y gets to H and
        // getPixel throws.
        while (Color.green(frame.getPixel(x, y)) < (Color.green(NAVY) + Color.green(GREEN)) / 2) {
            y++;
        }
        return y;
    }

    /**
     * Every other pixel of rows from..to that is not the layer's colour there: in the upper third
     * (back layer) only the effects draw, in the bottom rows (front layer) only the fireflies.
     */
    private static int effectPixels(Bitmap frame, int from, int to, int layer) {
        int n = 0;
        // Steps by 2 on both axes, so it samples a quarter of the pixels, with from inclusive and
        // to exclusive. The compare is on exact ARGB, so blended edges count too.
        for (int y = from; y < to; y += 2) {
            for (int x = 0; x < W; x += 2) {
                if (frame.getPixel(x, y) != layer) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void drawsBackLayerThenCentredFrontLayer() {
        show(false, false);
        Bitmap frame = surface.frame;
        assertEquals(1, surface.posted);
        assertEquals(NAVY, frame.getPixel(W / 2, H / 4));
        // In the next check, delta 1 selects assertEquals(double, double, double). The expected
        // value is 950 × 11/16 ≈ 653, minus 75, giving 578.
        assertEquals(GREEN, frame.getPixel(W / 2, H - 1));
        // front layer: H + 150 high, centred (-75), its lower 5/16 solid: top edge at 578
        assertEquals(578, frontTop(frame, 10), 1);
        // With effects off, every sample in the upper third must be NAVY.
        assertEquals(0, effectPixels(frame, 0, H / 3, NAVY));
    }

    @Test
    public void tiltMovesLayersByTheirFactors() {
        show(true, false);
        tilt(12f, -3f);
        idleFor(16);
        Bitmap frame = surface.frame;
        // sensorX 120: back layer edge -150 + 168 = 18, front layer edge -75 + 96 = 21
        assertEquals(0, frame.getPixel(17, 300));
        // The reading 12 is expected as 120, and the layers move by 1.4 and 0.8 times that. Column
        // 17 lies left of the back layer, so it is transparent. The y move is 30 × 0.8 = 24, which
        // takes the front edge from 578 to 602.
        assertEquals(NAVY, frame.getPixel(18, 300));
        assertEquals(NAVY, frame.getPixel(20, 790));
        assertEquals(GREEN, frame.getPixel(21, 790));
        // sensorY -(-30): the front layer's top edge moves down 24, to 602
        assertEquals(602, frontTop(frame, 100), 1);
    }

    @Test
    public void effectsDrawAndMove() throws InterruptedException {
        show(false, true);
        Bitmap first = surface.frame;
        // the bokehs' circles, as the fireflies start at 2 px
        assertTrue(effectPixels(first, 0, H / 3, NAVY) > 100);
        // Six passes of 70 ms real sleep and 16 ms looper time let both real and simulated time
        // pass.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(70);
            idleFor(16);
        }
        // Rows 620 to 800 lie below the front edge near 578, so any non-green sample there is
        // expected to be a firefly.
        assertTrue(effectPixels(surface.frame, 620, H, GREEN) > 0);
        // first still holds the first frame, because the shadow makes a new bitmap on each
        // lockCanvas; sameAs compares pixels.
        assertTrue(!first.sameAs(surface.frame));
    }

    @Test
    public void settingsChangeRebuildsWhileRunning() {
        show(true, true);
        prefs.edit().putInt("FPS", 100).commit();
        // The first 16 ms let the new rate take effect before counting; FPS then acts as
        // milliseconds per frame, so 500 ms at 100 gives five posts.
        idleFor(16);
        int posted = surface.posted;
        idleFor(500);
        assertEquals(posted + 5, surface.posted);
        // With both switches off, the frame after the rebuild has no effects, the next 1000 ms
        // post nothing, and no listener remains.
        prefs.edit().putBoolean("PARALLAX_ENABLE", false).putBoolean("FIREFLY_ENABLE", false).commit();
        idleFor(100);
        posted = surface.posted;
        assertEquals(0, effectPixels(surface.frame, 0, H / 3, NAVY));
        idleFor(1000);
        assertEquals(posted, surface.posted);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void hiddenStopsFramesAndSensorUntilShown() {
        show(true, false);
        assertEquals(1, sensors.getListeners().size());
        engine.onVisibilityChanged(false);
        int posted = surface.posted;
        // While hidden, a 20 ms step would give 25 frames in 500 ms, so an unchanged count shows
        // the frames stopped rather than slowed.
        prefs.edit().putInt("FPS", 20).commit();
        idleFor(500);
        assertEquals(posted, surface.posted);
        assertTrue(sensors.getListeners().isEmpty());
        engine.onVisibilityChanged(true);
        idleFor(16);
        assertTrue(surface.posted > posted);
        assertEquals(1, sensors.getListeners().size());
        // After onDestroy, neither frames nor the listener may come back.
        engine.onDestroy();
        posted = surface.posted;
        idleFor(500);
        assertEquals(posted, surface.posted);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void accelerometerStaysOffWithoutParallax() {
        // Effects alone must never register the accelerometer, whether the engine is shown, hidden
        // or destroyed.
        show(false, true);
        assertTrue(sensors.getListeners().isEmpty());
        engine.onVisibilityChanged(false);
        assertTrue(sensors.getListeners().isEmpty());
        engine.onDestroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void lockTextCentred() {
        show(false, false);
        Bitmap frame = surface.frame;
        int left = W, right = 0, top = H, bottom = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The mask drops alpha, so any pixel with white RGB counts. If none is found,
                // right stays below left and the next check fails.
                if ((frame.getPixel(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue(right > left);
        assertEquals(W / 2, (left + right) / 2, 3);
        assertEquals(H / 2, (top + bottom) / 2, 3);
    }

    @Test
    public void sensorLevelsAverageLastNineAndFlipY() {
        // This SensorManager is the app's own class in this package, which is why the Android one
        // is written with its full name elsewhere.
        SensorManager sensorManager = new SensorManager(service);
        // Readings x = 1 to 10: the last nine, 2 to 10, average 6 and are expected as 60. The
        // constant y of 1 is expected as -10, so both values are scaled by ten and y is flipped.
        for (int i = 1; i <= 10; i++) {
            sensorManager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {i, 1, 0}).setTimestamp(i).build());
        }
        assertEquals(60f, sensorManager.getSensorX(), 1e-4);
        assertEquals(-10f, sensorManager.getSensorY(), 1e-4);
    }
}
