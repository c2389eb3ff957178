/*
 * Shows a BuyingOptionsFragment and gives the screen's buttons somewhere to go. An optional custom
 * description is passed from the intent to the fragment under the same key. The public handlers
 * take a View, so they can be bound as layout click handlers. One opens the Google in-app purchase
 * list and another opens the web cart in WebBrowserActivity. Pressing up simply finishes the
 * activity.
 */
package com.sellevik.vod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.sellevik.vod.utility.ApiConstants;

public class BuyingOptionsActivity extends ActionBarActivity {

    /**
     * This one key names both the incoming intent extra and the fragment argument.
     */
    public static String CUSTOM_DESCRIPTION_EXTRA = "buying_options_custom_description";
    
    private static String TAG = "BuyingOptionsActivitiy";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_buying_options);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());

            // During initial setup, plug in the fragment.
            if (null == savedInstanceState) {
                // A fragment is only added on first creation; after recreation the fragment
                // manager restores the one already present.
                Intent intent = this.getIntent();
                if (null != intent) {
                    BuyingOptionsFragment fragment = new BuyingOptionsFragment();

                    // Without the extra the fragment gets no arguments Bundle at all, so it must
                    // handle getArguments() returning null.
                    if (intent.hasExtra(CUSTOM_DESCRIPTION_EXTRA)) {
                        String buyingDescription = intent.getStringExtra(CUSTOM_DESCRIPTION_EXTRA);
                        Bundle arguments = new Bundle();
                        arguments.putString(CUSTOM_DESCRIPTION_EXTRA, buyingDescription);
                        fragment.setArguments(arguments);
                    }

                    getSupportFragmentManager().beginTransaction().add(R.id.buying_options_container, fragment).commit();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        setContentView(R.layout.activity_buying_options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes here, with no task-root relaunch as in the other screens.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void displayInAppScreen(View v) {
        // RestoreOperation is passed as false to the purchase list screen.
        Intent intent = new Intent(BuyingOptionsActivity.this, BuyListActivityGoogle.class);
        intent.putExtra("RestoreOperation", false);
        startActivity(intent);
    }

    public void displayAirTimeScreen(View v) {
    }

    public void displayWebBrowserScreen(View v) {
        // The browser receives ApiConstants.cartUrl under the url_string extra.
        Intent intent = new Intent(BuyingOptionsActivity.this, WebBrowserActivity.class);
        intent.putExtra("url_string", ApiConstants.cartUrl);
        startActivity(intent);
    }
}
