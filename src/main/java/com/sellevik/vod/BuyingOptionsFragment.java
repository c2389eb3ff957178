/*
 * Shows the buying-options layout and, when the arguments carry
 * BuyingOptionsActivity.CUSTOM_DESCRIPTION_EXTRA, fills and reveals the custom description field.
 * It also reads the network country code from TelephonyManager for logging. All work happens in
 * onCreateView, where any exception is logged and the view inflated so far is returned.
 */
package com.sellevik.vod;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BuyingOptionsFragment extends Fragment
{
	private static String TAG = "BuyingOptionsFragment";

	/**
	 * The fragment's content view, which this fragment manages.
	 */
	View rootView;
	FragmentActivity activity;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public BuyingOptionsFragment() 
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		try {
			activity = getActivity();
			rootView = inflater.inflate(R.layout.fragment_buying_options, container, false); 
			
			// Without arguments or without the extra, the description field keeps the visibility
			// set in the layout.
			if (getArguments() != null) {
				if (getArguments().containsKey(BuyingOptionsActivity.CUSTOM_DESCRIPTION_EXTRA)) {
					String description = getArguments().getString(BuyingOptionsActivity.CUSTOM_DESCRIPTION_EXTRA);
					
					TextView customDescriptionField = (TextView)rootView.findViewById(R.id.custom_description);
					customDescriptionField.setText(description);
					customDescriptionField.setVisibility(View.VISIBLE);
				}
			}
			
			TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The country ISO is upper-cased and trimmed, then only logged.
			String countryCode = tm.getNetworkCountryIso().toUpperCase().trim();
			Log.d(TAG, "Country ID: " + countryCode);
			
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		
		return rootView;
	}

}
