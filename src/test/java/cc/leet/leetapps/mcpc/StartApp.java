/*
 * Runs one Robolectric test that uses the Device rule to launch the app and choose an account. It
 * waits for either the chooser or a dashboard showing News, then prints the screen lines and draws
 * the window's decor view into a bitmap saved as a PNG.
 */
package cc.leet.leetapps.mcpc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=StartApp [-Daccount=EMAIL]` launches LEETApps under Robolectric against
 * the stand-ins of stubs/, picks the account in the chooser, prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Rule
    public final Device device = new Device();

    @Test
    public void start() throws Exception
    {
        device.launch();
        device.pickAccount(System.getProperty("account", Device.USER));
        // The wait also ends while the chooser stays open, so the screen is still dumped when the
        // account is not taken. && binds tighter than ||.
        device.waitUntil(() -> device.chooserOpen() || device.dashboard() != null && device.showing("News") != null);
        for (String line : device.screen())
        {
            System.out.println(line);
        }
        // Idling the main looper for one simulated second lets main-thread work scheduled within
        // that second run before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = device.app.getWindow().getDecorView();
        // The bitmap is sized from the decor view as laid out, and a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
