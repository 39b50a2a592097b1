// Stand-in for an Android device: starts the app in its host, Robolectric, as Android would.
// Not a test: `mvn -B test -Dtest=AppStart [-Ddrone.sdk=Uav]` (see README).
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.ActivityStart;
import com.elveNia.lxStatusBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(ActivityStart.class).setup().get();
        Intent next = null;
        while (next == null) {
            run(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        Class<?> main = Class.forName(next.getComponent().getClassName());
        Activity activity = (Activity) Robolectric.buildActivity(main.asSubclass(Activity.class), next).setup().get();
        run(Long.getLong("start.seconds", 6) * 1000);

        View root = activity.getWindow().getDecorView();
        lxStatusBar bar = find(root, lxStatusBar.class);
        System.out.println("Status bar: " + texts(bar));

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** Keeps the main looper and Robolectric's clock running with real time. */
    private static void run(long ms) throws InterruptedException {
        // Unlike a device, whose main looper runs by itself, Robolectric's main looper here runs
        // only when it is idled. Each 10 ms step moves its clock forward and runs what is due,
        // while the real sleep gives the app's other threads wall-clock time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
