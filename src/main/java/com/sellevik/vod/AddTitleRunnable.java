/*
 * Hands its movie to the fragment's addTitle when run, logging any exception instead of letting it
 * escape.
 */
package com.sellevik.vod;

import android.util.Log;

import com.sellevik.vod.utility.MovieItem;

class AddTitleRunnable implements Runnable 
{
	MovieItem movie;
	MovieDetailFragment fragment;

	@Override
	public void run()
	{
		try
		{
			fragment.addTitle(movie);
		}
		catch( Exception err )
		{
			Log.e("MovieDetailFragment", "Exception in IO Thread", err);
		}
	 }
}
