/*
 * Covers adding domains through AddDomain and managing them in DomainsActivity. The "type" extra
 * decides whether an entry goes to the bad or the good list. Input is checked for being empty,
 * valid and a duplicate before it is saved. The list screen shows two tabs and removes an entry
 * from storage. Each test finishes by resetting Storage and calling LoadOptions, so the lists it
 * checks are the persisted ones.
 */
package com.elmero.pornblocker.activities.domains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DomainsTest {
    private Application app;

    /**
     * Runs before each test, so both domain lists start empty; the second test depends on this to
     * find the good list empty.
     */
    @Before
    public void setUp() {
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens AddDomain for one list type, types the text and presses save. It returns null when the
     * activity finishes, meaning the entry was accepted; otherwise it returns the error shown on
     * the input.
     */
    private String add(String type, String text) {
        Intent intent = new Intent(app, AddDomain.class).putExtra("type", type);
        AddDomain activity = Robolectric.buildActivity(AddDomain.class, intent).setup().get();
        TextInputEditText input = activity.findViewById(R.id.input_domain);
        input.setText(text);
        shadowOf(activity.getMainLooper()).idle();
        // The save item in the action bar.
        activity.findViewById(1000).performClick();
        return activity.isFinishing() ? null : input.getError().toString();
    }

    private static List<String> urls(List<Domain> domains) {
        List<String> urls = new ArrayList<>();
        for (Domain d : domains) urls.add(d.getUrl());
        return urls;
    }

    @Test
    public void addRefusesEmptyInvalidAndDuplicateAndSavesToItsList() {
        // Empty text and text with spaces both give the not-valid error, and neither is saved.
        assertEquals(app.getString(R.string.not_valid_url), add("bad", ""));
        assertEquals(app.getString(R.string.not_valid_url), add("bad", "not a domain"));
        assertEquals(null, add("bad", "Example.com/page"));
        assertEquals(app.getString(R.string.url_already_exists), add("bad", "example.com"));
        // A good-list entry that already has a scheme is kept as written, and it goes to
        // GoodDomains, not BadDomains.
        assertEquals(null, add("good", "https://school.example.org"));

        TestSupport.resetStorage();
        Storage.LoadOptions(app);
        assertEquals(List.of("https://example.com"), urls(Storage.BadDomains));
        assertEquals(List.of("https://school.example.org"), urls(Storage.GoodDomains));
    }

    @Test
    public void screenShowsBothTabsAndDeletesAnEntry() {
        // Loopback addresses, since the list loads each entry's favicon.
        Storage.setBadDomains(List.of(new Domain("https://127.0.0.2"), new Domain("https://127.0.0.3")), app);
        DomainsActivity activity = Robolectric.buildActivity(DomainsActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(app.getString(R.string.black_list), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.white_list), tabs.getTabAt(1).getText().toString());

        RecyclerView list = activity.findViewById(R.id.black_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Removes the first row of the black list; after reloading, only the second address
        // remains and the white list is untouched.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_image_button).performClick();
        shadowOf(activity.getMainLooper()).idle();

        TestSupport.resetStorage();
        Storage.LoadOptions(app);
        assertEquals(List.of("https://127.0.0.3"), urls(Storage.BadDomains));
        assertTrue(Storage.GoodDomains.isEmpty());
    }
}
