package com.sellevik.vod.utility;

import android.support.v7.app.ActionBarActivity;

/**
 * The screen that the cast notification and the expanded controller open while a title is cast.
 */
public class ExpandedControlsActivity extends ActionBarActivity {
}
