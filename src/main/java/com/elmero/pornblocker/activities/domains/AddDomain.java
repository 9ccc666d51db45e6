/*
 * Lets the user type a site and adds it to the allowed or blocked list, picked by the "type" extra
 * the launching fragment sets. onCreate points arrayList at the matching static list in Storage,
 * so the save item's listener appends to that very list, writes it back through Storage and
 * finishes. The list fragments show the new entry when they resume. Input that matches an existing
 * entry or fails URL validation is refused, and the screen stays open with an error on the field.
 */
package com.elmero.pornblocker.activities.domains;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Utils;

import java.util.ArrayList;

public class AddDomain extends AppCompatActivity {

    /**
     * "good" selects Storage.GoodDomains, and any other value selects Storage.BadDomains.
     */
    private String type;

    /**
     * This is the Storage list itself, not a copy, so the add() in the save listener changes what
     * every screen reading Storage sees.
     */
    private ArrayList<Domain> arrayList;

    private TextInputEditText domainInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_add_domain);

        // The launching intent must carry extras with a "type" entry. Both list fragments set it
        // to "good" or "bad".
        Bundle bundle = this.getIntent().getExtras();
        this.type = bundle.getString("type");

        this.domainInput = (TextInputEditText) findViewById(R.id.input_domain);

        // Runs before Storage.GoodDomains or BadDomains is read below.
        Storage.LoadOptions(this);

        this.arrayList = this.type.equals("good") ? Storage.GoodDomains : Storage.BadDomains;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        {
            final Context ctx = this;

            // The save action is handled by this listener. onOptionsItemSelected only acts on the
            // home button.
            MenuItem menuitem = menu.add(Menu.NONE, 1000, Menu.NONE, R.string.save);
            MenuItemCompat.setShowAsAction(menuitem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    String url = domainInput.getText().toString();

                    // The typed text is reduced to its lower-case host, as the stored entries are by
                    // Domain.equals, so a scheme or other letter case is still a duplicate.
                    if (arrayList.contains(new Domain(Utils.getDomainFromUrl(url.toLowerCase())))) {
                        domainInput.setError(getString(R.string.url_already_exists));
                        domainInput.requestFocus();
                        return false;
                    }

                    if (!url.contains("http://") && !url.contains("https://")) {
                        url = "https://" + url;
                    }

                    if (!Utils.isValidUrl(url)) {
                        domainInput.setError(getString(R.string.not_valid_url));
                        domainInput.requestFocus();
                        return false;
                    }

                    // What is stored is the result of GetProtocolHostFromUrl on the lower-cased
                    // URL, not the raw input.
                    arrayList.add(new Domain(Utils.GetProtocolHostFromUrl(url.toLowerCase())));

                    // Writes the whole list back; only "good" or "bad" leads to a save.
                    if (type.equals("good")) {
                        Storage.setGoodDomains(arrayList, ctx);
                    } else if (type.equals("bad")) {
                        Storage.setBadDomains(arrayList, ctx);
                    }

                    // Reached only after a successful save. The earlier false returns leave the
                    // screen open with the error shown.
                    Back();

                    return true;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives here as android.R.id.home and closes the
        // screen.
        if (id == android.R.id.home){
            Back();
        }
        return super.onOptionsItemSelected(item);
    }

    private void Back(){
        this.finish();
    }
}
