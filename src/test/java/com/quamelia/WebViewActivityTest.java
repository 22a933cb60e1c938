/*
 * Tests WebViewActivity under Robolectric, each test opening it with an intent from open and
 * checking the URL its WebView last loaded, plus the intents, dialogs, toasts, preferences and
 * results that follow. Protected pages go through a login step against the test server at member.
 * Saved credentials are appended to the page's query as an applogin request; otherwise the
 * "Members Only Area" dialog asks for them. Links caught by the WebViewClient either start outside
 * apps or load document viewers in place. For printing, a shadow supplies a print adapter, and a
 * proxy service records the print jobs.
 */
package com.quamelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quamelia.utils.StringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebViewActivityTest extends AppTest {

    /**
     * The extras are url, a fixed title "Page" and the protected flag. scrap is put only when
     * true, so otherwise the extra is absent rather than false.
     */
    private WebViewActivity open(String url, boolean isProtected, boolean scrap) {
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "Page").putExtra("protected", isProtected);
        if (scrap) {
            intent.putExtra("scrap", true);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * This stays null until the WebView loads anything, as loginWithNoAnswerAsksAgain relies on.
     */
    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void publicPagesLoadAndDocumentsGoThroughTheViewers() {
        // Plain pages load unchanged. A .pdf goes through the Drive viewer and a .docx through the
        // Docs viewer with embedded=true. In both cases the whole page URL is passed encoded by
        // Uri.encode as the url parameter.
        assertEquals(member + "/notices.html", loaded(open(member + "/notices.html", false, false)));
        assertEquals("https://drive.google.com/viewer?url=" + Uri.encode(member + "/bylaws.pdf"),
                loaded(open(member + "/bylaws.pdf", false, false)));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(member + "/minutes.docx"),
                loaded(open(member + "/minutes.docx", false, false)));
    }

    @Test
    public void membersPageWithSavedCredentialsLogsInAndPingsTheSite() throws Exception {
        List<String> pings = new CopyOnWriteArrayList<>();
        // The handler records the raw query of each request and answers 200 with no body (length
        // -1).
        server.createContext("/ping", exchange -> {
            pings.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        preferences.updateUsernamePassword("jdoe", "member2026");
        preferences.setRegId("token-1");
        WebViewActivity page = open(member + "/ping?page=1", true, false);

        // The page's own query comes first, then action=applogin, the username, the password's MD5
        // and the saved registration id as deviceID.
        String login = "page=1&action=applogin&username=jdoe&password=" + StringUtils.getMD5("member2026") + "&deviceID=token-1";
        assertEquals(member + "/ping?" + login, loaded(page));
        // The request reaches the server after the load call returns, so the test waits for it.
        idleUntil(() -> !pings.isEmpty());
        assertEquals(login, pings.get(0));
    }

    @Test
    public void membersPageAsksForLoginAndSavesUserAndLevel() throws Exception {
        installHome();
        WebViewActivity page = open(member + "/members/area.html?section=members", true, false);
        // No credentials are saved, so opening a protected page shows the login dialog instead of
        // loading.
        assertEquals("Members Only Area", dialogTitle());

        login("admin", "admin2026");
        idleUntil(() -> loaded(page) != null);
        // Only the start is compared, because the password hash and anything after it follow.
        assertTrue(loaded(page).startsWith(member + "/members/area.html?section=members&action=applogin&username=admin&password="));
        assertEquals("admin2026", preferences.getPassword());
        // The plain password is kept in preferences, and the level the site returned for admin is
        // stored as securityLevel in "app_preferences".
        assertEquals("admin", app.getSharedPreferences("app_preferences", 0).getString("securityLevel", null));

        // a site given as https that fails to answer over it is not asked again over plain http
        app.getSharedPreferences("app_preferences", 0).edit().clear().commit();
        editSite("clients/slpoa/home.plist", member + "/index.cfm", member.replace("http:", "https:") + "/index.cfm");
        installHome();
        WebViewActivity again = open(member + "/members/area.html?section=members", true, false);
        login("admin", "admin2026");
        idleUntil(() -> loaded(again) != null);
        assertNull(app.getSharedPreferences("app_preferences", 0).getString("securityLevel", null));
    }

    @Test
    public void wrongLoginAsksAgainThenOpensForgotPassword() throws Exception {
        installHome();
        WebViewActivity page = open(member + "/members/area.html?section=members", true, false);

        login("jdoe", "wrong");
        // A wrong login shows a "Wrong Credentials" toast and brings the dialog back.
        idleUntil(() -> dialog() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wrong Credentials"));
        login("jdoe", "wrong again");
        // After a second wrong login, the page loads forgot.html instead, and no username is
        // saved.
        idleUntil(() -> loaded(page) != null);
        assertEquals(member + "/forgot.html", loaded(page));
        assertNull(preferences.getUsername());
    }

    @Test
    public void loginWithNoAnswerAsksAgain() throws Exception {
        installHome();
        WebViewActivity page = open(member + "/members/area.html?section=members", true, false);
        // The server is stopped before the login, so the check gets no answer. The activity shows
        // "Could not authenticate", asks again and loads nothing.
        server.stop(0);

        login("jdoe", "member2026");
        idleUntil(() -> dialog() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not authenticate"));
        assertNull(loaded(page));
    }

    @Test
    public void linksInsideAPageGoWhereTheirKindBelongs() {
        WebViewActivity page = open(member + "/notices.html", false, false);
        WebView web = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // started is called once and its result dropped, so the list read next holds only the
        // intents from the three links.
        started();

        // true means the WebView does not load the link itself. mailto becomes ACTION_SENDTO, tel
        // becomes ACTION_DIAL, and the meeting link is sent to the com.android.chrome package.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:office@example.org"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5550100"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://zoom.us/j/123"));
        List<Intent> intents = started();
        assertEquals(Intent.ACTION_SENDTO, intents.get(0).getAction());
        assertEquals(Intent.ACTION_DIAL, intents.get(1).getAction());
        assertEquals("com.android.chrome", intents.get(2).getPackage());

        // A document link inside a page loads the Docs viewer in the same WebView and shows the
        // back and print buttons.
        assertTrue(client.shouldOverrideUrlLoading(web, member + "/report.xls"));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(member + "/report.xls"), loaded(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.back).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.print).getVisibility());

        // an app link with no app for it opens its web page
        shadowOf(app).checkActivities(true);
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id=42"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        assertTrue(client.shouldOverrideUrlLoading(web, "fb://profile/42?ref=page"));
        assertEquals(fallback.getData(), started().get(0).getData());
    }

    @Test
    public void backGoesBackInTheHistoryElseCloses() {
        WebViewActivity page = open(member + "/notices.html", false, false);
        WebView web = page.findViewById(R.id.webview);
        shadowOf(web).setCanGoBack(true);
        // While the history can go back, both the on-screen back button and the back key call
        // goBack, which makes two calls.
        page.onBack(null);
        page.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // With no history, back closes the activity.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** Robolectric's WebView renders nothing and gives no print adapter: an empty one stands in. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        /**
         * The adapter's onLayout and onWrite are empty and never call their callbacks. The test
         * only needs the job to be handed to the service.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor file, CancellationSignal signal, WriteResultCallback callback) {
                }
            };
        }
    }

    @Test
    @Config(shadows = PrintableWebView.class)
    public void printSendsThePageAsAPrintJob() {
        WebViewActivity page = open(member + "/notices.html", false, false);
        // nor has it a print service: one that records the jobs' names stands in
        List<Object> jobs = new CopyOnWriteArrayList<>();
        // Every call on the proxy returns null. Only print records anything: its first argument,
        // the job's name.
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) {
                        jobs.add(args[0]);
                    }
                    return null;
                });
        ((ShadowContextImpl) Shadow.extract(page.getBaseContext())).setSystemService(Context.PRINT_SERVICE, new PrintManager(page, service, 0, 0));

        page.onPrint(null);
        // Exactly one job is recorded, named from the site, "slpoa" followed by " Document".
        assertEquals(List.of("slpoa Document"), jobs);
    }

    @Test
    public void fileUploadHandsThePickedImageToThePage() {
        WebViewActivity page = open(member + "/notices.html", false, false);
        WebView web = page.findViewById(R.id.webview);
        // A one-slot holder lets the lambda below store the URIs it receives.
        Uri[][] picked = new Uri[1][];
        started();

        // true tells the WebView that the activity handles the chooser. The callback stores
        // whatever URIs the activity passes back.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
        Intent chooser = started().get(0);
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri image = Uri.parse("content://media/external/images/1");
        // The picked image comes back through onActivityResult and reaches the page's callback as
        // a one-element array.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);
    }

    @Test
    public void sslErrorIsShownAndThePageNotLoaded() {
        WebViewActivity page = open(member + "/notices.html", false, false);
        WebView web = page.findViewById(R.id.webview);
        // The handler is made without running its constructor. Its shadow records proceed and
        // cancel.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);

        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://x"));
        assertEquals("The certificate has expired. The page can't be opened.", shadowOf(dialog()).getMessage().toString());
        // Pressing OK on the error dialog cancels the load, and proceed is never called.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ShadowSslErrorHandler) Shadow.extract(handler)).wasProceedCalled());
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    @Test
    public void emergencyPageStoresItsNumberAndAnswersOk() throws Exception {
        preferences.updateUsernamePassword("jdoe", "member2026");
        // A protected page with saved credentials and scrap set closes by itself once it has read
        // the emergency number.
        WebViewActivity page = open(member + "/members/emergency.html?section=emergency", true, true);
        idleUntil(page::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The number the page gave is kept in preferences.
        assertEquals("555-0100", preferences.getEmergencyContactNumber());
    }
}
