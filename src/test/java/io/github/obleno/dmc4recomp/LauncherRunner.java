/*
 * Starts the app the way a home screen would, inside Robolectric. It asks the package manager for
 * the launch intent, builds that activity on a landscape phone screen and drains the main looper.
 * It then renders the decor view into a PNG under target and prints the visible texts depth-first,
 * so the screen can be checked without a device.
 */
package io.github.obleno.dmc4recomp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, with Robolectric as the host: resolves the launch intent
 * from the manifest, starts that activity on a landscape phone, draws its window into
 * target/launcher.png and prints the texts on screen. Run: mvn -q test -Dtest=LauncherRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class LauncherRunner {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest's launcher entry, so editing that entry
        // changes which activity is built.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A second idle after a short pause runs work queued during the first round, before the
        // window is drawn.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(cls.getSimpleName() + " " + root.getWidth() + "x" + root.getHeight()
                + " -> target/launcher.png");
        print(root);
    }

    private static void print(View v) {
        // A view that is invisible or gone hides its whole subtree, so none of its texts are
        // printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Texts that are empty or have zero alpha are left out.
        if (v instanceof TextView && v.getAlpha() > 0 && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
