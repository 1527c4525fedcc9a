/*
 * Runs the app's launch path with no device. main runs the Launch test through JUnit, prints any
 * failure traces and exits with 0 or 1, so a script sees the outcome. The test finds the launcher
 * activity through the package manager and brings it through setup. It can then swap to the
 * activity that a tile tap starts, and finally dumps the view tree and renders the decor view to a
 * PNG.
 */
package com.ralnonix.yanbuajildakhir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: there is no device, so Robolectric is the host. Launches the manifest's launcher
 * activity, lets it settle, prints its view tree and writes target/screen.png. With -Dtap=N it
 * taps the dashboard's tile N first and shows the activity that the tap starts.
 * Run: mvn -q test-compile exec:exec@run-app [-Dtap=N]
 */
public class AppHost {
    public static void main(String[] args) {
        // runClasses runs Launch under its own RobolectricTestRunner, so main needs no Android
        // setup of its own.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A non-zero exit code lets a build step fail on any test failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        @SuppressWarnings("unchecked")
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // Runs the main looper's pending tasks so that posted work, such as the grid's layout,
            // finishes before the tree is read.
            shadowOf(Looper.getMainLooper()).idle();
            String tap = System.getProperty("tap", "");
            if (!tap.isEmpty()) {
                // -Dtap=N: tap dashboard tile N, start what it opens and let Glide load its photos.
                ((ViewGroup) activity.findViewById(R.id.grid)).getChildAt(Integer.parseInt(tap)).performClick();
                // Under Robolectric the tap only records the intent it starts, so the next
                // activity is built here from that intent.
                Intent started = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
                // 100 rounds of 20 ms real sleep plus 20 ms of looper time give about two seconds
                // for background loads and the results they post.
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
            }
            System.out.println("launched " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
            View decor = activity.getWindow().getDecorView();
            dump(decor, "");
            // The decor view's laid-out size sets the bitmap size; createBitmap throws if either
            // size is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so target/ must exist
            // there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot target/screen.png " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        private static void dump(View view, String indent) {
            // Only positive ids have a resource entry name; a view without an id prints none.
            String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
            // TextView subclasses such as buttons also print their text.
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + " "
                    + view.getWidth() + "x" + view.getHeight() + text);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    dump(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
