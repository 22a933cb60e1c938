/*
 * Shows the page named by the intent's "page" extra as a tappable list. It uses the saved copy
 * when FileHandler has one and otherwise downloads it behind a progress dialog. Taps go to
 * handleEvent in BasicActivity, so landing items open the same kinds of screens as home items.
 */
package com.quamelia;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.FileHandler;

/** A landing page: another page's elements shown as a list, as home shows its own. */
public class LandingActivity extends BasicActivity {

    private String page;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any load so that hasData, setupData and the list all refer to the same
        // page.
        page = getIntent().getStringExtra("page");
        setTitle(getIntent().getStringExtra("title"));
        listView = new ListView(this);
        setContentView(listView);

        // A saved copy is shown without contacting the server; only a missing or unreadable one
        // triggers a download.
        Screen screen = new FileHandler(this).getScreen(page);
        if (screen != null) {
            show(screen);
        } else {
            setupInitialData(page, true);
        }
    }

    @Override
    protected boolean hasData() {
        // Reparses the file on each call; true means a usable saved copy exists.
        return new FileHandler(this).getScreen(page) != null;
    }

    @Override
    protected void setupData(String page) {
        // Reached only after setupInitialData saved the page, so this reads the fresh copy back
        // from storage.
        show(new FileHandler(this).getScreen(page));
    }

    private void show(Screen screen) {
        setupBackground(listView);
        // A new adapter replaces any earlier list each time a page is shown.
        final ScreenAdapter adapter = new ScreenAdapter(this, screen.getScreenElements());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                handleEvent((ScreenElement) adapter.getItem(position));
            }
        });
    }

    /**
     * Null means setupBackground leaves the list's background unchanged.
     */
    @Override
    protected String getBackgroundFileName() {
        return null;
    }
}
