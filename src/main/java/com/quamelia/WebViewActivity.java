/*
 * Shows a web page or document inside a WebView and, for protected pages, signs the user in first.
 * onCreate reads the intent extras, configures the WebView and its clients, then either loads the
 * page directly or adds stored credentials to the URL. If no credentials are stored, it opens a
 * login dialog. The login is checked on a background thread, and the result comes back through the
 * handler to the UI-thread methods, which load the page, ask again or open the forgot-password
 * page. Inside the WebView, document links are routed to online viewers, and non-web schemes are
 * sent to other apps.
 */
package com.quamelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quamelia.databinding.ActivityWebviewBinding;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebViewActivity extends BasicActivity {
    ActivityWebviewBinding binding;

    public static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TAG = WebViewActivity.class.getSimpleName();
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;

    private String regID;
    private int nbrAttempts;
    private String url;
    private boolean shouldScrapForPhone;

    private String pdfUrl;
    public String authenticatedUrlforOneSignal;


    /**
     * Receives results from the background login and phone-scrape threads and turns them into UI
     * actions on the main thread. Every message hides the progress bar first. The codes are 1
     * login accepted, 2 wrong credentials, 3 no response, 100 phone stored and 200 phone not
     * found. Codes not listed only hide the bar.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            binding.pBar.setVisibility(View.GONE);
            if (msg.what == 3)
                couldNotAuthenticate();
            else if (msg.what == 2)
                authenticationFailed();
            else if (msg.what == 1)
                authenticationOK();
            else if (msg.what == 100)
                phoneNumberScraped();
            else if (msg.what == 200)
                phoneNumberNotFound();
        }
    };

    /**
     * The intent must carry extras with "title" and "url", or getExtras() returns null and the
     * screen fails at once. "protected" defaults to false when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityWebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String title = getIntent().getExtras().getString("title");
        url = getIntent().getExtras().getString("url");

        Button btnBack = findViewById(R.id.back);
        Button btnPrint = findViewById(R.id.print);

        // The print and back buttons are placed from the screen width in raw pixels. For example,
        // a width of 1080 puts both at x = 890, with print 200 px below back. They stay invisible
        // until a document viewer is loaded.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float btnBackY = btnBack.getY();
        btnBack.setX(width - 190);
        btnPrint.setX(width - 190);
        btnPrint.setY(btnBackY + 200);
        if ("slpoa".equalsIgnoreCase("ibewlocal531") || "slpoa".equalsIgnoreCase("iueclocal3")) {
            btnBack.setX(10);
            btnPrint.setX(10);
        }


        if ("slpoa".equalsIgnoreCase("BMWED")) {
            width = width - 450;
            btnBack.setX(width);
            btnPrint.setX(width);
            btnBack.setY(90);
            btnPrint.setY(290);
        }
        btnBack.setVisibility(View.INVISIBLE);
        btnPrint.setVisibility(View.INVISIBLE);

        // The registration id is read once here and used later by setRegid. The login paths read
        // it again from preferences when they build their URLs.
        regID = new AppPreferences(this).getRegId();

        boolean isProtected = getIntent().getExtras().getBoolean("protected");
        // Only the presence of the "scrap" key matters, not its value. When it is present, the
        // protected path scrapes the page for a phone number instead of showing it.
        if (getIntent().getExtras().containsKey("scrap")) {
            shouldScrapForPhone = true;
        }

        getSupportActionBar().setTitle(title);

        // JavaScript and DOM storage are enabled so the member portal pages and the online
        // document viewers can run in the WebView.
        WebSettings webSettings = binding.webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        binding.webview.setWebChromeClient(new RegistrationWebChromeClient());
        binding.webview.getSettings().setBuiltInZoomControls(true);
        binding.webview.getSettings().setDisplayZoomControls(false);
        binding.webview.getSettings().setSupportZoom(true);

        // Page navigation is handled in this client. It drives the progress bar, routes links by
        // scheme or suffix, recovers from a crashed renderer and refuses pages with certificate
        // errors.
        binding.webview.setWebViewClient(new WebViewClient() {


            public void onPageFinished(WebView view, String url) {
                binding.pBar.setVisibility(View.GONE);
                // The cache is cleared after every finished page, so each visit fetches the
                // content again rather than showing a stored copy.
                view.clearCache(true);
                super.onPageFinished(view, url);

            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.pBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }


            // Returning true tells the WebView the app handled the renderer loss. The dead view is
            // removed from its parent and destroyed, so the activity doesn't keep using it.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view != null) {
                    ViewGroup viewGroup = (ViewGroup)view.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(view);
                    }
                    view.destroy();
                }

                return true;
            }


            // Newer WebView versions call this overload. It forwards the request's URL to the
            // string overload, so all routing lives in one place.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Links are checked in this order: mailto, tel, pdf, Word, Excel, anything containing
            // "zoom", then plain http(s), and finally any other scheme. The suffix checks come
            // before the "zoom" check, so a document whose URL contains "zoom" still opens in a
            // viewer. Returning true means the link was handled here. Returning false lets the
            // WebView load it itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("mailto")) {
                    startEmail(url);
                    return true;
                } else if (url.startsWith("tel")) {
                    callPhone(url);
                    return true;
                } else if (url.toLowerCase().endsWith("pdf")) {

                    // The suffix test is case-insensitive because the URL is lowercased first. A
                    // PDF is wrapped in the Drive viewer URL and loaded in place. The history is
                    // cleared first, so the back button can't return to the page the link came
                    // from.
                    try {

                        // Load the PDF through the Google viewer
                        String pdfUrl = getDriveViewerUrl(url);
                        Log.i("info", pdfUrl);

                        // Show the back and print buttons
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);

                        // Clear cache and history before loading the new URL
                        view.clearCache(true);
                        view.clearHistory();


                        // Enable built-in zoom controls in the WebView settings
                        WebSettings webSettings = view.getSettings();
                        webSettings.setBuiltInZoomControls(true);
                        webSettings.setDisplayZoomControls(false);

                        view.loadUrl(pdfUrl);

                        return true;

                    } catch (Exception e) {
                        Log.e("error", "Error loading PDF", e);
                        return false;
                    }

                } else if (url.toLowerCase().endsWith("docx") || url.toLowerCase().endsWith("doc")) {
                    // Word files go to the Google Docs viewer. The original URL is percent-encoded
                    // as a query value, so its own '?' and '&' don't break the viewer URL.
                    try {
                        String viewerUrl = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(viewerUrl);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else if (url.toLowerCase().endsWith("xlsx") || url.toLowerCase().endsWith("xls")) {
                    try {
                        String viewerUrl = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(viewerUrl);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else if (url.toLowerCase().contains("zoom")) {
                    // Zoom links go to an outside browser. The intent is started from the
                    // application context, so FLAG_ACTIVITY_NEW_TASK is required. Chrome is tried
                    // first by package name.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        getApplicationContext().startActivity(intent);
                        return  true;
                    } catch (ActivityNotFoundException e) {
                        // Chrome is probably not installed
                        // Try with the default browser
                        intent.setPackage(null);
                        // Clearing the package lets any installed browser take the intent. If none
                        // exists, false lets the WebView try the link itself.
                        try {
                            getApplicationContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException noBrowser) {
                            return false;
                        }
                    }

                } else if ("slpoa".equalsIgnoreCase("local134v24") && url.contains("members.dll")) {
                    WebView text = binding.webview;
                    WebSettings ws = text.getSettings();
                    ws.setUseWideViewPort(false);
                    ws.setLoadWithOverviewMode(false);
                    ws.setTextZoom(100);
                    ws.setLoadWithOverviewMode(false);
                    text.setInitialScale(100);
                    view.loadUrl(url);
                    return true;
                } else

                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        // Ordinary web links stay inside this WebView instead of opening a
                        // browser.
                        view.loadUrl(url);
                        return true;
                    } else {
                        if (!openExternallyOrFallback(view, url)) {
                            return false;
                        }
                        return true;
                    }
            }


            // A certificate error never lets the page load, because both dialog buttons call
            // cancel. Only the message text depends on the error type, with a generic message for
            // unlisted codes.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " The page can't be opened.";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No page over an untrusted connection
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Protected pages need credentials in the URL before loading. If isCredentialAvailable is
        // false, the login dialog starts the asynchronous check instead, and the page loads later
        // from authenticationOK.
        if (isProtected) {
            if (isCredentialAvailable()) {
                AppPreferences prefs = new AppPreferences(this);
                String username = prefs.getUsername();
                String regID = prefs.getRegId();

                if ("slpoa".equalsIgnoreCase("aeu")) {
                    if (url.indexOf("drive.google.com") > 0) {
                        getMemberInfo.execute((Void[]) null);
                    }
                } else if ("slpoa".equalsIgnoreCase("PIIERS")) {
                    String client;
                    String password;
                    if (title.equals("WSCFF Users")) {
                        client = "wscff";
                        password = prefs.getPassword();
                    } else {
                        client = "other";
                        password = prefs.getPassword();
                    }
                    url = url + "?action=applogin&username=" + username + "&password=" + password + "&client=" + client;
                } else if ("slpoa".equalsIgnoreCase("ibew8")) {
                    String password = prefs.getPassword();
                    url = url + "&action=applogin&username=" + username + "&password=" + password;
                } else if ("slpoa".equalsIgnoreCase("ibew465")) {
                    String password = prefs.getPassword();
                    url = url + "&action=applogin&username=" + username + "&password=" + password;
                } else if ("slpoa".equalsIgnoreCase("ibewlocal531")) {
                    if (url.contains("SID=")) {
                        String SID = prefs.getSID();
                        url = url + SID;
                    } else {
                        String password = prefs.getPassword();
                        url = url + "&action=applogin&username=" + username.trim() + "&password=" + password + "&deviceID=" + regID;
                    }
                } else {
                    // The general branch MD5-hashes the stored password before putting it in the
                    // URL. It also adds the device id, which later makes setRegid run.
                    String password = prefs.getPassword();
                    password = StringUtils.getMD5(password);
                    // A "grievtrac" URL gets its first query marker here, so it uses '?', and the
                    // screen is forced into landscape. Other URLs are expected to already contain
                    // a query, so they start with '&'. indexOf > 0 ignores a match at position 0.
                    if (url.indexOf("grievtrac") > 0) {
                        url = url + "?action=applogin&username=" + username + "&password=" + password + "&deviceID=" + regID;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else
                        url = url + "&action=applogin&username=" + username + "&password=" + password + "&deviceID=" + regID;
                }

                // The scrape mode never shows the page. scrapForPhone ends the activity through
                // the handler, so onCreate returns without loading anything.
                if (shouldScrapForPhone) {
                    scrapForPhone(url);
                    return;
                }

                // Only URLs that contain a device id are sent to setRegid. That task needs
                // authenticatedUrlforOneSignal to be set before it runs.
                if (url.contains("deviceID")) {
                    authenticatedUrlforOneSignal = url;
                    setRegid.execute((Void[]) null);
                }

                // If no outside app accepts a non-web URL, it is still loaded in the WebView so
                // the screen isn't left blank.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    binding.webview.loadUrl(url);
                } else {
                    if (!openExternallyOrFallback(binding.webview, url)) {
                        binding.webview.loadUrl(url);
                    }
                }
            } else {
                promptForCredentials();
            }
        } else {
            // Unprotected documents are wrapped before the first load, in the same way as
            // documents met while browsing. Only the three listed casings of "pdf" and "docx", and
            // lowercase "doc", are matched here.
            if (url.endsWith("pdf") || url.endsWith("PDF") || url.endsWith("Pdf")) {
                try {
                    url = "https://drive.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                binding.webview.loadUrl(url);
            } else {
                if (!openExternallyOrFallback(binding.webview, url)) {
                    binding.webview.loadUrl(url);
                }
            }
        }
        binding.webview.getSettings().setBuiltInZoomControls(true);

    }



    /**
     * Finishes a file pick that onShowFileChooser started. Other request codes, or a callback that
     * was already consumed, go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Results stay null when the user cancels. Passing null still ends the WebView's pending
        // chooser, so a later upload can start.
        Uri[] results = null;

        // Check that the response is a good one
        if(resultCode == Activity.RESULT_OK) {
            // With no result Intent, the photo path is used if one is set. Otherwise the returned
            // content URI becomes the single selected file.
            if(data == null) {
                // If there is not data, then we may have taken a photo
                if(mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // The callback is used exactly once and then cleared. A second call on the same callback
        // is not allowed, and the null field also tells onShowFileChooser that nothing is pending.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
        return;
    }

    /**
     * Handles file-upload inputs in pages by starting a system chooser for images. The picked file
     * comes back through onActivityResult.
     */
    private class RegistrationWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if(mFilePathCallback != null) {
                // A chooser that is still pending is answered with null first. Otherwise the
                // WebView would wait forever on the old request.
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // An empty array adds no extra apps to the chooser, such as a camera, so only
            // ACTION_GET_CONTENT handlers for images are offered.
            Intent[] intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }
    }


    /**
     * Hooks of BasicActivity. This screen returns null for the background file name and true for
     * hasData, and it does nothing with setupData.
     */
    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void setupData(String page) {

    }


    /**
     * Asks for username and password in a dialog that can't be dismissed by back or an outside
     * tap. OK starts checkForAuthentication, and Cancel closes the activity.
     */
    private void promptForCredentials() {
        final AppPreferences prefs = new AppPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(view);
        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String regId = prefs.getRegId();

                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();

                // The username is fully percent-encoded, but only the password's spaces are
                // replaced. For example, "a b" becomes "a%20b". Both go into URLs unchanged, and
                // these encoded forms are what gets stored after a successful login.
                username = Uri.encode(username);
                password = password.replaceAll(" ", "%20");

                checkForAuthentication(username, password, regId);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean openExternallyOrFallback(WebView view, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // The retry only happens when the rewrite changed the URL. An unchanged URL already
            // failed, so it isn't tried again.
            String fallbackUrl = getBrowserFallbackUrl(url);
            if (!fallbackUrl.equals(url)) {
                try {
                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    view.getContext().startActivity(fallbackIntent);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Turns Facebook app links into web addresses and returns any other URL unchanged.
     */
    private String getBrowserFallbackUrl(String url) {
        if (url == null) {
            return "";
        }
        if (url.startsWith("fb://profile/")) {
            String profileId = url.substring("fb://profile/".length());
            int queryIndex = profileId.indexOf('?');
            if (queryIndex >= 0) {
                profileId = profileId.substring(0, queryIndex);
            }
            return "https://www.facebook.com/profile.php?id=" + profileId;
        }
        if (url.startsWith("fb://")) {
            return "https://www.facebook.com/" + url.substring("fb://".length());
        }
        return url;
    }

    /**
     * Builds the login URL after a successful check, from the credentials saved by
     * checkForAuthentication, and loads it. Like onCreate, it may scrape instead of loading, and
     * it calls setRegid when a device id is present.
     */
    private void tryLoadingUrl(final String username,final String password) {
        String urlToLoad;
        AppPreferences prefs = new AppPreferences(this);

        if ("slpoa".equalsIgnoreCase("PIIERS")) {
            String title = getIntent().getExtras().getString("title");
            String client;

            if (title.equals("WSCFF Users")) {
                client = "wscff";
            } else {
                client = "other";
            }

            urlToLoad = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=" + client.trim();
        } else if ("slpoa".equalsIgnoreCase("ibew8")) {
            urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else  if ("slpoa".equalsIgnoreCase("ibew465")) {
            urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if ("slpoa".equalsIgnoreCase("ibewlocal531")) {
            AppPreferences prefs2 = new AppPreferences(this);
            if (url.contains("SID=")) {
                String SID = prefs2.getSID();
                urlToLoad = url + SID;
            } else {
                urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
            }
        }else {
            // The stored password is hashed here, just as in the general branch of onCreate, so
            // the URL matches what the check thread sent.
            String md5Password = StringUtils.getMD5(password);
            String regID = prefs.getRegId();
            urlToLoad = url + "&action=applogin&username=" + username.trim() + "&password=" + md5Password.trim() + "&deviceID=" + regID;
        }

        // The scrape mode returns before the page load, and the activity ends from
        // phoneNumberScraped or phoneNumberNotFound.
        if (shouldScrapForPhone) {
            scrapForPhone(urlToLoad);
            return;
        }

        // setRegid is a single AsyncTask instance, and an AsyncTask runs only once. This call and
        // the one in onCreate are on different paths, so only one of them runs.
        if (urlToLoad.contains("deviceID")) {
            authenticatedUrlforOneSignal = urlToLoad;
            setRegid.execute((Void[]) null);
        }

        binding.webview.loadUrl(urlToLoad);
    }

    /**
     * Checks the entered credentials on a background thread by fetching the login URL and reading
     * the response. It reports through the handler: 2 when the page shows the "incorrect" text, 1
     * after saving the credentials and security level, and 3 when no response came back.
     */
    private void checkForAuthentication (final String username, final String password, final String deviceID) {
        binding.pBar.setVisibility(View.VISIBLE);
        final AppPreferences prefs = new AppPreferences(this);
        // Network calls can't run on the main thread, so the whole check runs here. Only handler
        // messages touch the UI afterwards.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String urlToTry;
                String encryptedPassword = "";
                if ("slpoa".equalsIgnoreCase("PIIERS")) {
                    String title = getIntent().getExtras().getString("title");
                    if (title.equals("WSCFF Users")) {
                        urlToTry = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=wscff";
                    } else {
                        urlToTry = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=other";
                    }
                } else if ("slpoa".equalsIgnoreCase("ibew8")) {
                    encryptedPassword = password;
                    urlToTry = url + "&action=applogin&username=" + username.trim() + "&password=" + encryptedPassword.trim() + "&deviceID=" + deviceID;
                } else if ("slpoa".equalsIgnoreCase("ibew465")) {
                    encryptedPassword = password;
                    urlToTry = url + "&action=applogin&username=" + username.trim() + "&password=" + encryptedPassword.trim() + "&deviceID=" + deviceID;
                } else if ("slpoa".equalsIgnoreCase("ibewlocal531")) {
                    urlToTry = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + deviceID;

                    String urlToTryForSID = "https://www.sid-portal.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
                    SIDFetch.execute(urlToTryForSID);

                    if (url.contains("SID=")) {
                        String SID = prefs.getSID();
                        urlToTry = url + SID;
                    }




                } else {
                    encryptedPassword = StringUtils.getMD5(password);
                    urlToTry = url + "&action=applogin&username=" + username.trim() + "&password=" + encryptedPassword.trim() + "&deviceID=" + deviceID;
                }
                // A null result is treated as a connection failure, never as a rejected login.
                String result = NetUtils.executeGetRequest(urlToTry);
                // The "incorrect" marker comes from Screen. When that text is empty, a default is
                // used instead: "Incorrect", or "<b>Incorrect" for most sites.
                String incorrectText = Screen.getIncorrectText();
                if (incorrectText.length() < 1) {
                    if ("slpoa".equalsIgnoreCase("dcsea") || "slpoa".equalsIgnoreCase("tcslea")) {
                        incorrectText = "Incorrect";
                    } else {
                        incorrectText = "<b>Incorrect";
                    }
                }
                if (result != null) {
                    // A login counts as rejected only when the page contains both "errortext" and
                    // the marker. Any other non-null response is accepted.
                    if (result.contains("errortext")) {
                        if (result.contains(incorrectText)) {
                            handler.sendEmptyMessage(2);
                            return;
                        }
                    }

                    //save user name and password
                    AppPreferences prefs = new AppPreferences(getApplicationContext());
                    // The credentials are saved before authenticationOK runs, because
                    // tryLoadingUrl reads them back from preferences rather than from this thread.
                    prefs.updateUsernamePassword(username, password);
                    String siteUrl = Screen.getLoginUrl();
                    if (!"slpoa".equalsIgnoreCase("PIIERS")) {
                        int len = siteUrl.indexOf("/index.cfm?");
                        siteUrl = siteUrl.substring(0, len);
                    }
                    if (!siteUrl.contains("https"))
                        siteUrl = siteUrl.replace("http", "https");
                    urlToTry = siteUrl +"/app/user.cfm?action=applogin&username=" + username.trim() + "&password=" + encryptedPassword.trim();
                    String levelResult = NetUtils.executeGetRequest(urlToTry);
                    if (levelResult != null) {
                        // A response containing "|3.0" marks the user as admin. Any other response
                        // marks them as member.
                        if (levelResult.contains("|3.0")) {
                            prefs.updateSecurityLevel("admin");
                        } else {
                            prefs.updateSecurityLevel("member");
                        }
                    } else if (!Screen.getLoginUrl().contains("https")) {
                        // When the https request fails and the configured login URL was plain
                        // http, the level request is repeated over http. If that fails too, the
                        // stored level is left as it was.
                        urlToTry = urlToTry.replace("https", "http");
                        levelResult = NetUtils.executeGetRequest(urlToTry);
                        if (levelResult != null) {
                            if (levelResult.contains("|3.0")) {
                                prefs.updateSecurityLevel("admin");
                            } else {
                                prefs.updateSecurityLevel("member");
                            }
                        }
                    }
                     //end save user name and password
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on message 1. It uses the stored credentials so the page loads with the same values the
     * check accepted.
     */
    private void authenticationOK() {
        AppPreferences prefs = new AppPreferences(this);
        String username = prefs.getUsername();
        String password = prefs.getPassword();

        tryLoadingUrl(username, password);
    }

    /**
     * The first failure asks again. The second one replaces url with the forgot-password page. For
     * example, the count becomes 1 and the dialog returns, then it becomes 2 and the page loads.
     * The count is never reset while this activity lives.
     */
    private void authenticationFailed() {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        nbrAttempts++;
        if (nbrAttempts > 1) {
            url = Screen.getForgotPasswordUrl();
            binding.webview.loadUrl(url);
        } else {
            promptForCredentials();
        }
    }

    /**
     * No response from the server doesn't count as a failed attempt, so the dialog simply returns.
     */
    private void couldNotAuthenticate() {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * ACTION_SENDTO with the mailto URI opens only email apps. If none exists, a toast is shown
     * instead of an error.
     */
    private void startEmail(String email) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(email));
            startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL fills the dialer without placing the call, so no call permission is needed.
     */
    private void callPhone(String phone) {
        try {
            Intent call = new Intent(Intent.ACTION_DIAL);
            call.setData(Uri.parse(phone));
            startActivity(call);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back key walks the WebView history before it leaves the screen.
     */
    public void onBackPressed() {
        if(binding.webview.canGoBack()) {
            binding.webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches the page with Jsoup and stores the first h1 as the emergency number, dropping its
     * first four characters. For example, "Ph: 123" becomes "123". A page without an h1 makes
     * get(0) throw, which is reported as message 200.
     */
    private void scrapForPhone(final String url) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String phone;
                try {
                    Document doc = Jsoup.connect(url).get();
                    Elements phones = doc.select("h1");
                    Element phEl = phones.get(0);
                    phone = phEl.html();
                    AppPreferences prefs = new AppPreferences(WebViewActivity.this);
                    phone = phone.substring(4);
                    prefs.setEmergencyContactNumber(phone);
                    handler.sendEmptyMessage(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);
                }
            }
        };
        thread.start();
    }

    /**
     * The calling screen gets RESULT_OK once the number is stored in preferences.
     */
    private void phoneNumberScraped() {
        setResult(RESULT_OK);
        finish();
    }

    private void phoneNumberNotFound() {
        Toast.makeText(this, "Could not find the emergency contact number.", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Handles the on-screen back button shown with document viewers. It steps back in history and
     * clears the cache, or closes the screen when there is nothing to go back to.
     */
    public void onBack(View view) {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
            binding.webview.clearCache(true);
        } else {
            finish();
        }
    }

    /**
     * Prints whatever the WebView is showing, usually a document viewer page, with default print
     * attributes. The job is named after the project_id string.
     */
    public void onPrint(View view) {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = binding.webview.createPrintDocumentAdapter();
        String jobName = getString(R.string.project_id) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Requests the authenticated URL once, so the server can link this device id to the user. The
     * response body is ignored, and failures return null without any message.
     */
    private AsyncTask<Void, Void, String> setRegid = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(authenticatedUrlforOneSignal)
                        .build();

                Response response = client.newCall(request).execute();
                response.close();

                if (regID.length() > 0 && !regID.isEmpty() ) {
                }

                return authenticatedUrlforOneSignal;
            } catch (Exception e) {
                return null;
            }

        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);



        }
    };





    /**
     * Fetches an SID from the given URL on a background thread and stores the whole response body
     * as the SID in preferences. On the UI thread it then shows the SID as the action bar
     * subtitle.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... args) {
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(args[0])
                        .build();
                Response response = client.newCall(request).execute();
                String sID = response.body().string();
                prefs.setSID(sID);
                return sID;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }


        @Override
        protected void onPostExecute(String SID) {
            super.onPostExecute(SID);
            if (SID != null)
                getSupportActionBar().setSubtitle("SID: " + SID);
        }
    };


    /**
     * The text from getMemberInfo starts with '|', so a match of "executive" can never be at
     * position 0. For example, "|Executive Board" gives index 1. Executive members load the
     * original url. Everyone else sees a toast and goes to the portal's member page, signed in
     * with the MD5 password.
     */
    private void openPageForMemberInfo(String memberInfo) {
        String username;
        String password;

        if (memberInfo.toLowerCase().indexOf("executive") > 0) {
            binding.webview.loadUrl(url);
        } else {
            Toast.makeText(this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            username = prefs.getUsername();
            password = prefs.getPassword();
            password = StringUtils.getMD5(password);
            String loadUrl = "http://www.member-portal.example/index_app.cfm/zone=/portal/member_main.cfm?action=applogin&username=%s&password=%s";
            loadUrl = String.format(loadUrl, username, password);
            binding.webview.loadUrl(loadUrl);
        }
    }

    /**
     * Asks the portal for the user's record on a background thread. It keeps only the part from
     * the last '|' onward, the '|' included, and passes it to openPageForMemberInfo on the UI
     * thread.
     */
    private AsyncTask<Void, Void, String> getMemberInfo = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
            String username;
            String password;
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            username = prefs.getUsername();
            password = prefs.getPassword();
            password = StringUtils.getMD5(password);

            String urlToTry = "http://www.member-portal.example/app/user.cfm?action=applogin&username=%s&password=%s";
            urlToTry = String.format(urlToTry, username, password);

            // The member info follows the last '|' of the response
            String result = NetUtils.executeGetRequest(urlToTry);
            int pos = result.lastIndexOf('|');
            result = result.substring(pos);

            return result;
        }


        @Override
        protected void onPostExecute(String memberInfo) {
            super.onPostExecute(memberInfo);
            openPageForMemberInfo(memberInfo);
        }
    };


    /**
     * Wraps a document URL in the Drive viewer and percent-encodes it as a query value. If
     * encoding fails, the raw URL is returned so a page still loads.
     */
    private String getDriveViewerUrl(String url) {
        try {
            return "https://drive.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("error", "Failed to encode URL", e);
            return url;
        }
    }
}
