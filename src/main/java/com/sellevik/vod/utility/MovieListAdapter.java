/*
 * Shows the shared static DownloadedMovies.movies list as rows of downloaded_movie_layout, one row
 * per movie with play, license and delete buttons.
 */
package com.sellevik.vod.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sellevik.vod.R;

public class MovieListAdapter extends ArrayAdapter<DownloadedMovie>
{
	private final Context context;

	public MovieListAdapter(Context context)
	{
		// The static list itself is handed to ArrayAdapter, so the rows reflect whatever
		// DownloadedMovies.movies holds when the view refreshes.
		super(context, R.layout.downloaded_movie_layout,
				DownloadedMovies.movies);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DownloadedMovie selectedMovie = DownloadedMovies.movies.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.downloaded_movie_layout,
				parent, false);
		TextView movieTitle = (TextView) rowView.findViewById(R.id.movieTitle);
		TextView runtime = (TextView) rowView.findViewById(R.id.movieRunTime);
		TextView licensed = (TextView) rowView
				.findViewById(R.id.licenseExpiryDate);
		TextView fileSize = (TextView) rowView.findViewById(R.id.fileSizeInMb);
		Button play = (Button) rowView.findViewById(R.id.playMovie);
		// Each button carries its row position as its tag, so a click can be mapped back to
		// DownloadedMovies.movies.get(position).
		play.setTag(position);
		Button license = (Button) rowView.findViewById(R.id.aquireLicense);
		license.setTag(position);
		Button delete = (Button) rowView.findViewById(R.id.deleteMovie);
		delete.setTag(position);

		movieTitle.setText(selectedMovie.getTitle());
		runtime.setText(selectedMovie.getRunTime());
		// The Boolean from isLicensed is unboxed here, so every movie must have it set. Licensed
		// movies hide the license button.
		if (selectedMovie.isLicensed())
		{
			license.setVisibility(Button.GONE);
		} else
		{
			license.setVisibility(Button.VISIBLE);
			play.setText(R.string.button_play);
			delete.setText(R.string.button_delete);
		}
		licensed.setText(selectedMovie.getExpiryDate());
		fileSize.setText(selectedMovie.getFileSize());

		return rowView;
	}
}
