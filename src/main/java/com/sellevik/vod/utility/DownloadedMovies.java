package com.sellevik.vod.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * One static list shared by the whole app. It also backs MovieListAdapter.
 */
public class DownloadedMovies
{

	/**
	 * The downloaded movies shown in the list.
	 */
	public static final List<DownloadedMovie> movies = new ArrayList<DownloadedMovie>();

}
