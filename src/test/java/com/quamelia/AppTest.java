/*
 * Base for Robolectric tests that run the app against a local HTTP server, loaded by reflection
 * from the class VendorServer. Before each test it copies the sample site to a temporary directory
 * and rewrites the member address in it to the server's port. It also clears Screen's static
 * settings and points the JVM's HTTP proxy at the server. Helpers then drive the main looper until
 * background work ends, inspect dialogs and toasts, and collect started intents in order.
 */
package com.quamelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quamelia.entity.Screen;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Runs the stub server (stubs/server) on a copy of the sample site, on a free port, as the vendor's and the member site's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected AppPreferences preferences;
    protected HttpServer server;
    protected Path site;
    /** The member site's address, which the sample pages give as http://localhost:8080. */
    protected String member;

    /** A fresh server, as at the start of each test; the settings of home.plist unread, as in a new process. */
    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        site = Files.createTempDirectory("site");
        // Port 0 is passed, and the port actually bound is read back on the next line.
        server = (HttpServer) Class.forName("VendorServer").getMethod("start", int.class, Path.class).invoke(null, 0, site);
        member = "http://localhost:" + server.getAddress().getPort();
        Path sample = Paths.get("stubs/site");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path copy = site.resolve(sample.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                // Every copied file has the sample's fixed address replaced by the live one, so
                // its pages point at this test's server.
                Files.writeString(copy, Files.readString(file).replace("http://localhost:8080", member));
            }
        }
        // Removed so each test counts only its own registrations.
        Files.deleteIfExists(site.resolve("registrations.txt"));
        // Screen keeps its settings in statics, which survive between tests in the same JVM; an
        // empty map resets them to null and incorrectText to its empty default.
        Screen.setSettings(new HashMap<>());
        // HttpURLConnection then sends every plain-HTTP request, including those to the vendor
        // host, through this server as a proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Delay 0 closes the server at once.
        server.stop(0);
    }

    /** The sample home page saved as a later launch finds it; its settings read. */
    protected void installHome() throws Exception {
        // Saves through the app's own code so appVersion reaches the preferences, then reads the
        // page once to load its settings into Screen.
        FileHandler files = new FileHandler(app);
        files.saveScreen("home.plist", Files.readString(site.resolve("clients/slpoa/home.plist")));
        files.getScreen("home.plist");
        preferences.setSetupDone();
    }

    /**
     * Plain text replacement; the file is left unchanged if the text does not occur.
     */
    protected void editSite(String path, String text, String replacement) throws Exception {
        Path file = site.resolve(path);
        Files.writeString(file, Files.readString(file).replace(text, replacement));
    }

    /** Runs the main looper while the app's threads work, until done (10 s at most). */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms from the start of the wait.
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled before the first check, so pending main-thread work runs even when
        // the condition already holds. Between checks the test sleeps 20 ms so worker threads can
        // progress.
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so a wait for dialog() != null sees only a newly
        // shown one.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String dialogTitle() {
        return dialog() == null ? null : shadowOf(dialog()).getTitle().toString();
    }

    /** Answers the shown "Members Only Area" dialog. */
    protected static void login(String username, String password) {
        // Assumes a dialog is showing; with none, dialog() is null and the next line throws.
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled once so the click's main-thread work runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started so far, in order, taken from the record. */
    protected List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // The record hands back the most recent start first, so inserting each intent at the front
        // restores start order. The record is emptied, which is why tests call started() once to
        // discard earlier intents.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        return intents;
    }

    protected static String readString(Path file) throws Exception {
        // A missing file reads as empty, so a test can count lines before anything was written.
        return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }
}
