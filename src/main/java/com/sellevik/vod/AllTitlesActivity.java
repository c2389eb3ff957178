/*
 * Hosts an AllTitlesFragment in the all-titles container. The feed URL, sub-category title and id,
 * and an optional channel position are copied from the launching intent into the fragment's
 * arguments. The action bar shows an up arrow and a subtitle taken from the account's rental info.
 * Pressing up closes the screen, and calls relaunchApp first when this activity is the root of its
 * task.
 */
package com.sellevik.vod;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.SelleVikBaseActivity;

public class AllTitlesActivity extends SelleVikBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the screen is logged and swallowed, so the activity stays
        // open, possibly with an empty container.
        try {
            setContentView(R.layout.activity_all_titles);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
            
            // During initial setup, plug in the fragment.
            if (savedInstanceState == null) {
                // This runs only on first creation, because on recreation the fragment manager
                // restores the fragment it already holds, and adding another would put a second
                // copy in the container.
                Intent intent  = this.getIntent();
                Bundle extras  = intent.getExtras(); 
                // If the intent carries no extras at all, no fragment is added.
                if (null != extras) {
                    Bundle arguments = new Bundle();
                    // A missing string extra becomes a null argument under the same key.
                    arguments.putString("all_titles_feed", intent.getStringExtra("all_titles_feed"));
                    arguments.putString("all_sub_category_title", intent.getStringExtra("all_sub_category_title"));
                    arguments.putString("all_titles_sub_category_id", intent.getStringExtra("all_titles_sub_category_id"));
                    
                    // The position is copied only when present, so the fragment can tell a channel
                    // launch from ChannelsActivity by whether the key exists, not by the default
                    // 0.
                    if (extras.containsKey("channel_position")) {
                        arguments.putInt("channel_position", intent.getIntExtra("channel_position", 0));
                    }
                    
                    AllTitlesFragment fragment = new AllTitlesFragment();
                    fragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
			            .add(R.id.all_titles_container, fragment)
			            .commit();
                }
            }
        } catch (Exception e) {
            Log.e("AllTitlesActivity", "Exception", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When this activity is the task root, relaunch the app before finishing.
            if(this.isTaskRoot()) {
                relaunchApp(); 
                finish();
            } else {
                finish();
            }
            return true;
        }
        // Any item other than up is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
