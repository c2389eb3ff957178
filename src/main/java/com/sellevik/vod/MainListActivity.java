package com.sellevik.vod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.SelleVikBaseActivity;

/**
 * An activity representing a list of Main. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link MainDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link MainListFragment} and the item details
 * (if present) is a {@link MainDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link MainListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class MainListActivity extends SelleVikBaseActivity
        implements MainListFragment.Callbacks {
    
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean twoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception is logged and swallowed. twoPane may already be true if the cast or the
        // call on the list fragment fails.
        try {
            setContentView(R.layout.activity_main_list);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(ApiConstants.AccountSettings.getRentalInfo());

            // Two-pane mode depends only on whether the inflated layout has the detail container.
            // The cast assumes main_list holds a MainListFragment.
            if (findViewById(R.id.main_detail_container) != null) {
                // The detail container view will be present only in the
                // large-screen layouts.
                // If this view is present, then the
                // activity should be in two-pane mode.
                twoPane = true;

                // In two-pane mode, list items should be given the
                // 'activated' state when touched.
                ((MainListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.main_list))
                        .setActivateOnItemClick(true);
            }
        } catch (Exception ex) {
            Log.e("MainListActivity", "Exception", ex);
        }
    }

    /**
     * Callback method from {@link MainListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onCategorySelected(String id, boolean categorySelected) {
        try {
            // In two-pane mode every selection replaces the detail fragment, whether or not it is
            // a category.
            if (twoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                arguments.putString("item_id", id);
                MainDetailFragment fragment = new MainDetailFragment();
                fragment.setArguments(arguments);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();


                // Replace rather than add, so the container never holds more than one detail
                // fragment.
                transaction.replace(R.id.main_detail_container, fragment);

                transaction.commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item ID.
                if (!categorySelected) {
                    // Reached only for non-category selections. Category selections open nothing
                    // in single-pane mode.
                    Intent detailIntent = new Intent(this, MainDetailActivity.class);
                    detailIntent.putExtra("item_id", id);
                    startActivity(detailIntent);
                }
            }
        } catch (Exception ex) {
            Log.e("MainListActivity", "Exception in IO Thread", ex);
        }
    }
}
