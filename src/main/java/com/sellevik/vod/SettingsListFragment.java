/*
 * Shows account settings as a single-choice list and answers each choice with a dialog. onCreate
 * builds an adapter over the shared QualityOptions.qualities list, and populateItems refills that
 * list with settings entries that each carry a string resource id, which onListItemClick compares
 * to tell the choices apart. Credit lookup and device unlinking run in AsyncTasks: onPreExecute
 * shows a progress dialog, doInBackground calls the server helper, and onPostExecute shows the
 * result. onPause and onDestroy dismiss any dialogs still open. A confirmed, successful unlink
 * wipes the saved preferences, schedules a relaunch through an alarm and exits the process.
 */
package com.sellevik.vod;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.ApiConstants.AccountSettings;
import com.sellevik.vod.utility.QualityOptions;
import com.sellevik.vod.utility.QualityOptions.VideoQuality;

import java.text.SimpleDateFormat;

/**
 * A list fragment showing the account settings items. The selected item is shown in the 'activated' state.
 */
public class SettingsListFragment extends ListFragment {
	// ===========================================================
	// Fields
	// ===========================================================
	FragmentActivity activity;
	/**
	 * Each dialog is kept in a field only so onPause can dismiss it; null means it has not been
	 * shown yet.
	 */
	AlertDialog connectivityDialog = null;
	AlertDialog userNameDialog = null;
	AlertDialog anonymousUserNameDialog = null;
	AlertDialog subscriptionDialog = null;
	AlertDialog unlinkDialog = null;
	AlertDialog creditsDialog = null;
	AlertDialog unlinkResultDialog = null;
	/**
	 * Progress dialogs stay up until their task's onPostExecute or onDestroy dismisses them.
	 */
	ProgressDialog creditsProgressDialog;
	ProgressDialog unlinkProgressDialog;
	/**
	 * Built in onCreate over QualityOptions.qualities, which populateItems fills directly before
	 * calling notifyDataSetChanged.
	 */
	ArrayAdapter<VideoQuality> adapter;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position.
	 */
	private static final String STATE_ACTIVATED_ITEM_POSITION = "activated_position";

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			activity = this.getActivity();
			// From Honeycomb on, the selected row is shown through the activated state; older
			// releases use a checked-item layout instead.
			final int layoutID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.layout.my_simple_list_item_activated_1 : R.layout.my_simple_list_item_checked);
			adapter = new ArrayAdapter<VideoQuality>(activity, layoutID, QualityOptions.qualities);
			setListAdapter(adapter);
			// populateItems must run after the adapter exists, because its first step clears the
			// adapter; an exception here is only logged, so the list keeps whatever entries it had
			// by then.
			populateItems();
		} catch (final Exception e) {
			Log.e("SettingsListFragment", "Exception in IO Thread", e);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On first creation there is nothing to restore; otherwise the saved row is checked again
		// now that the list view exists.
		if (savedInstanceState != null) {
			try {
				if (savedInstanceState.containsKey(STATE_ACTIVATED_ITEM_POSITION)) {
					this.mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_ITEM_POSITION);
					this.highlightItem(this.mActivatedPosition);
				}
			} catch (final Exception e) {
				Log.e("SettingsListFragment", "Exception", e);
			}
		}
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		super.onListItemClick(listView, view, position, id);
		if (position != ListView.INVALID_POSITION)
			try {
				// When offline, the tap only shows the no-connectivity dialog and neither
				// highlights the row nor acts on it; passing false keeps the screen open when that
				// dialog is closed.
				if (checkConnectivity(false)) {
					this.highlightItem(position);
					// The quality id is the string resource id that populateItems gave the entry,
					// which is what each branch below compares against.
					final int selectedItemID = ((VideoQuality) this.getListAdapter().getItem(position)).getQualityId();
					if (selectedItemID == R.string.settings_item_show_user_name) {
						// Anonymous users get the anonymous wording. Both messages show
						// getUserName().
						if (AccountSettings.getAnonymousUser())
							anonymousUserNameDialog = new AlertDialog.Builder(activity).setTitle(getString(R.string.show_user_name_title))
									.setMessage(getString(R.string.show_user_name_message_anonymous, AccountSettings.getUserName())).setCancelable(false)
									.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
						else
							userNameDialog = new AlertDialog.Builder(activity).setTitle(getString(R.string.show_user_name_title))
									.setMessage(getString(R.string.show_user_name_message, AccountSettings.getUserName())).setCancelable(false)
									.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
					} else if (selectedItemID == R.string.settings_item_show_availabe_credits)
						// Check available credit
						new CreditsTask().execute();
					else if (selectedItemID == R.string.settings_item_show_subcription_status) {
						String title = "";
						String message = "";
						// When the portal is enabled, the stored expiry value is cut to its first
						// ten characters, the length of a yyyy-MM-dd date; a shorter value makes
						// substring throw, the outer catch only logs it, and no dialog appears.
						boolean isActive = AccountSettings.getPortalEnabled();
						if (isActive) {
							title = getString(R.string.active_subcription_title);
							final SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
							Log.d("SettingsListFragment", "Subscription Expiry Date: " + AccountSettings.getSubscriptionExpireDate());
							message = getString(R.string.active_subscription_message, AccountSettings.getSubscriptionExpireDate().substring(0,10));
						} else if (!isActive) {
							// A non-empty message from the account settings gets its matching
							// title; an empty message falls back to the generic no-subscription
							// title and text.
							message = AccountSettings.getSubscriptionMessage(getResources());
							if (!message.equals(""))
								title = AccountSettings.getSubscriptionTitle(getResources());
							else {
								title = getString(R.string.no_subcription_title);
								message = getString(R.string.no_subcription_message);
							}
						}
						// Every branch above ends by filling both title and message, so one
						// builder serves them all.
						subscriptionDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
								.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, null).show();
					} else if (selectedItemID == R.string.settings_item_unlink_your_device)
						// Show device unlink information and dissociate device
						unlinkDialog = new AlertDialog.Builder(activity).setTitle(R.string.unlink_device_confirmation_title)
								.setMessage(R.string.unlink_device_confirmation_message).setIcon(R.drawable.ic_launcher)
								.setPositiveButton(getString(R.string.unlink_device_confirmation_button), new DialogInterface.OnClickListener() {
									// Unlinking starts only after the user confirms; Cancel just
									// closes the dialog.
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										// Start unlinking the device
										new UnlinkDeviceTask().execute();
									}
								}).setNegativeButton(R.string.button_cancel, null).show();
				}
			} catch (final Exception e) {
				Log.e("SettingsListFragment", "Exception in IO Thread", e);
			}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	private void highlightItem(final int position) {
		// INVALID_POSITION unchecks the row that was active, while any other position checks its
		// row; storing the position afterwards is what lets a later reset find the row to uncheck.
		if (position == ListView.INVALID_POSITION)
			// Reset the active list item.
			this.getListView().setItemChecked(this.mActivatedPosition, false);
		else
			this.getListView().setItemChecked(position, true);
		this.mActivatedPosition = position;
	}

	private void populateItems() {
		// Clearing first keeps a repeated call from adding the entries twice.
		adapter.clear();
		// Add show user name button
		final VideoQuality showUserNameEntry = new VideoQuality(R.string.settings_item_show_user_name, getString(R.string.settings_item_show_user_name));
		QualityOptions.qualities.add(showUserNameEntry);
		// Add show remaining credits button
		final VideoQuality showRemainingCreditsEntry = new VideoQuality(R.string.settings_item_show_availabe_credits, getString(R.string.settings_item_show_availabe_credits));
		QualityOptions.qualities.add(showRemainingCreditsEntry);
		// Add view subscription status button
		final VideoQuality showSubscriptionStatusEntry = new VideoQuality(R.string.settings_item_show_subcription_status, getString(R.string.settings_item_show_subcription_status));
		QualityOptions.qualities.add(showSubscriptionStatusEntry);
		// Add unlink device button when the device is linked
		final boolean isMobileLinked = AccountSettings.getLinkedDevice();
		final boolean isAnonymous = AccountSettings.getAnonymousUser();
		// The unlink item is offered only to linked devices of non-anonymous users.
		if (isMobileLinked && !isAnonymous) {
			final VideoQuality unlinkDeviceEntry = new VideoQuality(R.string.settings_item_unlink_your_device, getString(R.string.settings_item_unlink_your_device));
			QualityOptions.qualities.add(unlinkDeviceEntry);
		}
		// The list changed without going through the adapter's own add, so the adapter must be
		// told to redraw.
		adapter.notifyDataSetChanged();
	}

	private float getAvailableCredits() {
		// Called by CreditsTask.doInBackground, so the balance request runs off the main thread.
		return SelleVikHelper.getUserBalance(AccountSettings.getCachedUserId());
	}

	private boolean requestUnlink() {
		final String deviceSerial  = ApiConstants.getDeviceSerial(activity);
		// Called by UnlinkDeviceTask.doInBackground; returns the helper's answer for the cached
		// user id, device type and this device's serial.
		return SelleVikHelper.unlinkDevice(AccountSettings.getCachedUserId(), ApiConstants.deviceTypeQuery, deviceSerial);
	}

	private void clearSavedLogin() {
		final SharedPreferences preferences = activity.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove(ApiConstants.userIdKey);
		editor.remove(ApiConstants.registrationCodeKey);
		editor.remove(ApiConstants.deviceSerialKey);
		// clear() makes the commit empty the whole preference file, which also covers the three
		// removals above; commit writes synchronously, so the data is gone before the restart that
		// follows.
		editor.clear();
		editor.commit();
	}

	@Override
	public void onDestroy() {
		// Progress dialogs left open because the activity was finishing when a task ended are
		// closed here.
		dismissProgressDialog(creditsProgressDialog);
		dismissProgressDialog(unlinkProgressDialog);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// These dialogs are closed on pause, and nothing in this fragment shows them again
		// afterward.
		dismissDialog(this.connectivityDialog);
		dismissDialog(this.userNameDialog);
		dismissDialog(this.anonymousUserNameDialog);
		dismissDialog(this.subscriptionDialog);
		dismissDialog(this.unlinkDialog);
		dismissDialog(this.creditsDialog);
		dismissDialog(this.unlinkResultDialog);
	}

	private void dismissDialog(final AlertDialog dialog) {
		// Any exception raised while dismissing is swallowed, so closing dialogs can never break
		// the lifecycle callback that calls this.
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (final Exception e) {
			// Do nothing
		}
	}

	private void dismissProgressDialog(final ProgressDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (final Exception e) {
			// Do nothing
		}
	}

	private boolean checkConnectivity(final boolean finishOnDismiss) {
		// Returns NetworkUtils' answer unchanged; when offline it also shows a non-cancelable
		// dialog whose OK finishes the activity only if finishOnDismiss is true.
		boolean isConnected = NetworkUtils.isConnected(activity);
		if (isConnected)
			isConnected = true;
		else {
			isConnected = false;
			connectivityDialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.no_connectivity_message)).setCancelable(false).setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (finishOnDismiss)
								SettingsListFragment.this.activity.finish();
						}
					}).show();
		}
		return isConnected;
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private class CreditsTask extends AsyncTask<Void, Void, Float> {
		@Override
		protected void onPreExecute() {
			// Show credit retrieval messages
			creditsProgressDialog = ProgressDialog.show(activity, "", getString(R.string.showing_available_credits), true, false);
		}

		@Override
		protected Float doInBackground(final Void... params) {
			// getAvailableCredits returns a primitive float, so the boxed result here is never
			// null.
			return getAvailableCredits();
		}

		@Override
		protected void onPostExecute(final Float credit) {
			// A fragment detached meanwhile (screen turned or closed) has no window for the answer.
			if (!isAdded())
				return;
			// Show the credit amount
			final String title = getString(R.string.show_available_credits_title);
			// Float.toString renders, for example, 12.5f as "12.5" and 10f as "10.0" before it is
			// put into the message.
			final String message = getString(R.string.show_available_credits_message, Float.toString(credit));
			creditsDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok, null).show();
			// If the activity is finishing, the progress dialog is left for onDestroy to close.
			if (activity.isFinishing()) {
				return;
			} else {
				dismissProgressDialog(creditsProgressDialog);
				return;
			}
		}
	}

	private class UnlinkDeviceTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Show unlinking messages
			unlinkProgressDialog = ProgressDialog.show(activity, "", getString(R.string.unlinking_device), true, false);
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			// The boolean from requestUnlink is boxed, so onPostExecute never receives null.
			return requestUnlink();
		}

		@Override
		protected void onPostExecute(final Boolean requestSuccessful) {
			// A fragment detached meanwhile (screen turned or closed) has no window for the answer.
			if (!isAdded())
				return;
			// If request was successful, clear saved login and restart the app
			final String title;
			final String message;
			// The title and message pair is chosen once here and shared by the single dialog
			// below.
			if (requestSuccessful) {
				title = getString(R.string.unlink_device_successful_title);
				message = getString(R.string.unlink_device_successful_message);
			} else {
				title = getString(R.string.unlink_device_unsuccessful_title);
				message = getString(R.string.unlink_device_unsuccessful_message);
			}
			unlinkResultDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false).setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Only success clears the login and restarts; after a failure, OK just
							// closes the dialog.
							if (requestSuccessful) {
								// Clear user credentials
								clearSavedLogin();
								// Restart app
								final Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
								// The app's own launch intent is wrapped so the alarm can start it
								// after this process has ended.
								final PendingIntent pi = PendingIntent.getActivity(activity, 123456, i, Intent.FLAG_ACTIVITY_NEW_TASK);
								final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
								// The launch is scheduled 100 ms ahead, then System.exit ends the
								// process, so the app comes back fresh with its preferences
								// cleared.
								alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pi);
								System.exit(0);// Force exit
							}
						}
					}).show();
			// If the activity is finishing, the progress dialog is left for onDestroy to close.
			if (activity.isFinishing()) {
				return;
			} else {
				dismissProgressDialog(unlinkProgressDialog);
				return;
			}
		}
	}
}
