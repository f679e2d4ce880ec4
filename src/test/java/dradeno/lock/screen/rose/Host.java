/*
 * Static helpers that run the app under Robolectric against the local AdServer HTTP process.
 * startStandIn launches AdServer in its own JVM and polls its log until it reports listening;
 * count then reads its /counts page through the app's ads_service_url string. startLauncher
 * resolves the manifest's launcher. waitFor and settle advance the paused main looper in 20 ms
 * steps and sleep the same time for real, so background network threads can answer and their
 * posted results run. startStandIn must come before anything that calls the service.
 */
package dradeno.lock.screen.rose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dradeno.lock.screen.rose.utils.AdItem;

/** Runs the app as its host would: the launcher from the manifest, the ad service stand-in. */
final class Host {

    /**
     * The path is relative to the working directory, as are the stubs paths below, so tests must
     * run from the project root.
     */
    static final File STAND_IN_LOG = new File("target/ad-server.log");

    /** Starts stubs/AdServer.java on the port the app's setting names, once it listens. */
    static Process startStandIn() throws Exception {
        // Removing the old log keeps the readiness check below from matching a line left by an
        // earlier run.
        Files.deleteIfExists(STAND_IN_LOG.toPath());
        // Uses the JVM running the tests to launch the single source file; stderr is merged into
        // the log so startup errors end up there too.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java")
                .redirectErrorStream(true).redirectOutput(STAND_IN_LOG).start();
        // Polls for up to 600 × 50 ms = 30 s and returns the process either way; the caller owns
        // it and has to destroy it.
        for (int i = 0; i < 600 && !standInLog().contains("stand-in on"); i++) {
            Thread.sleep(50);
        }
        return process;
    }

    static String standInLog() throws Exception {
        // A log not yet created reads as empty, which the poll treats as not ready.
        return STAND_IN_LOG.exists() ? new String(Files.readAllBytes(STAND_IN_LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** How often the stand-in counted the key ("download <package>", "click <from> <clicked>"). */
    static int count(String key) throws Exception {
        // Relies on ads_service_url ending in "/", so that "counts" joins as a path.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.ads_service_url) + "counts");
        for (String line : new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            // The trailing space keeps "download a" from matching a line for "download ab"; a key
            // the server never counted gives 0.
            if (line.startsWith(key + " ")) {
                return Integer.parseInt(line.substring(key.length() + 1));
            }
        }
        return 0;
    }

    /** The activity that the manifest names for MAIN/LAUNCHER, started with that intent. */
    static Activity startLauncher() throws Exception {
        // setPackage limits resolution to this app's own manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // setup takes the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
    }

    /** Runs the main looper until the condition holds, while the network threads answer. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms of looper time plus 20 ms of sleep, about 10 s of looper time;
        // the condition is checked after each idle, and a timeout throws AssertionError so the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Lets whatever is under way arrive, for checks that nothing came. */
    static void settle() throws Exception {
        // Always 25 rounds, about 0.5 s, with no condition to stop early.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A list without an adapter gives an empty list; every item must be an AdItem or the cast
        // throws.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((AdItem) list.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    static String nextStarted(Activity activity) {
        // With no start queued, getNextStartedActivity gives null and this throws
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }
}
