/*
 * Runs the app once outside a device and prints what its first screen shows. main puts an optional
 * link into the start.url property and runs the start test through JUnitCore, which boots
 * Robolectric. The test builds the intent Android would send: a launcher intent for the app's own
 * package, or a browsable VIEW intent for the link. The package manager then picks the activity
 * from the manifest's filters. With a PlaceholderServer serving target/standin/tv, the test
 * creates that activity, pumps the main looper for about three seconds, and then walks the content
 * views.
 */
package com.veldenia.royalchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.PlaceholderServer;

/**
 * The start: launches the app under Robolectric as Android would (the launcher, or a link resolved
 * through the manifest's filters), with the stand-in server answering the placeholder hosts, and
 * prints what the screen loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore builds the test class by reflection and passes it no arguments, so the system
        // property carries the link into the test. With no argument the test reads the empty
        // default and launches as from the launcher.
        if (args.length > 0) System.setProperty("start.url", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit status is 0 only when every test passed, so a calling script can check the
        // launch. Failure traces are printed to stderr before exiting.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url", "");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns null when no activity's filter accepts the intent, for example a
        // link whose host the manifest does not list. The message then names that link, or is
        // blank for a launcher start.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) throw new IllegalArgumentException("No screen of the app opens " + url);
        Class<? extends Activity> screen = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);

        Path folder = Files.createDirectories(Paths.get("target/standin/tv"));
        try (PlaceholderServer server = new PlaceholderServer(folder)) {
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Background work (the TV status check) posts its result to the main thread
            for (int i = 0; i < 30; i++) {
                // Thirty rounds of 100 ms give real background threads about three seconds in all.
                // Each idle runs whatever they posted, because Robolectric's main looper only runs
                // queued work when told to.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Started " + screen.getSimpleName());
            ViewGroup content = activity.findViewById(android.R.id.content);
            for (int i = 0; i < content.getChildCount(); i++) print(content.getChildAt(i));
        }
    }

    private static void print(View view) {
        if (view instanceof WebView) {
            System.out.println("Loaded " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("Shows " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && !(view.getClass().getName().startsWith("androidx."))) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
