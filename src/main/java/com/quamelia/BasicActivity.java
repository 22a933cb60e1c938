/*
 * Shared base for the app's list screens: subclasses report whether a page is already saved, show
 * a saved page and name an optional background file, and this class does the rest. It downloads
 * pages on a worker thread, checks for saved credentials and turns a tapped element into a started
 * activity. A download is saved through FileHandler before setupData runs on the main thread, so
 * setupData always reads the page back from storage rather than from the response. The emergency
 * case talks to WebViewActivity only through AppPreferences: the number is read there both before
 * launching the web screen and after its RESULT_OK answer.
 */
package com.quamelia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;

/** What the app's screens share: loading the vendor's pages, the login state and opening a page's items. */
public abstract class BasicActivity extends AppCompatActivity {

    /**
     * Marks the emergency lookup in onActivityResult; any other request code or result goes only
     * to the superclass.
     */
    private static final int EMERGENCY_REQUEST_CODE = 1001;

    /**
     * Asked on the main thread after a failed download; true suppresses the error toast because an
     * older saved copy is already on screen.
     */
    protected abstract boolean hasData();

    /**
     * Called on the main thread, only after the page was saved, with the same page name that was
     * given to setupInitialData.
     */
    protected abstract void setupData(String page);

    /**
     * A file name under getFilesDir for setupBackground; null means no background is set.
     */
    protected abstract String getBackgroundFileName();

    /** Downloads the page off the main thread, saves it, then shows it with setupData on the main thread. */
    protected void setupInitialData(final String page, boolean showProgress) {
        // Created on the main thread before the worker starts, so the UI runnable below can
        // dismiss it; it stays null for a silent refresh.
        final ProgressDialog progress = showProgress ? ProgressDialog.show(this, null, "Loading...", true) : null;
        new Thread() {
            @Override
            public void run() {
                // NetUtils returns null for any failure or non-2xx status, which leaves saved
                // false and skips the write.
                String content = NetUtils.executeGetRequest("http://apps.vendor.example/clients/slpoa/" + page);
                boolean saved = false;
                if (content != null) {
                    try {
                        // Saving comes before setupData so setupData can reload the page from the
                        // files; a parse or write error lands in the catch and counts as not
                        // loaded.
                        new FileHandler(BasicActivity.this).saveScreen(page, content);
                        // Setup is marked done only after home.plist has been saved, so a first
                        // launch whose download fails keeps isSetupDone false.
                        if (page.equals("home.plist")) {
                            new AppPreferences(BasicActivity.this).setSetupDone();
                        }
                        saved = true;
                    } catch (Exception e) {
                        Log.e("BasicActivity", "Could not save " + page, e);
                    }
                }
                // Copied to a final local because the anonymous Runnable can capture only
                // effectively final variables.
                final boolean loaded = saved;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // Example: a failed download on a later launch with home.plist saved finds
                        // hasData true and shows no toast; on a first launch hasData is false and
                        // the toast appears.
                        if (loaded) {
                            setupData(page);
                        } else if (!hasData()) {
                            Toast.makeText(BasicActivity.this, "The content could not be loaded. Please check your connection and try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Leaves the current background when the subclass names no file or the file was never written.
     */
    protected void setupBackground(View view) {
        String fileName = getBackgroundFileName();
        if (fileName != null) {
            File file = new File(getFilesDir(), fileName);
            if (file.exists()) {
                view.setBackground(Drawable.createFromPath(file.getPath()));
            }
        }
    }

    /**
     * Both values must be non-empty; a null or empty username or password counts as logged out.
     */
    protected boolean isCredentialAvailable() {
        AppPreferences preferences = new AppPreferences(this);
        return !TextUtils.isEmpty(preferences.getUsername()) && !TextUtils.isEmpty(preferences.getPassword());
    }

    protected void launchWebViewWithUrl(String url, String title, boolean isProtected) {
        startActivity(webViewIntent(url, title, isProtected));
    }

    /**
     * Extras read by WebViewActivity: the page address, its title and the protected flag.
     */
    private Intent webViewIntent(String url, String title, boolean isProtected) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("protected", isProtected);
        return intent;
    }

    /** Opens what the element's type names. */
    protected void handleEvent(ScreenElement element) {
        // Types other than these four are ignored, so a tap on them does nothing; a null type
        // throws NullPointerException in a string switch.
        switch (element.getType()) {
            case "web":
                launchWebViewWithUrl(element.getTypeExtra(), element.getTitle(), false);
                break;
            case "protected":
                launchWebViewWithUrl(element.getTypeExtra(), element.getTitle(), true);
                break;
            case "landing":
                Intent landing = new Intent(this, LandingActivity.class);
                landing.putExtra("page", element.getTypeExtra());
                landing.putExtra("title", element.getTitle());
                startActivity(landing);
                break;
            case "emergency":
                // A number found earlier is dialled at once, without opening the page again.
                String number = new AppPreferences(this).getEmergencyContactNumber();
                if (number != null) {
                    dial(number);
                } else {
                    // the members-only page holds the number: WebViewActivity stores it and answers RESULT_OK
                    Intent scrap = webViewIntent(element.getTypeExtra(), element.getTitle(), true);
                    scrap.putExtra("scrap", true);
                    startActivityForResult(scrap, EMERGENCY_REQUEST_CODE);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled lookup or any other result does nothing; on RESULT_OK the number is read
        // fresh from the preferences, where the web screen wrote it.
        if (requestCode == EMERGENCY_REQUEST_CODE && resultCode == RESULT_OK) {
            dial(new AppPreferences(this).getEmergencyContactNumber());
        }
    }

    /**
     * ACTION_DIAL opens the dialler with the number filled in; it does not place the call.
     */
    private void dial(String number) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }
}
