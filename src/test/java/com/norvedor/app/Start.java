package com.norvedor.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvedor.stubs.BlogStub;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as it runs here: Home in Robolectric, its host, against the blog stand-in from
 * stubs/, and prints what the screen holds (mvn test -Dtest=Start). The tests start it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void app() throws Exception {
        print(home().getWindow().getDecorView(), "");
    }

    static Home home() throws Exception {
        // The stub server is started once and keeps running for the rest of the process.
        BlogStub.start();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        settle(home);
        return home;
    }

    /** Runs the main looper until the content area shows, then lets Picasso's covers arrive. */
    static void settle(Activity activity) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. A layout without l1 ends the wait at once.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            View content = activity.findViewById(R.id.l1);
            if (content == null || content.getVisibility() == View.VISIBLE) {
                break;
            }
            // The download runs off the main thread, so real time must pass between idles.
            Thread.sleep(25);
        }
        // Picasso hands its covers to the main thread in batches, after a delay on the looper's clock.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            // Each round moves the looper clock 100 ms, 2 s in all.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static String image(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return "none";
        }
        // Gives "logo" for the logo resource and otherwise the drawable's class, e.g.
        // PicassoDrawable for a loaded cover.
        return shadowOf(drawable).getCreatedFromResId() == R.drawable.logo ? "logo" : drawable.getClass().getSimpleName();
    }

    static void print(View view, String indent) {
        // Hidden views are left out together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof TextView) {
            name += ": " + ((TextView) view).getText();
        } else if (view instanceof ImageView) {
            name += ": " + image((ImageView) view);
        }
        System.out.println(indent + name);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
