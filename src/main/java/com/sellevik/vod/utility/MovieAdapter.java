package com.sellevik.vod.utility;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

/**
 * Grid adapter of title thumbnails. Each cell shows the title's poster through the shared Volley
 * image loader.
 */
public class MovieAdapter extends BaseAdapter {
	private final Context context;
	private final int thumbWidth;
	private final int thumbHeight;
	private final ArrayList<MovieItem> movies = new ArrayList<MovieItem>();

	public MovieAdapter(Context context, String itemType, int thumbWidth, int thumbHeight, int screenLayoutSize) {
		this.context = context;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	public MovieItem getMovie(int position) {
		return movies.get(position);
	}

	public void addMovie(MovieItem movie) {
		movies.add(movie);
	}

	public void clearMovies() {
		movies.clear();
	}

	/** Empties the list on the thread of handler, the one that shows it, and tells the views. */
	public void clearMovies(Handler handler) {
		handler.post(new Runnable() {
			public void run() {
				clearMovies();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return movies.size();
	}

	@Override
	public Object getItem(int position) {
		return movies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NetworkImageView poster = (NetworkImageView) convertView;
		if (poster == null) {
			poster = new NetworkImageView(context);
			poster.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbHeight));
			poster.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// getHdImageUrl() holds the title's hdImg poster URL.
		poster.setImageUrl(movies.get(position).getHdImageUrl(), SelleVikApplication.getInstance().getImageLoader());
		poster.setContentDescription(movies.get(position).getTitle());
		return poster;
	}
}
