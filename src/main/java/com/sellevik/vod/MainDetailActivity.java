package com.sellevik.vod;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.SelleVikBaseActivity;

/**
 * An activity representing a single Main detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link MainListActivity}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link MainDetailFragment}.
 */
public class MainDetailActivity extends SelleVikBaseActivity {
    /**
     * Tag for the subtitle log below. The exception log uses the same text as a literal.
     */
    static  String logTag = "MainDetailActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged and swallowed, leaving the activity open with
        // whatever was set up before the failure.
        try {

            setContentView(R.layout.activity_main_detail);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());
            
            Log.d(logTag, "Sub Title: " + ApiConstants.AccountSettings.getRentalInfo());
            // savedInstanceState is non-null when there is fragment state
            // saved from previous configurations of this activity
            // (e.g. when rotating the screen from portrait to landscape).
            // In this case, the fragment will automatically be re-added
            // to its container so we don't need to manually add it.
            if (savedInstanceState == null) {
                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                Intent intent = getIntent();
                // item_id is passed through unchanged and is null when the extra is absent.
                if (intent != null) {

                    Bundle arguments = new Bundle();
                    arguments.putString("item_id", intent.getStringExtra("item_id"));
                    MainDetailFragment fragment = new MainDetailFragment();
                    fragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.main_detail_container, fragment)
                            .commit();
                }
            }
        }
        catch(Exception ex ){
            Log.e("MainDetailActivity", "Exception", ex);
        }
    }
}
