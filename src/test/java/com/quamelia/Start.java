package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The start, not a test (the plain test run leaves it out; the README gives its command): the app
 * on Robolectric as its host. It starts HomeActivity from the launcher intent, lets the app work
 * until the first page shows and prints what the screen shows. The user's hand, when asked:
 * -Dtap=Title,Title... taps those list items, buttons or menu items in turn on the newest screen;
 * -Dlogin=user:password,... answers each "Members Only Area" dialog in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Deque<String> logins = new ArrayDeque<>(property("login"));
    private int toasts;
    private Intent started;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        Activity screen = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        run(screen);
        for (String title : property("tap")) {
            screen = tap(screen, title);
        }
    }

    private Activity tap(Activity screen, String title) throws Exception {
        System.out.println("> tap " + title);
        started = null;
        if (!clickItem(screen, title) && !clickButton(screen, title) && !clickMenu(screen, title)) {
            System.out.println("  nothing called '" + title + "' on this screen");
            return screen;
        }
        run(screen);
        if (started == null || started.getComponent() == null
                || !started.getComponent().getPackageName().equals(screen.getPackageName())) {
            return screen;
        }
        Intent request = started;
        Activity next = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
                .asSubclass(Activity.class), request).setup().get();
        run(next);
        if (next.isFinishing()) {
            // the system hands the closed screen's result back to the one that started it
            shadowOf(screen).receiveResult(request, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
            run(screen);
            return screen;
        }
        return next;
    }

    /** Lets the main looper and the app's threads work until the screen shows its page or a message (10 s at most), then 2 s more; prints the screen. */
    private void run(Activity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int toastsBefore = toasts;
        boolean shown = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            answerLogin();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!shown && (list(screen) == null || list(screen).getAdapter() != null || toasts > toastsBefore)) {
                shown = true;
                end = Math.min(end, System.currentTimeMillis() + 2000);
            }
            Thread.sleep(50);
        }
        print(screen);
    }

    private void answerLogin() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing() && !logins.isEmpty()
                && "Members Only Area".contentEquals(shadowOf(dialog).getTitle())) {
            String[] login = logins.poll().split(":", 2);
            System.out.println("  login as " + login[0]);
            ((EditText) dialog.findViewById(R.id.etUsername)).setText(login[0]);
            ((EditText) dialog.findViewById(R.id.etPassword)).setText(login[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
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
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + (shadowOf(dialog).getMessage() != null ? ": " + shadowOf(dialog).getMessage() : ""));
        }
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; started = intent) {
            StringBuilder line = new StringBuilder("  opens " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()));
            if (intent.getData() != null) {
                line.append(' ').append(intent.getData());
            }
            Bundle extras = intent.getExtras();
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                Object value = extras.get(key);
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
                return list.performItemClick(null, i, i);
            }
        }
        return false;
    }

    private static boolean clickButton(Activity screen, String title) {
        for (View view : views(screen.getWindow().getDecorView())) {
            if (view instanceof Button && view.isShown() && title.contentEquals(((Button) view).getText())) {
                return view.performClick();
            }
        }
        return false;
    }

    private static boolean clickMenu(Activity screen, String title) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return screen.onOptionsItemSelected(menu.getItem(i)) || true;
            }
        }
        return false;
    }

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
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
