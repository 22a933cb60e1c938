/*
 * Exercises the home and landing screens end to end against the test server. The tests cover first
 * and later launches with and without a network, what a tap on each sample item starts, the
 * members-only login dialog, push messages, device registration, the menu and button links, the
 * version check, logout and an unsaved landing page. Most tests wait with idleUntil for worker
 * threads. Tests that inspect intents call started() before acting, so only the intents their own
 * steps start are checked.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.FileHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class HomeActivityTest extends AppTest {

    /**
     * A one-item home page with no settings, saved before an offline launch to show that the saved
     * copy is displayed while the server is down.
     */
    private static final String OLD_HOME = "<plist><dict><key>elements</key><array><dict><key>title</key><string>Old</string>"
            + "<key>type</key><string>landing</string><key>typeExtra</key><string>resources.plist</string></dict></array></dict></plist>";

    /**
     * Reads titles through the adapter's ScreenElement items; an empty result means nothing is
     * shown yet, including when no adapter is set.
     */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((ScreenElement) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * The four items of the sample home.plist in display order; the tap test relies on their
     * positions being web, protected, landing and emergency.
     */
    private static final List<String> SAMPLE_TITLES = List.of("Notices", "Members Area", "Resources", "Emergency Contact");

    @Test
    public void firstLaunchDownloadsSavesAndShowsHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the worker's download and save, then setupData on the main thread.
        idleUntil(() -> !titles(home).isEmpty());

        assertEquals(SAMPLE_TITLES, titles(home));
        assertTrue(preferences.isSetupDone());
        // The resources landing page is saved in the background too, without being opened, so the
        // test also waits for it.
        idleUntil(() -> new FileHandler(app).getScreen("resources.plist") != null);
    }

    @Test
    public void firstLaunchWithServerDownSaysSo() throws Exception {
        // With the server stopped, the proxy connection fails, NetUtils returns null and nothing
        // is saved.
        server.stop(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("could not be loaded"));
        assertTrue(titles(home).isEmpty());
        // setSetupDone is reached only after home.plist has been saved.
        assertTrue(!preferences.isSetupDone());
    }

    @Test
    public void laterLaunchShowsSavedListThenRefreshesAndSavesLandingPages() throws Exception {
        // Saved through FileHandler as a previous run would have left it, and setup is marked
        // done, so this launch counts as a later one.
        new FileHandler(app).saveScreen("home.plist", OLD_HOME);
        preferences.setSetupDone();
        server.stop(0);
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A condition that is true at once still idles the looper one time.
        idleUntil(() -> true);
        assertEquals(List.of("Old"), titles(offline));
        // No toast appears because the saved page is found after the download fails.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Restarting gives a fresh server on a new port and repoints the proxy, so the second
        // launch can reach it.
        startServer();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The refreshed home replaces the one-item list with the four sample items, and the
        // resources page is saved along the way.
        idleUntil(() -> titles(home).size() == 4 && new FileHandler(app).getScreen("resources.plist") != null);
    }

    @Test
    public void tapOpensWhatTheItemsTypeNames() throws Exception {
        installHome();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.listView);
        // Discards intents from setup, so the list below holds only those the taps start.
        started();

        for (int i = 0; i < 4; i++) {
            // Positions follow SAMPLE_TITLES: 0 web, 1 protected, 2 landing and 3 emergency, with
            // no number saved yet.
            list.performItemClick(null, i, i);
        }
        List<Intent> intents = started();
        assertEquals(member + "/notices.html", intents.get(0).getStringExtra("url"));
        assertTrue(!intents.get(0).getBooleanExtra("protected", true));
        assertTrue(intents.get(1).getBooleanExtra("protected", false));
        assertEquals(LandingActivity.class.getName(), intents.get(2).getComponent().getClassName());
        assertEquals("resources.plist", intents.get(2).getStringExtra("page"));
        Intent scrap = intents.get(3);
        assertTrue(scrap.hasExtra("scrap") && scrap.getBooleanExtra("protected", false));

        // A cancelled lookup must start nothing.
        shadowOf(home).receiveResult(scrap, Activity.RESULT_CANCELED, null);
        assertTrue(started().isEmpty());
        // the web screen stored the number it found and answered OK: dial it, and at once from then on
        preferences.setEmergencyContactNumber("555-0100");
        shadowOf(home).receiveResult(scrap, Activity.RESULT_OK, null);
        list.performItemClick(null, 3, 3);
        List<Intent> dials = started();
        // One dial comes from the OK result and one from the tap, which now finds the saved number
        // and skips the web screen.
        assertEquals(2, dials.size());
        for (Intent dial : dials) {
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:555-0100", dial.getDataString());
        }
    }

    @Test
    public void membersOnlyHomeAsksForLoginUntilRight() throws Exception {
        installHome();
        // No credentials are saved, so the launch opens the login dialog at once.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Members Only Area", dialogTitle());

        login("jdoe", "wrong");
        // A wrong answer shows the dialog again, and credentials are stored only when the server
        // accepts them.
        idleUntil(() -> dialog() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wrong Credentials"));
        assertNull(preferences.getUsername());

        login("jdoe", "member2026");
        // The right password is checked against the member site on the test server and then saved.
        idleUntil(() -> "member2026".equals(preferences.getPassword()));
        assertEquals("jdoe", preferences.getUsername());
    }

    @Test
    public void membersOnlyHomeWithNoAnswerAsksAgainAndCancelCloses() throws Exception {
        installHome();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Stopped after the launch, so the login request gets no answer.
        server.stop(0);

        login("jdoe", "member2026");
        idleUntil(() -> dialog() != null);
        // With no answer, a different toast from the wrong-password case appears and the dialog
        // returns.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not authenticate"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel finishes the home screen.
        idleUntil(home::isFinishing);
    }

    @Test
    public void pushMessageIsShownOnStartAndWhileOpen() throws Exception {
        // A "title" extra on the launch intent carries the push message text.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("title", "Meeting at 7")).setup();
        assertEquals("Message", dialogTitle());
        assertEquals("Meeting at 7", shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();

        // newIntent delivers a message to the running activity, which shows it in a new dialog
        // without restarting.
        controller.newIntent(new Intent().putExtra("title", "Strike vote"));
        assertEquals("Strike vote", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void deviceRegistersOnceForItsToken() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Registration runs in the background, and the flag is set only after the server answers.
        idleUntil(() -> preferences.isDeviceRegistered());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, preferences.getRegId());
        // The test server appends one line per registration call; version is the app's version
        // code, 1 here.
        assertEquals("registered device: token=" + token + " package=com.quamelia version=1 deviceId=" + preferences.getDeviceId() + "\n",
                readString(site.resolve("registrations.txt")));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> !titles(again).isEmpty());
        // A short pause gives any second registration time to reach the server before the count.
        Thread.sleep(300);
        // Still one line: the token is already registered, so the second launch does not register
        // again.
        assertEquals(1, readString(site.resolve("registrations.txt")).split("\n").length);
    }

    @Test
    public void infoMenuOpensTheVendorsInfoPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        started();
        shadowOf(home).clickMenuItem(R.id.action_info);

        Intent info = started().get(0);
        assertEquals("http://apps.vendor.example/info/mobile_info.html", info.getStringExtra("url"));
        assertEquals("Info", info.getStringExtra("title"));
    }

    @Test
    public void privateAppShowsVersionAndOffersANewerOne() throws Exception {
        // Raises the server's appVersion above the installed version code of 1.
        editSite("clients/slpoa/home.plist", "<key>appVersion</key><string>1</string>", "<key>appVersion</key><string>2</string>");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(() -> !titles(home).isEmpty());

        // The label shows the installed version, not the one on the server.
        assertEquals("Version: 1", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not current"));
        // Besides the toast, a view intent for the newer package's download is started.
        assertTrue(started().stream().anyMatch(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && "https://apps.vendor.example/clients/slpoa/app-slpoa-release2.apk".equals(intent.getDataString())));
    }

    @Test
    public void logoutRemovesTheSavedCredentials() {
        preferences.updateUsernamePassword("jdoe", "member2026");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Called directly, as a click handler would be; null works because the view argument is
        // not needed.
        home.onLogout(null);
        assertNull(preferences.getUsername());
        assertNull(preferences.getPassword());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOpenTheClientsPages() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        started();

        // Each button opens the web screen with a fixed title, in the order the buttons are
        // called.
        home.onCalendar(null);
        home.onFacebook(null);
        home.onTwitter(null);
        home.onInstgram(null);
        List<String> titles = new ArrayList<>();
        for (Intent intent : started()) {
            assertNotNull(intent.getStringExtra("url"));
            titles.add(intent.getStringExtra("title"));
        }
        assertEquals(List.of("Calendar", "Facebook", "Twitter", "Instagram"), titles);
    }

    @Test
    public void landingPageNotSavedYetIsDownloadedAndShown() throws Exception {
        // No page is saved, so onCreate downloads resources.plist behind a progress dialog.
        Activity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent().putExtra("page", "resources.plist").putExtra("title", "Resources")).setup().get();
        // LandingActivity sets a bare ListView as its content, so the list is the content frame's
        // first child.
        ListView list = (ListView) ((android.view.ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
        idleUntil(() -> list.getAdapter() != null);

        assertEquals("Bylaws", ((ScreenElement) list.getAdapter().getItem(0)).getTitle());
        // The sample resources page has two items, with Bylaws first.
        assertEquals(2, list.getAdapter().getCount());
    }
}
