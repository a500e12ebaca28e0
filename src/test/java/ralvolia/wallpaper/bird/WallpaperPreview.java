/*
 * Runs the real wallpaper service under Robolectric and saves what it drew. The settings are
 * committed before the engine exists. The holder's shadow is sized before onSurfaceChanged reports
 * that size. Each loop pass sends one accelerometer reading, sleeps, and advances the paused main
 * looper so that due tasks can post frames into the shadow.
 */
package ralvolia.wallpaper.bird;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part, for a user to start the wallpaper and see it: runs the real service, writes the
 * settings as the app would (-Dparallax, -Deffects, -Dfps), gives the engine a -Dwidth x -Dheight
 * surface, shows it, feeds the accelerometer reading -Dtilt=x,y each frame, runs -Dframes frames
 * and writes the last one drawn to target/preview.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowBaseSurfaceHolder.class)
public class WallpaperPreview {

    @Test
    public void preview() throws Exception {
        nWallpaperService service = Robolectric.setupService(nWallpaperService.class);
        SharedPreferences.Editor settings = service.getSharedPreferences("WALLPAPER_PREFS", Context.MODE_PRIVATE).edit();
        if (System.getProperty("parallax") != null) {
            // Each setting is written only when its property is given. Boolean.getBoolean is true
            // only for the text true, in any case, so -Dparallax=yes writes false.
            settings.putBoolean("PARALLAX_ENABLE", Boolean.getBoolean("parallax"));
        }
        if (System.getProperty("effects") != null) {
            settings.putBoolean("FIREFLY_ENABLE", Boolean.getBoolean("effects"));
        }
        if (System.getProperty("fps") != null) {
            // A non-numeric -Dfps makes Integer.getInteger return null, and unboxing that null
            // throws.
            settings.putInt("FPS", Integer.getInteger("fps"));
        }
        // commit writes synchronously, so the engine created below already sees these values.
        settings.commit();
        int width = Integer.getInteger("width", 480);
        int height = Integer.getInteger("height", 800);
        int frames = Integer.getInteger("frames", 60);
        // -Dfps is also used as the loop's step in milliseconds, default 16, for both the sleep
        // and the looper advance.
        int fps = Integer.getInteger("fps", 16);
        // Only the first two fields are read, and a tilt with no comma leaves one field, so
        // tilt[1] throws.
        String[] tilt = System.getProperty("tilt", "0,0").split(",");

        ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);

        WallpaperService.Engine engine = service.onCreateEngine();
        ShadowBaseSurfaceHolder surface = ShadowBaseSurfaceHolder.of(engine, width, height);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        for (int i = 0; i < frames; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {Float.parseFloat(tilt[0]), Float.parseFloat(tilt[1]), 0})
                    .setTimestamp(i).build());
            // Thread.sleep lets real time pass, while idleFor moves only the looper's clock and
            // runs the tasks due in that step; 60 frames at 16 ms advance it 960 ms.
            Thread.sleep(fps);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fps));
        }

        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target/preview.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // frame is null if nothing was posted; the quality 100 has no effect on lossless PNG.
            surface.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Frames posted: " + surface.posted + "; last frame: " + png.getAbsolutePath());
    }
}
