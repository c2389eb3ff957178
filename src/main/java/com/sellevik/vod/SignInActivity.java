package com.sellevik.vod;

import android.os.Bundle;

import com.sellevik.vod.utility.SelleVikBaseActivity;

/**
 * Hosts the sign-in form (SignInFragment) and enables the Up arrow in the action bar.
 */
public class SignInActivity extends SelleVikBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SignInFragment()).commit();
		}
	}
}
