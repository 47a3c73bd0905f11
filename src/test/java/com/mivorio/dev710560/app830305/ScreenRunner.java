/*
 * Starts one activity under Robolectric with the Host created first, lays out its window at a
 * fixed phone size and draws it into a bitmap saved as a PNG. It then walks the view tree and
 * prints each visible text and each web view's last loaded URL, so a screen can be checked without
 * a device.
 */
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (the host), as the launcher would: the root screen, or the
 * screen named by -Dscreen=ClassName. Writes the screen to -Dpng (default target/screen.png) and
 * prints the texts on it. Run it as the README says; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        // An empty or missing property starts Activity000, the root screen; any other value is a
        // simple class name in this package.
        Class<? extends Activity> type = screen.isEmpty() ? Activity000.class
                : Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type))
                .setup().get();
        // Settles the host before drawing, after the activity has been set up.
        host.settle();

        View root = activity.getWindow().getDecorView();
        int width = 720, height = 1280;
        // The decor view is measured and laid out by hand at 720 by 1280, because nothing else
        // lays it out before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + type.getSimpleName() + " written to " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print here too, while empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // A web view prints the URL it last loaded instead of its content.
            System.out.println("  [web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
