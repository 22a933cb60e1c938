/*
 * Builds the app's home screen: it draws a remote background image, fills the list view from the
 * cached "home.plist" screen and sends taps on list items to handleEvent. At start it chooses a
 * path by whether setup is done, then may ask for login credentials, fetch a member number,
 * register the Firebase messaging token with the backend and request notification permission.
 * Credential checks run on a worker thread and report back through handler with codes 1, 2 and 3,
 * which select success, wrong-credential and no-response handling. setupData walks every page
 * reachable from a page through cachePage, which records visited pages in pages.
 */
package com.quamelia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

public class HomeActivity extends BasicActivity {

    private static final String TAG = "HomeActivity";

    public String externalRegistrationId;

    private ScreenAdapter adapter;
    /**
     * Names of pages cachePage has already visited. It is created on first use and kept for the
     * life of the activity, so each page is loaded at most once per instance, even when pages link
     * to each other.
     */
    private Set<String> pages;
    public String versionfetched = "N";
    /**
     * Version number that getVersionNumber puts into its download link.
     */
    public int versionNumberfromDB;
    private String url;
    private int nbrAttempts;

    ActivityHomeBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before loadClientBackground and moveListViewDown below, because
        // both work on its views.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());

        FirebaseAnalytics.getInstance(this);

        setContentView(binding.getRoot());

        loadClientBackground();
        moveListViewDown();

        AppPreferences preferences = new AppPreferences(this);
        // A user counts as new while AppPreferences has no setup-done flag. That is the same test
        // hasData answers, so the choice here matches what the base class sees.
        boolean newUser = !preferences.isSetupDone();
        if(newUser) {
            setupInitialData("home.plist", true);

            setupBackground(binding.mainLayout);
        }
        else {
            // Returning users get their cached home page drawn first through setupData.
            // setupInitialData is then called with false, while new users get it with true.
            setupData("home.plist");
            setupInitialData("home.plist", false);
        }


        // a push notification that opened the app carries its text in "title"
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("title")) {
            String title = getIntent().getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: " + title);

            promptAlert(title);
        }
        //check this is an AMFA app
        if("slpoa".toLowerCase().contains("amfa")){
          //see if we need a member number
          checkForMemberNumber();
        }

        // force user to enter credentials
        if("slpoa".equalsIgnoreCase("gojetibt618") || "slpoa".equalsIgnoreCase("dcsea") || "slpoa".equalsIgnoreCase("ibewlocal531") || "slpoa".equalsIgnoreCase("testsite016")){
            //force user to enter credentials always
            if(!this.isCredentialAvailable()){
                promptForCredentials();
            }
        }
        // force user to enter credentials when the home page requires a login
        String linkToPage = Screen.getLoginPage();
        // A null login page means none is configured and the check is skipped. Otherwise only the
        // exact value "login=homepage" forces the dialog.
        if(linkToPage != null){
            if(linkToPage.equals("login=homepage") && !this.isCredentialAvailable()){
                promptForCredentials();
            }
        }

        // The token arrives asynchronously. On failure or a null result the exception is printed
        // and nothing is registered. On success sendRegistrationIdToBackend decides whether the
        // backend needs the token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Exception e = task.getException();
                    if (e != null) {
                        e.printStackTrace();
                    }
                    return;
                }
                sendRegistrationIdToBackend(task.getResult());
            }
        });

        // POST_NOTIFICATIONS became a runtime permission at API 33, so older versions skip this.
        // The request is made only while the system reports that no rationale is due, so after a
        // single earlier denial this code does not ask again.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION_PERMISSION);
                }
            }
        }
    }

    /**
     * Request code passed to requestPermissions above; the permission result comes back tagged
     * with 123.
     */
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // a push notification that opened the app carries its text in "title"
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("title")) {
            String title = intent.getExtras().getString("title");
            Log.d(getClass().getName(), "Push message: " + title);

            promptAlert(title);
        }
    }

    @Override
    protected boolean hasData() {
        AppPreferences preferences = new AppPreferences(this);
        return preferences.isSetupDone();
    }

    /**
     * Reads the home screen from FileHandler and uses it without a null check, so the home page
     * must already be stored when this runs.
     */
    private void setupUI() {
        FileHandler fileHandler = new FileHandler(this);
        Screen screen = fileHandler.getScreen("home.plist");

        // List positions map directly to the screen's element list, which is why the click
        // listener can look elements up by position.
        adapter = new ScreenAdapter(this, screen.getScreenElements());

        // For BRS: Remove the 54th Regular Convention item from the list unless the member is a convention delegate
        if("slpoa".equalsIgnoreCase("brs2023")){
            List<ScreenElement> screenElements = screen.getScreenElements();
            int i_counter = 0;
            int j_counter = 0;
            for (ScreenElement screenElement : screenElements) {
                if(screenElement.getTitle().equalsIgnoreCase("54th Regular Convention")){
                     AppPreferences preferences = new AppPreferences(this);
                     String memberNumber = preferences.getMemberNumber();
                     if(memberNumber != null && !memberNumber.isEmpty()){
                         if(memberNumber.equalsIgnoreCase("2026 Convention Delegates")){
                             //this is a convention delegate
                             j_counter = 0;
                         } else {
                             //remove the item from the list
                             screenElements.remove(j_counter);
                         }
                     } else {
                         screenElements.remove(i_counter);
                         j_counter = i_counter;
                     }
                }
                i_counter++;
            }
        }


        binding.listView.setAdapter(adapter);

        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The element at the tapped position goes to handleEvent, which decides what that
                // element opens.
                ScreenElement screenElement = (ScreenElement)adapter.getItem(position);
                handleEvent(screenElement);
            }
        });

        // The banner web view is loaded and made visible only for one client key; otherwise it
        // keeps its layout visibility.
        if("slpoa".equalsIgnoreCase("stancodsa")) {
            binding.bannerWebView.loadUrl("http://apps.vendor.example/clients/client/banner2.gif");
            binding.bannerWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupData(String page) {
        // Runs for every page that setupData is called with. Only "home.plist" rebuilds the list,
        // but every page is handed to cachePage so that pages linked from it get loaded too.
        setupBackground(binding.mainLayout);

        if(page.equals("home.plist")) {
            setupUI();
        }

        cachePage(page);

        String appType = Screen.getAppType();
        if(appType != null){
            // Only an app type of "private" triggers the update check, which compares the stored
            // app version with the installed one.
            if(appType.equals("private")){
               checkForAppUpdate(new AppPreferences(this).getAppVersion());
            }

            try {
                // The installed versionCode is shown as text, for example "Version: 42". The line
                // appears only when Screen reports an app type.
                int version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                binding.txtVersion.setText("Version: " + version);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively visits a page and every page its "landing" elements point to. pages.add returns
     * false for a page already seen, which ends the recursion and keeps cycles finite. Example:
     * home links to a.plist and b.plist, and a.plist links back to home. Home is added, then
     * a.plist, then home again returns false and stops, then b.plist is added.
     */
    private void cachePage(String page) {
        if(pages == null) {
            pages = new HashSet<String>();
        }
        if(pages.add(page)) {
            FileHandler fileHandler = new FileHandler(this);
            Screen screen = fileHandler.getScreen(page);
            // When a page is not stored yet, setupInitialData is called for it and its children
            // are not walked on this pass. The name stays in pages, so a later cachePage call for
            // it does nothing.
            if(screen == null) {
                setupInitialData(page, false);
                return;
            }

            for(ScreenElement element : screen.getScreenElements()) {
                // Only "landing" elements name another page, through their typeExtra; other
                // element types are not followed.
                if(element.getType().equals("landing")) {
                    cachePage(element.getTypeExtra());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the info item is handled here. Every item is still passed to super, so the base
        // class sees the ids it handles.
        if (id == R.id.action_info) {
            showInfoScreen();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        // build the url to the info page
        String host = "http://apps.vendor.example";

        // The info page is built from a fixed host plus a fixed path and opened in the in-app web
        // view.
        launchWebViewWithUrl(host + "/info/mobile_info.html", "Info", false);
    }

    private void checkForMemberNumber() {
        AppPreferences preferences = new AppPreferences(this);
        // The fetch needs a stored username, because memberNumberFetch builds its request from the
        // saved username and password.
        if(("slpoa".equalsIgnoreCase("AMFA") || "slpoa".equalsIgnoreCase("AMFA32")  || "slpoa".equalsIgnoreCase("AMFA14") || "slpoa".equalsIgnoreCase("brs2023"))
                && preferences.getUsername() != null && !preferences.getUsername().isEmpty()) {
            String memberNumber = preferences.getMemberNumber();
            if(memberNumber == null || memberNumber.isEmpty()) {
                // memberNumberFetch is a single AsyncTask instance, and AsyncTask lets an instance
                // be executed only once. A second call here in the same activity throws
                // IllegalStateException.
                memberNumberFetch.execute((Void)null);
            } else {
                // A member number that is already stored is shown without a network call.
                getSupportActionBar().setSubtitle("Member#: " + preferences.getMemberNumber());
            }
        }
    }

    /**
     * The dialog cannot be cancelled, and its Cancel button finishes the activity. The user
     * therefore either submits credentials or leaves the screen, and wrong or unchecked
     * credentials reopen this dialog through handler.
     */
    private void promptForCredentials() {
            //ask for credentials
            final AppPreferences preferences = new AppPreferences(this);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Members Only Area");
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View alertLayout = inflater.inflate(R.layout.dialog_credentials, null);
            alert.setView(alertLayout);

            final EditText etUsername = alertLayout.findViewById(R.id.etUsername);
            final EditText etPassword = alertLayout.findViewById(R.id.etPassword);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String deviceId = preferences.getRegId();
                    // The username is URI-encoded, so "a b" becomes "a%20b". The password only has
                    // spaces replaced, so "my pass" becomes "my%20pass". checkForAuthentication
                    // later saves that replaced form, and memberNumberFetch hashes the saved form.
                    String username = Uri.encode(etUsername.getText().toString());
                    String password = etPassword.getText().toString().replaceAll(" ", "%20");
                    checkForAuthentication(username, password, deviceId);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    HomeActivity.this.finish();
                }
            });
            alert.setCancelable(false);
            alert.create().show();
    }

    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... args) {
            // The result stays null when the request gets no response. updateMemberNumber then
            // stores null.
            String memberNumber = null;

            AppPreferences preferences = new AppPreferences(getApplicationContext());

            String url = "";
            if("slpoa".equalsIgnoreCase("AMFA"))
            url = "https://www.client-one.example/app/user.cfm?action=applogin&username=%s&password=%s";
            if("slpoa".equalsIgnoreCase("AMFA32"))
                url = "https://www.client-two.example/app/user.cfm?action=applogin&username=%s&password=%s";
            if("slpoa".equalsIgnoreCase("AMFA14"))
                url = "https://www.client-three.example/app/user.cfm?action=applogin&username=%s&password=%s";
            if("slpoa".equalsIgnoreCase("brs2023"))
                url = "https://www.client-four.example/app/user.cfm?action=applogin&username=%s&password=%s";

            // The chosen template gets the saved username and the MD5 of the saved password in
            // place of its two %s markers.
            url = String.format(url, preferences.getUsername(), StringUtils.getMD5(preferences.getPassword()));
            String response = NetUtils.executeGetRequest(url);
            if(response != null) {
                memberNumber = "";
                if("slpoa".equalsIgnoreCase("AMFA")) {
                    // For this key the member number is everything after the last comma, including
                    // any trailing '|'. Example: "ok,12345|" gives "12345|".
                    memberNumber = response.substring(response.lastIndexOf(',') + 1);
                }
                if("slpoa".equalsIgnoreCase("AMFA32")) {
                    int c3 = response.lastIndexOf(',');
                    int c4 = response.lastIndexOf('|');

                    // The text between the last comma and the last '|' is taken when a '|' exists.
                    // Example: "ok,John,12345|" gives "12345", and "ok,12345" with no '|' gives
                    // "12345".
                    if(c4 > 0){
                        memberNumber = response.substring(c3+1,c4);
                    } else {
                        memberNumber = response.substring(c3+1);
                    }
                }
                if("slpoa".equalsIgnoreCase("AMFA14")) {
                    int c3 = response.lastIndexOf(',');
                    int c4 = response.lastIndexOf('|');

                    if(c4 > 0){
                        // The slice already stops before the last '|', so replace removes any
                        // earlier '|' inside it. Example: "x,12|34|" gives the slice "12|34",
                        // which becomes "1234".
                        memberNumber = response.substring(c3+1,c4).replace("|","");
                    } else {
                        memberNumber = response.substring(c3+1);
                    }
                }
                if("slpoa".equalsIgnoreCase("brs2023")) {
                    int c3 = response.lastIndexOf(',');
                    int c4 = response.lastIndexOf('|');

                    if(c4 > 0){
                        memberNumber = response.substring(c3+1,c4).replace("|","");
                    } else {
                        memberNumber = response.substring(c3+1);
                    }
                }
            }

            return memberNumber;
        }

        @Override
        protected void onPostExecute(String memberNumber) {
            super.onPostExecute(memberNumber);

            updateMemberNumber(memberNumber);
        }
    };

    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... args) {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String externalID) {
            super.onPostExecute(externalID);
        }
    };

    @SuppressLint("StaticFieldLeak")
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... args) {
            String urlString = (args != null && args.length > 0) ? args[0] : null;
            if (urlString == null || urlString.trim().isEmpty()) {
                return null;
            }

            try {
                // Errors from the connectivity check are swallowed, so the request is still tried
                // when the check itself fails.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
                if (activeNetwork == null || !activeNetwork.isConnected()) {
                    Log.w("SIDFetch", "No network connection");
                    return null;
                }
            } catch (Exception e) {
                // ignore
            }

            // A fresh client is built with a 10 second connect timeout and a 15 second read
            // timeout, so a stalled server fails within those limits.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder().url(urlString).build();

            // try-with-resources closes the response on every return path, including the early
            // ones. body.string() must therefore read the whole body inside this block.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w("SIDFetch", "HTTP " + response.code());
                    return null;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    Log.w("SIDFetch", "Empty body");
                    return null;
                }

                String result = body.string();

                AppPreferences preferences = new AppPreferences(getApplicationContext());
                preferences.setSID(result);

                return result;

            } catch (UnknownHostException e) {
                Log.e("SIDFetch", "DNS failed", e);
                return null;
            } catch (SSLException e) {
                Log.e("SIDFetch", "SSL error", e);
                return null;
            } catch (IOException e) {
                Log.e("SIDFetch", "Network IO error", e);
                return null;
            } catch (Exception e) {
                Log.e("SIDFetch", "Unexpected error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Runs on the main thread and shows the SID as the subtitle only on success.
                getSupportActionBar().setSubtitle("SID: " + result);
            }
        }
    };


    private void checkForAuthentication(final String username, final String password, final String deviceID){
        final AppPreferences preferences = new AppPreferences(this);
        // NetUtils.executeGetRequest returns the response directly, so the request runs on this
        // new thread. Results go back through handler, because toasts and dialogs must be shown on
        // the main thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                String loginUrl = Screen.getLoginUrl();
                // The password is sent as its MD5 hash, except for one client key that gets it as
                // typed.
                String hashedPass = StringUtils.getMD5(password);
                // this client sends the password unhashed
                if("slpoa".equalsIgnoreCase("ibewlocal531")){
                    hashedPass = password;
                }
                // Parameters are appended with '&', so loginUrl must already carry a query string.
                // Example: a loginUrl ending in "?zone=app" becomes
                // "?zone=app&action=applogin&username=u&password=<hash>&deviceID=<token>".
                String url = loginUrl + "&action=applogin&username=" + username.trim() + "&password=" + hashedPass.trim() + "&deviceID=" + deviceID;
                Log.i(TAG, "Login URL: " + loginUrl);
                // For this key the SID request is only started here and runs on AsyncTask's own
                // executor. When loginUrl contains "SID=", the request URL becomes loginUrl plus
                // whatever SID preferences hold at this moment, without the username and password
                // parameters.
                if("slpoa".equalsIgnoreCase("ibewlocal531")){
                    String sid = "https://www.client-five.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username="+username.trim()+"&password="+password.trim();
                    SIDFetch.execute(sid);
                    if(loginUrl.contains("SID=")){
                        url = loginUrl + preferences.getSID();
                    }
                }
                String response = NetUtils.executeGetRequest(url);
                //make sure cfm gets the right incorrect text
                String incorrectText = Screen.getIncorrectText();
                // An empty marker from Screen falls back to "Incorrect" for two client keys and to
                // "<b>Incorrect" for all others.
                if(incorrectText.length() < 1){
                    if("slpoa".equalsIgnoreCase("dcsea") || "slpoa".equalsIgnoreCase("tcslea")){
                        incorrectText = "Incorrect";
                    } else {
                        incorrectText = "<b>Incorrect";
                    }
                }
                if(response != null){
                    // Login fails only when the response contains both "errortext" and the marker.
                    // Any other non-null response counts as success and saves the credentials. A
                    // null response sends code 3.
                    if(response.contains("errortext") && response.contains(incorrectText)){
                        handler.sendEmptyMessage(2);
                    }else{
                        AppPreferences preferences = new AppPreferences(getApplicationContext());
                        preferences.updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages from the login
     * thread are handled there. Code 1 means success, 2 wrong credentials and 3 no response.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 3){
                couldNotAuthenticate();
            }else if (msg.what == 2){
                authenticationFailed();
            }else if (msg.what == 1){
                authenticationOK();
            }
        }
    };

    private void authenticationOK(){
        AppPreferences preferences = new AppPreferences(this);
        preferences.getUsername();
        preferences.getPassword();
    }
    /**
     * Wrong credentials show a toast and reopen the dialog. The cycle repeats until a login
     * succeeds or the user cancels.
     */
    private void authenticationFailed(){
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }
    /**
     * A login attempt that got no response is treated the same way: the dialog reopens after the
     * toast.
     */
    private void couldNotAuthenticate(){
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }
    private void updateMemberNumber(String memberNumber) {
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        // The value is saved first and then read back from preferences for the subtitle, so the
        // subtitle shows what was stored.
        preferences.setMemberNumber(memberNumber);

        getSupportActionBar().setSubtitle("Member#: " + preferences.getMemberNumber());
    }

    private void checkForAppUpdate(final String version) {
        // Integer.parseInt throws NumberFormatException when the stored version is null or not a
        // whole number, so this method needs a numeric stored version.
        int appVersion = Integer.parseInt(version);
        int releaseVersion = 0;
        try {
          releaseVersion = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        // The installed versionCode stays 0 when the package lookup fails, which skips the check.
        // A stored version of 0 or less also skips it.
        if(releaseVersion > 0) {
            if(appVersion > 0) {
                if(releaseVersion < appVersion){
                    Log.i(TAG, "Need to Update App");
                    String releaseType = "release";
                    String client = "slpoa";
                    // Example: installed 41, stored 42. The link ends in
                    // "/clients/slpoa/app-slpoa-release42.apk" and is opened with ACTION_VIEW, so
                    // a browser or downloader handles it.
                    String linkToDownload = String.format("https://apps.vendor.example/clients/%s/app-%s-%s%d.apk", client, client, releaseType, appVersion);
                    Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkToDownload)));

                }
            }
        }
    }

    /**
     * Builds the same download link as checkForAppUpdate, but uses versionNumberfromDB as the
     * version number.
     */
    private void getVersionNumber(String vn) {
        if (vn == "Y"){
                String releaseType = "release";
                String client = "slpoa";
                int appVersion = versionNumberfromDB;
                String linkToDownload = String.format("https://apps.vendor.example/clients/%s/app-%s-%s%d.apk", client, client, releaseType, appVersion);
                Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkToDownload)));
        }
    }

    private void promptAlert(String message) {
        // The alert cannot be cancelled; OK has a null listener, so it only dismisses the alert.
        new AlertDialog.Builder(this).setTitle("Message").setMessage(message).setCancelable(false).setPositiveButton("OK", null).create().show();
    }

    private void sendRegistrationIdToBackend(String token) {
        Log.i(TAG, "Token: " + token);
        AppPreferences prefs = new AppPreferences(this);
        // Registration is skipped only when the registered flag is set and the stored id equals
        // the new token. A changed token is always sent again.
        if(prefs.isDeviceRegistered() && prefs.getRegId().equals(token)) {
            // Already registered
            Log.i(TAG, "Device already registered");
        } else {
            // Need to register
            Log.i(TAG, "Need to register device");
            ApiService client = ApiServiceAdapter.getInstanceWithoutClient();
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(getPackageName(), 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
            client.registerDevice(token, getPackageName(), String.valueOf(packageInfo.getLongVersionCode()), prefs.getDeviceId(), new retrofit.Callback<retrofit.client.Response>() {
                @Override
                public void success(retrofit.client.Response o, retrofit.client.Response response) {
                    // The token and the registered flag are saved only on success. After a failed
                    // call the state is unchanged, so the next token callback tries again.
                    prefs.setRegId(token);
                    prefs.setDeviceRegistered(true);
                }

                @Override
                public void failure(RetrofitError error) {
                    // ignore
                }
            });
        }
    }

    public void onLogout(View v) {
        AppPreferences preferences = new AppPreferences(this);
        // Only the stored credentials are removed. The screen stays open, and the login dialog
        // comes back only when onCreate next checks for credentials.
        preferences.removeLoginCredential();

        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    public void onCalendar(View v) {
        // Each of these handlers opens a fixed page in the in-app web view, using the given title
        // and the same false flag as the info screen.
        launchWebViewWithUrl("https://www.client-six.example/index_app.cfm?zone=/app/calendar.cfm&usecalsection=main", "Calendar", false);
    }

    public void onFacebook(View v) {
        launchWebViewWithUrl("https://www.facebook.com/ExampleLocal/", "Facebook", false);
    }

    public void onTwitter(View v) {
        launchWebViewWithUrl("https://twitter.com/ExampleLocal/", "Twitter", false);
    }

    public void onInstgram(View v) {
        launchWebViewWithUrl("https://www.instagram.com/examplelocal/", "Instagram", false);
    }

    // Loading URL String to ImageURL in ImageView widget element
    private void loadClientBackground() {
        String client = "slpoa".toLowerCase();
        // The image path is built from the lower-cased client key, so each client gets its own
        // DefaultBG.png.
        String backgroundURL = "https://apps.vendor.example/clients/" + client + "/DefaultBG.png";

        // DATA caching keeps the downloaded original bytes on disk, so later launches can draw the
        // image without downloading it again. dontTransform shows the image without Glide's
        // resizing transformations.
        Glide.with(this)
                .load(backgroundURL)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .into(binding.bgImage);
    }

    private int dp(int dips) {
        // Converts dips to pixels using the screen density and rounds to the nearest pixel.
        // Examples: 250 at density 2.0 gives 500.5, which becomes 500; at 1.5 it gives 375.5,
        // which becomes 375.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    private void moveListViewDown() {
        /* To move the listview down so the bgimage will show completely */
        final ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        // A 250 dp top margin starts the list below the top part of the background image.
        layoutParameters.topMargin = dp(250);
        binding.listView.setLayoutParams(layoutParameters);
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }
}
