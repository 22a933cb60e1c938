/*
 * Binds the web screen's layout: a RelativeLayout root holding the WebView and its ProgressBar,
 * each looked up once when inflate builds the binding.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quamelia.R;

/** View binding of layout/activity_webview, written as the Android Gradle plugin would generate it. */
public final class ActivityWebviewBinding {

    private final RelativeLayout rootView;
    public final WebView webview;
    public final ProgressBar pBar;

    private ActivityWebviewBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout lacks the id, so a renamed id shows up as a
        // null field.
        this.webview = rootView.findViewById(R.id.webview);
        this.pBar = rootView.findViewById(R.id.pBar);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
        // Inflated unattached, like ActivityHomeBinding; the caller attaches getRoot.
        return new ActivityWebviewBinding((RelativeLayout) inflater.inflate(R.layout.activity_webview, null, false));
    }
}
