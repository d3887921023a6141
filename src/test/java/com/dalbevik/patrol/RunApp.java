/*
 * Host walks the app screen by screen: it launches SplashActivity, prints the current screen's
 * texts, then polls for the next started activity and builds it from that Intent. When nothing
 * starts within the polling window the loop ends. main runs Host through JUnitCore so it works as
 * a plain program, prints each failure's trace and turns the result into an exit status.
 */
package com.dalbevik.patrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevik.patrol.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server, points the app's settings at it, and runs
 * the manifest's Application and launcher under Robolectric, printing each screen it reaches until
 * the app waits for the user.
 */
public final class RunApp {

    /**
     * The runner annotation sits on the nested class because main hands Host, not RunApp, to
     * JUnitCore.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            StandIn.connect();
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            while (activity != null) {
                StandIn.waitFor(() -> true);
                print(activity);
                Intent next = null;
                // Up to 100 polls with a 20 ms sleep each, roughly two seconds plus waiting time,
                // before deciding no screen follows.
                for (int i = 0; i < 100 && next == null; i++) {
                    next = shadowOf(activity).getNextStartedActivity();
                    StandIn.waitFor(() -> true);
                    Thread.sleep(20);
                }
                // The started Intent is passed on, so the next screen gets its extras; asSubclass
                // throws if the component is not an Activity.
                activity = next == null ? null : Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }

        private static void print(Activity activity) {
            System.out.println("== " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
        }

        private static void printTexts(View view) {
            // Checks only the view's own visibility flag and skips empty texts; children of a
            // ViewGroup are then visited depth-first in order.
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                    && ((TextView) view).getText().length() > 0) {
                System.out.println("   " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Robolectric leaves a non-daemon thread running: exit explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
