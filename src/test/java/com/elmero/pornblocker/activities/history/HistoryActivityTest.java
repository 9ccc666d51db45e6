/*
 * Checks that HistoryActivity lists stored blocked visits with the newest first, and that its
 * delete-all action empties both storage and the list. Two entries are stored with different times
 * before the activity is built. The first row's domain name and the empty-state view are then
 * checked.
 */
package com.elmero.pornblocker.activities.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Test
    public void listsBlockedVisitsNewestFirstAndDeletesAll() {
        TestSupport.resetStorage();
        Application app = RuntimeEnvironment.getApplication();
        // Entries are stored oldest first, at times 1000 and 2000. The row at position 0 is
        // expected to be the later one, so the list is ordered by time, not by insertion.
        Storage.addHistory(new History("https://old.example", "old.example", "Blocked", 1000), app);
        Storage.addHistory(new History("https://new.example", "new.example", "Blocked", 2000), app);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Runs pending main-thread work so the list has bound its rows before row 0 is read.
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.history_list);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.domain_name);
        assertEquals("new.example", first.getText().toString());

        // The delete-all item in the action bar.
        activity.findViewById(1000).performClick();
        // After delete-all, storage has no history and the empty-list view is visible.
        assertTrue(Storage.getHistory(app).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_no_domains).getVisibility());
    }
}
