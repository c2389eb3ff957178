/*
 * Shows a sign-in form, checks connectivity and the two text fields on the UI thread, then runs
 * the credential check and device registration in a background task and reports the outcome in a
 * dialog. onClick starts SignInTask only after checkConnectivity passes and both fields are
 * non-blank. SignInTask shows a progress dialog, calls signIn off the UI thread and passes the
 * SignInResult to showResult. When the device reports as linked, signIn saves the user id,
 * registration code and device serial to private preferences, and the success dialog's OK button
 * schedules a relaunch and ends the process. The alert dialogs and the progress dialog are kept in
 * fields so that onPause and onDestroy can dismiss any that are still showing.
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
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.NetworkUtils;
import com.sellevik.vod.utility.SelleVikHelper;
import com.sellevik.vod.utility.SignInResult;

public class SignInFragment extends Fragment implements View.OnClickListener {

    private static String TAG = "SignInFragment";
    private Button signInButton;
    private Button cancelButton;

    /**
     * Static, and reassigned each time onCreateView inflates the layout. signIn reads them from
     * the task's background thread.
     */
    private static EditText usernameField;
    private static EditText passwordField;

    /**
     * Created in SignInTask.onPreExecute. It is dismissed by showResult, or by onDestroy when
     * showResult returns early.
     */
    ProgressDialog progressDialog;
    FragmentActivity activity;

    /**
     * Each field holds only the most recent dialog of its kind, so onPause can dismiss it. Null
     * means none of that kind has been shown yet.
     */
    AlertDialog validationDialog = null;
    AlertDialog connectivityDialog = null;
    AlertDialog resultDialog = null;

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Cached so that signIn, showResult and checkConnectivity use the host activity
            // through this field rather than calling getActivity() each time.
            activity = getActivity();

            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            rootView = inflater.inflate(
                    R.layout.fragment_signin, container, false);

            usernameField = (EditText) rootView.findViewById(R.id.username);
            usernameField.requestFocus();
            passwordField = (EditText) rootView.findViewById(R.id.password);

            signInButton = (Button) rootView.findViewById(R.id.sign_in_button);
            signInButton.setOnClickListener(this);

            cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(this);

            TextView helpTextView = (TextView) rootView.findViewById(R.id.signin_help_text);
            // OR-ing the flag in keeps any paint flags the layout already set and adds only the
            // underline.
            helpTextView.setPaintFlags(helpTextView.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
        } catch (Exception e) {
            // A failure is only logged, so the method can return null or a view whose buttons have
            // no listener.
            Log.e(TAG, "Exception", e);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {

        try {
            // Only the two buttons register this listener, so every view that reaches here is a
            // Button.
            Button button = (Button) view;
            int id = button.getId();
            if (id == signInButton.getId()) {
                // false means that when offline, the dialog's OK button only closes the dialog and
                // the user stays on the form.
                if (checkConnectivity(false)) {
                    String user = usernameField.getText().toString();
                    String pw = passwordField.getText().toString();

                    AlertDialog.Builder dlg = new AlertDialog.Builder(
                            getActivity());
                    dlg.setIcon(R.drawable.ic_launcher);
                    // trim() makes a field of only spaces count as empty. The user name is checked
                    // first, so when both fields are blank only the user-name dialog appears and
                    // focus goes to that field.
                    if (user.trim().equals("")) {
                        dlg.setTitle(R.string.no_user_name_title);
                        dlg.setMessage(R.string.enter_sellevik_user_name);
                        dlg.setPositiveButton(R.string.button_ok, null);
                        validationDialog = dlg.show();
                        usernameField.requestFocus();
                    } else if (pw.trim().equals("")) {
                        dlg.setTitle(R.string.no_password_title);
                        dlg.setMessage(R.string.enter_sellevik_password);
                        dlg.setPositiveButton(R.string.button_ok, null);
                        validationDialog = dlg.show();
                        passwordField.requestFocus();
                    } else {
                        // A new task is built for each click because an AsyncTask instance can be
                        // executed only once.
                        new SignInTask().execute();
                    }
                }
            } else if (id == cancelButton.getId()) {
                // Cancel ends the host activity rather than only removing this fragment.
                getActivity().finish();
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception in IO Thread", e);
        }

    }

    /**
     * Runs on the sign-in task's background thread. Both fields are trimmed before use, matching
     * the blank check in onClick. Returns a network error result if any exception is thrown;
     * otherwise the result describes the step where the flow stopped.
     */
    public SignInResult signIn() {
        // Every branch below, including the catch, assigns this, so the method returns a result
        // object on each path.
        SignInResult signinResult = null;

        try {
            String username = usernameField.getText().toString()
                    .trim();
            String password = passwordField.getText().toString().trim();

            // A false return skips registration and falls through to the failed-validation result
            // at the bottom.
            if (SelleVikHelper.authenticateUser(username, password)) {

                // The same serial is sent with the registration and stored in preferences on
                // success.
                String device_serial = ApiConstants.getDeviceSerial(activity);

                // Stays empty unless the account is an anonymous user.
                String anonymousUserId = "";

                ApiConstants.AccountSettings session = null;
                if (session.getAnonymousUser()) {
                    anonymousUserId = session.getCachedUserId();
                }

                // A false result here is reported as a network error rather than as a rejected
                // sign-in.
                Boolean isSuccess = SelleVikHelper.registerDevice(username, password, device_serial,
                        anonymousUserId);

                if (isSuccess) {
                    ApiConstants.SessionState info = null;
                    // A successful registration is not enough: the device must also report as
                    // linked, or the user sees the device-not-linked error and nothing is stored.
                    if (info.isDeviceLinked()) {

                        // The link details are stored only when the device reports as linked.
                        // commit() writes synchronously, which happens on the
                        // background thread here.
                        SharedPreferences.Editor editor = activity.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE).edit();

                        editor.putString(ApiConstants.userIdKey, info.getUserId());
                        editor.putString(ApiConstants.registrationCodeKey, info.getRegistrationCode());
                        editor.putString(ApiConstants.deviceSerialKey, device_serial);
                        editor.commit();

                        // The final true makes the OK button in showResult relaunch the app. Every
                        // failure result passes false.
                        signinResult = new SignInResult(true,
                                activity.getString(R.string.link_device_successful_title),
                                activity.getString(R.string.link_device_successful_message), true);
                        Log.d("DeviceLink", "Positive");

                    } else {
                        signinResult = new SignInResult(false,
                                getString(R.string.error_title), getString(R.string.device_not_linked_message), false);
                        Log.d("DeviceLink", "Negative");
                    }

                } else {
                    signinResult = new SignInResult(false,
                            getString(R.string.network_error_title), getString(R.string.error_try_again_message), false);
                    Log.d("DeviceLink", "Network Error");
                }

            } else {

                signinResult = new SignInResult(false,
                        getString(R.string.failed_validation_title), getString(R.string.failed_validation_message), false);
                Log.d("SignInDialog", "Negative");
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            // Any exception in the flow, including one from the preference write, is shown to the
            // user as a network error.
            signinResult = new SignInResult(false,
                    activity.getString(R.string.network_error_title), activity.getString(R.string.error_try_again_message), false);
        }

        return signinResult;
    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
     * thread, so all dialog work stays on the UI thread.
     */
    private class SignInTask extends
            AsyncTask<Void, Void, SignInResult> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.signing_in));
            progressDialog.show();
        }

        @Override
        protected SignInResult doInBackground(Void... arg0) {

            return signIn();

        }

        @Override
        protected void onPostExecute(SignInResult result) {
            showResult(result);
        }

        /**
         * Does nothing when the activity is finishing or the fragment is no longer attached (the
         * screen was turned), because a dialog cannot be shown on it. In that case the progress
         * dialog is left for onDestroy to dismiss.
         */
        protected void showResult(final SignInResult result) {

            if (activity.isFinishing() || !isAdded()) {
                return;
            }

            // The progress dialog is dismissed before the result dialog is built, so the two never
            // show at once.
            dismissProgressDialog(progressDialog);

            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setIcon(R.drawable.ic_launcher);
            // On success the title and message come from fixed resources. Failure results supply
            // their own text through getTitle and getMessage.
            if (result.isSuccess()) {
                dlg.setTitle(R.string.link_device_successful_title);
                dlg.setMessage(R.string.link_device_successful_message);
                dlg.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (result.shouldRestart()) {
                                    Intent mStartActivity = activity
                                            .getBaseContext()
                                            .getPackageManager()
                                            .getLaunchIntentForPackage(
                                                    activity.getPackageName());
                                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with
                                    // request code 123456, so the launch intent is built fresh.
                                    PendingIntent intent = PendingIntent.getActivity(
                                            activity, 123456, mStartActivity,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    AlarmManager mgr = (AlarmManager) activity
                                            .getSystemService(Context.ALARM_SERVICE);
                                    // RTC fires at wall-clock time 100 ms from now without waking
                                    // the device. The alarm is held by the system service, so it
                                    // still fires after System.exit ends this process and
                                    // relaunches the package's launch activity.
                                    mgr.set(AlarmManager.RTC,
                                            System.currentTimeMillis() + 100,
                                            intent);
                                    System.exit(0);
                                }
                            }
                        });
            } else {
                dlg.setTitle(result.getTitle());
                dlg.setMessage(result.getMessage());
                dlg.setPositiveButton(R.string.button_ok, null);
            }
            // Kept so that onPause can dismiss it if the fragment pauses while it is open.
            resultDialog = dlg.show();
        }
    }

    @Override
    public void onDestroy() {
        // This also catches a progress dialog still showing when the task finished after the
        // fragment was detached.
        dismissProgressDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each call does nothing for a null dialog or one that is no longer showing.
        dismissAlertDialog(connectivityDialog);
        dismissAlertDialog(validationDialog);
        dismissAlertDialog(resultDialog);
    }

    private void dismissAlertDialog(AlertDialog alert) {
        // Exceptions from dismiss are swallowed so the lifecycle callback that called it still
        // completes.
        try {
            if (null != alert && alert.isShowing()) {
                alert.dismiss();
            }
        } catch (Exception e) {
            // ignore dismissal errors
        }
    }

    private void dismissProgressDialog(ProgressDialog progress) {
        try {
            if (null != progress && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
            // ignore dismissal errors
        }
    }

    /**
     * Returns true when NetworkUtils reports a connection. When offline it shows a dialog and
     * returns false, and exitOnOffline decides whether that dialog's OK button finishes the
     * activity.
     */
    private boolean checkConnectivity(final boolean exitOnOffline) {
        final boolean online = NetworkUtils.isConnected(activity);
        boolean wasOnline = false;
        if (online == false) {
            // setCancelable(false) means back or an outside tap cannot close it; only the OK
            // button does.
            connectivityDialog = new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.no_connectivity_message))
                    .setCancelable(false).setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (exitOnOffline) {
                                activity.finish();
                            }
                        }
                    }).show();
        } else {
            wasOnline = true;
        }

        return wasOnline;
    }

}
