/*
 * Runs the app under Robolectric as a scripted user and prints every screen it reaches. start
 * launches HomeActivity, then replays each tap title on the top of the screens stack, where the
 * newest screen sits. After each action, run pumps the main looper until the screen settles and
 * calls print, which leaves the screen's newest activity request in started. tap then builds that
 * activity if it belongs to the app's own package and pushes it. Finished screens are popped, and
 * their results go to the screen below through the request kept in requests.
 */
package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.entity.ScreenElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start, not a test (the plain test run leaves it out; the README gives its command): the app
 * on Robolectric as its host. It starts HomeActivity from the launcher intent, lets the app work
 * until the first page shows and prints what the screen shows. The user's hand, when asked:
 * -Dtap=Title,Title... taps those list items, buttons or menu items in turn on the newest screen
 * ("back" presses the back key, "restart" closes the app and opens it again);
 * -Dlogin=user:password,... answers each "Members Only Area" dialog in turn;
 * -Dpush=text starts the app from a push message that carries this text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Answers are taken from the front, one per "Members Only Area" dialog. With no login property
     * the deque is empty, and such dialogs are left unanswered.
     */
    private final Deque<String> logins = new ArrayDeque<>(property("login"));
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * The request that opened each screen tap built, kept so the screen's result can go back when
     * it closes. The launched screen has no entry.
     */
    private final Map<Activity, IntentForResult> requests = new HashMap<>();
    private int toasts;
    /**
     * The dialog last printed, so a dialog still showing on a later pass or a later run is neither
     * printed nor answered twice.
     */
    private AlertDialog dialog;
    /**
     * Set by print to the newest request of the screen it printed. It is cleared at each tap so
     * that only a request made after this tap gets opened.
     */
    private IntentForResult started;

    @Test
    public void start() throws Exception {
        launch(System.getProperty("push"));
        for (String title : property("tap")) {
            tap(title);
        }
    }

    /** Starts the app as the launcher does; a push message comes as a tapped notification brings it. */
    private void launch(String push) throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        if (push != null) {
            launcher.putExtra("title", push);
        }
        // setup brings the activity to the resumed state before run pumps the looper for its first
        // page.
        screens.push(Robolectric.buildActivity(HomeActivity.class, launcher).setup().get());
        run(screens.peek());
    }

    private void tap(String title) throws Exception {
        System.out.println("> " + title);
        Activity screen = screens.peek();
        started = null;
        // A restart finishes every screen and relaunches without a push. It returns early because
        // the fresh screen has no results to hand back.
        if (title.equals("restart")) {
            // the user closes the app and opens it again; its saved data stays
            screens.forEach(Activity::finish);
            screens.clear();
            launch(null);
            return;
        } else if (title.equals("back")) {
            screen.onBackPressed();
        } else if (!clickItem(screen, title) && !clickButton(screen, title) && !clickMenu(screen, title)) {
            System.out.println("  nothing called '" + title + "' on this screen");
            return;
        }
        run(screen);
        // Only activities in the app's own package are built. An intent with no component, such as
        // a dial or mail intent, or one for another app, is only printed.
        if (started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getPackageName().equals(screen.getPackageName())) {
            Activity next = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
            requests.put(next, started);
            screens.push(next);
            run(next);
        }
        // size > 1 keeps the bottom screen even when it finishes. A chain of finished screens is
        // popped one at a time, each result going to the screen beneath.
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            // the system hands a closed screen's result to the one that started it for one
            Activity closed = screens.pop();
            // A negative request code marks a plain startActivity, which gets no result back.
            if (requests.get(closed).requestCode >= 0) {
                // This calls the lower screen's onActivityResult with the closed screen's code and
                // data, then runs it so its reaction is printed.
                shadowOf(screens.peek()).receiveResult(requests.get(closed).intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                run(screens.peek());
            }
        }
    }

    /** Lets the main looper and the app's threads work until the screen shows its page or a message (10 s at most), then 2 s more (5 s after a login); prints the screen. */
    private void run(Activity screen) throws InterruptedException {
        // A hard limit of 10 s. The check below can only shorten it; only a login sets a fresh 5
        // s.
        long end = System.currentTimeMillis() + 10000;
        int toastsBefore = toasts;
        boolean shown = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The screen counts as shown when it has no list, when its list has an adapter, or
            // when a toast came during this run. Math.min never moves the deadline later: shown at
            // 3 s ends at 5 s, while shown at 9 s still ends at 10 s.
            if (!shown && (list(screen) == null || list(screen).getAdapter() != null || toasts > toastsBefore)) {
                shown = true;
                end = Math.min(end, System.currentTimeMillis() + 2000);
            }
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + (!TextUtils.isEmpty(shadowOf(dialog).getMessage()) ? ": " + shadowOf(dialog).getMessage() : ""));
                if (answerLogin()) {
                    end = System.currentTimeMillis() + 5000; // the login check and what follows it
                }
            }
            // The sleep gives the app's background threads time. The next idle then delivers
            // whatever they posted to the main looper.
            Thread.sleep(50);
        }
        print(screen);
    }

    private boolean answerLogin() {
        if (!logins.isEmpty() && "Members Only Area".contentEquals(shadowOf(dialog).getTitle())) {
            // The limit of 2 splits at the first colon only, so "jdoe:a:b" logs in jdoe with the
            // password "a:b".
            String[] login = logins.poll().split(":", 2);
            System.out.println("  login as " + login[0]);
            ((EditText) dialog.findViewById(R.id.etUsername)).setText(login[0]);
            ((EditText) dialog.findViewById(R.id.etPassword)).setText(login[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    private void print(Activity screen) {
        System.out.println("[" + screen.getClass().getSimpleName() + "] " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        ListView list = list(screen);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  - " + ((ScreenElement) list.getAdapter().getItem(i)).getTitle());
        }
        TextView version = screen.findViewById(R.id.txtVersion);
        if (version != null && version.getText().length() > 0) {
            System.out.println("  " + version.getText());
        }
        WebView web = screen.findViewById(R.id.webview);
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
        }
        Deque<IntentForResult> opened = new ArrayDeque<>();
        // Each call hands back a recorded request only once, so a screen's requests are printed
        // once. Pushing them reverses the order, so they print oldest first and started ends on
        // the newest.
        for (IntentForResult request; (request = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            opened.push(request); // the record gives the latest first
        }
        for (IntentForResult request : opened) {
            started = request;
            Intent intent = request.intent;
            // Each entry is named by the component's short class name, else by its action, e.g.
            // "opens android.intent.action.DIAL tel:5550100".
            StringBuilder line = new StringBuilder("  opens " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()));
            if (intent.getData() != null) {
                line.append(' ').append(intent.getData());
            }
            Bundle extras = intent.getExtras();
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                Object value = extras.get(key);
                // Array extras print their elements through Arrays.toString. Other values print
                // through append, which writes a null as "null".
                line.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            System.out.println(line);
        }
        if (screen.isFinishing()) {
            System.out.println("  (closed, result " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "OK" : "canceled") + ")");
        }
    }

    private static boolean clickItem(Activity screen, String title) {
        ListView list = list(screen);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ScreenElement) list.getAdapter().getItem(i)).getTitle())) {
                // The position doubles as the row id, and the view is null. The result is false
                // when the list has no item listener, so the lookup goes on to buttons.
                return list.performItemClick(null, i, i);
            }
        }
        return false;
    }

    private static boolean clickButton(Activity screen, String title) {
        // Views are visited parent first. isShown skips buttons that are hidden themselves or sit
        // under a hidden parent.
        for (View view : views(screen.getWindow().getDecorView())) {
            if (view instanceof Button && view.isShown() && title.contentEquals(((Button) view).getText())) {
                return view.performClick();
            }
        }
        return false;
    }

    private static boolean clickMenu(Activity screen, String title) {
        // A fresh RoboMenu filled by onCreateOptionsMenu holds the items the screen offers now.
        // onPrepareOptionsMenu is not called.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // This returns true even when onOptionsItemSelected declines, so a matched item is
                // never reported as "nothing called".
                return screen.onOptionsItemSelected(menu.getItem(i)) || true;
            }
        }
        return false;
    }

    /**
     * The first ListView in parent-first order, or null. run treats a screen with no list as shown
     * at once.
     */
    private static ListView list(Activity screen) {
        for (View view : views(screen.getWindow().getDecorView())) {
            if (view instanceof ListView) {
                return (ListView) view;
            }
        }
        return null;
    }

    private static List<View> views(View view) {
        List<View> all = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    private static List<String> property(String name) {
        String value = System.getProperty(name, "");
        // An unset or empty property gives no entries. Otherwise each comma-separated part is one
        // entry, kept as written.
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
