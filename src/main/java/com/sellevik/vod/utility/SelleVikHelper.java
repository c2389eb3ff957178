package com.sellevik.vod.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sellevik.vod.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every member is static and the class keeps no state of its own; all shared results go into
 * ApiConstants or SharedPreferences.
 */
public class SelleVikHelper {

	/**
	 * Log tag used by most calls here; the purchase, download and deep-link methods also log under
	 * their own literal tags.
	 */
	private static final String TAG = "SelleVikHelper";

	// screen size bucket of the current configuration
	public static int getScreenSize(Resources res) {
		// Masking with SCREENLAYOUT_SIZE_MASK drops the other bits packed into screenLayout, such
		// as the long and layout-direction flags, so the result can be compared directly with the
		// SCREENLAYOUT_SIZE_* constants.
		return res.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Maps the size bucket to the code string that callers send as a ScreenSize parameter, for
	 * example to loadAccountInfo and requestDrmDownload: large gives "3", normal "2" and small
	 * "1".
	 */
	public static String getScreenSizeCode(Resources res) {
		int screenSize = getScreenSize(res);
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return "3";
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return "2";
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return "1";
		}

		// Every other bucket ends here, so an xlarge screen or an undefined size is reported as
		// "2", the same as normal.
		return "2";
	}

	/**
	 * Fills the footer in view from item and shows it. The rating bar and the year/runtime/age
	 * line appear only when the item's content type equals itemTypeName; both are hidden
	 * otherwise. item.getContentType() must not be null, because equals is called on it.
	 */
	public static void showFooterDetails(View view, MovieItem item,
			String itemTypeName, int displayMode, boolean hideRatingInMode) {
		String itemType = item.getContentType();
		((TableLayout) view.findViewById(R.id.bottom_footer))
				.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.main_footer_title)).setText(item
				.getTitle());
		((TextView) view.findViewById(R.id.main_footer_description))
				.setText(item.getDescription());
		RatingBar ratingBar = (RatingBar) view
				.findViewById(R.id.main_ratingBar);
		TextView yearRuntimeAge = (TextView) view
				.findViewById(R.id.main_movie_year_runtime_age);
		// Only items of itemTypeName carry a star rating and a year/runtime/age line, so feed-type
		// and other entries hide both views rather than showing values left over from an earlier
		// item.
		if (itemType.equals(itemTypeName)) {
			float rating = item.getStarRating();
			float userRating = item.getUserStarRating();
			// The server's star rating is the default. On a linked device it is replaced by the
			// cached entry in ApiConstants.movieRatings, or failing that by a positive user
			// rating. Example: rating 3.5 and user rating 0 with no cached entry leave 3.5; user
			// rating 4 with no cached entry shows 4.
			ratingBar.setRating(rating);
			// prefer the user's own rating when the device is linked
			if (ApiConstants.AccountSettings.getLinkedDevice()) {
				String ratingKey = item.getContentId();
				// A rating cached locally under the content id wins over the user rating that came
				// from the server, so a rating the user has just made still shows before the
				// catalog is fetched again.
				if (ApiConstants.movieRatings.containsKey(ratingKey)) {
					ratingBar.setRating(ApiConstants.movieRatings.get(ratingKey)
							.floatValue());
				} else if (userRating > 0.0) {
					ratingBar.setRating(userRating);
				}
			}
			ratingBar.setVisibility(View.VISIBLE);
			// The three values are joined with three spaces each, for example release date,
			// runtime text and age rating on one line.
			yearRuntimeAge.setText(item.getReleaseDate() + "   "
					+ item.getRuntimeText() + "   " + item.getAgeRating());
			yearRuntimeAge.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
			// The text is cleared as well as hidden, so the previous item's values cannot reappear
			// if another path makes the view visible again.
			yearRuntimeAge.setText("");
			yearRuntimeAge.setVisibility(View.GONE);
		}
		// This check runs last, so it overrides the visibility set above. In display mode 1 with
		// hideRatingInMode the rating bar is hidden even for itemTypeName items, while the
		// year/runtime/age line stays.
		if (hideRatingInMode && displayMode == 1) {
			ratingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the catalog request named by method and turns every item element in the reply into a
	 * MovieItem. Items whose contentType equals itemTypeName get the full field set; items equal
	 * to feedTypeName get a stream URL; any other type keeps only the shared fields. Returns an
	 * empty list on a non-200 status, or the items parsed so far when an exception stops the loop.
	 */
	public static ArrayList<MovieItem> fetchMovieItems(Context context,
			Resources res, String method, String itemTypeName,
			String feedTypeName, String userId) {
		// determine network quality code
		ApiConstants.networkQualityCode = NetworkUtils.getNetworkQualityCode(
				context, res);
		// Items are added as soon as each one is parsed, so a failure part-way leaves the earlier
		// items in the list that is returned.
		ArrayList<MovieItem> mItems = new ArrayList<MovieItem>();
		try {

			// Initialising with a null KeyStore makes the factory use the platform's default
			// trusted certificates, so the server certificate is checked against the system store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			// No key managers and a default random source are passed, so the connection presents
			// no client certificate.
			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			int versionCode = ApiConstants.getVersionCode(context);
			// Only userId is URL-encoded. The method fragment, the quality code and the version
			// code are inserted as they are, so they must already be form-safe.
			String parameters = method + ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&AutoSelectedBandwidthQuality="
					+ ApiConstants.networkQualityCode
					+ "&AppVersion=" + versionCode
					+ ApiConstants.apiKeySuffix;
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The declared length is the byte count of the same string under the default charset,
			// which PrintWriter also uses when writing. If the body changed after this line, the
			// connection would fail with an IOException for a length mismatch.
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			// Closing the writer completes the fixed-length body; the server sees the full request
			// only after all the declared bytes are written.
			out.close();
			// Reading the status waits for the server's reply. Anything other than 200 skips
			// parsing and returns the empty list.
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// build MovieItems using document
				NodeList movieItems = rootNode.getElementsByTagName("item");
				// getElementsByTagName searches every depth under the root, so item elements
				// nested inside other items would also be counted.
				int count = movieItems.getLength();
				if (movieItems != null && count > 0) {
					for (int j = 0; j < movieItems.getLength(); j++) {
						Element element = (Element) movieItems.item(j);
						// Each MovieItem gets the Resources so it can build its own localized
						// text.
						MovieItem item = new MovieItem(res);
						item.setSdImageUrl(element.getAttribute("sdImg"));
						item.setHdImageUrl(element.getAttribute("hdImg"));
						// Each field read takes the first descendant with that tag, so a missing
						// tag makes item(0) null. The resulting NullPointerException reaches the
						// catch-all below and ends the loop.
						String contentId = element
								.getElementsByTagName("contentId")
								.item(0).getTextContent();
						item.setContentId(contentId);
						String elementValue = element
								.getElementsByTagName("title")
								.item(0).getTextContent();
						item.setTitle(elementValue);
						elementValue = element
								.getElementsByTagName("synopsis")
								.item(0).getTextContent();
						item.setDescription(elementValue);
						elementValue = element
								.getElementsByTagName("contentType")
								.item(0).getTextContent();
						item.setContentType(elementValue); // content type
						// The content type picks how much of the element is parsed; the comparison
						// uses the tag's raw text, so the server must send exactly itemTypeName or
						// feedTypeName.
						if (elementValue.equals(itemTypeName)) {
							item.setSubCategoryName(element
									.getAttribute("subCategoryName"));
							String value = element
									.getAttribute("subCategoryId");
							// SubCategoryId is also used for watchlist category
							item.setSubCategoryId(value);
							// The flag is only ever set to true here and never cleared, so content
							// ids from earlier fetches stay marked in the shared map.
							if (value.equals("-2")) {
								// set watchlist Flag to true
								ApiConstants.watchListFlags.put(contentId,
										true);
							}
							elementValue = element
									.getElementsByTagName("contentQuality")
									.item(0).getTextContent();
							item.setContentQuality(elementValue);
							elementValue = element
									.getElementsByTagName("starRating")
									.item(0).getTextContent();
							// Float.parseFloat throws NumberFormatException on empty or
							// non-numeric text. The catch-all then stops parsing, and only the
							// items already added are returned.
							float rating = Float.parseFloat(elementValue);
							item.setStarRating(rating);
							elementValue = element
									.getElementsByTagName("userStarRating")
									.item(0).getTextContent();
							rating = Float.parseFloat(elementValue);
							item.setUserStarRating(rating);
							elementValue = element
									.getElementsByTagName("runtime")
									.item(0).getTextContent();
							item.setRuntime(elementValue);
							elementValue = element
									.getElementsByTagName("price")
									.item(0).getTextContent();
							// From here on, the tag-to-setter pairing is fixed only by these
							// lines, so changing either side means changing the pair together.
							rating = Float.parseFloat(elementValue);
							item.setPopularity(rating);
							elementValue = element
									.getElementsByTagName("own_price")
									.item(0).getTextContent();
							rating = Float.parseFloat(elementValue);
							item.setScore(rating);
							elementValue = element
									.getElementsByTagName("price_display")
									.item(0).getTextContent();
							item.setReleaseYear(elementValue);
							elementValue = element
									.getElementsByTagName("with_costs")
									.item(0).getTextContent();
							item.setAvailable(elementValue);
							elementValue = element
									.getElementsByTagName("rented")
									.item(0).getTextContent();
							item.setFeatured(elementValue);
							elementValue = element
									.getElementsByTagName("rental_length")
									.item(0).getTextContent();
							item.setPosterUrl(elementValue);
							elementValue = element
									.getElementsByTagName("preview_length")
									.item(0).getTextContent();
							item.setPreviewLength(elementValue);
							elementValue = element
									.getElementsByTagName("is_preview")
									.item(0).getTextContent();
							item.setFree(elementValue);
							elementValue = element
									.getElementsByTagName("is_premium")
									.item(0).getTextContent();
							item.setDownloadable(elementValue);
							elementValue = element
									.getElementsByTagName("releaseDate")
									.item(0).getTextContent();
							item.setReleaseDate(elementValue);
							elementValue = element
									.getElementsByTagName("ageRating")
									.item(0).getTextContent();
							// The raw age value is passed as the format argument of the age_rating
							// string resource, so the displayed text follows that resource's
							// layout.
							String rawText = res.getString(
									R.string.age_rating, elementValue);
							item.setAgeRating(rawText);
							NodeList actors = element
									.getElementsByTagName("actors");
							// concatenate all actor names
							StringBuilder actorNames = new StringBuilder();
							// The first actor is appended uppercased as is; each later one goes
							// through the actor_name_separator resource. Example: actors "a" and
							// "b" give "A" followed by the separator resource formatted with "B".
							for (int k = 0; k < actors.getLength(); k++) {
								Element actorElement = (Element) actors.item(k);
								String actorName = actorElement.getTextContent();
								if (k == 0)
									actorNames.append(actorName.toUpperCase());
								else {
									rawText = res.getString(
											R.string.actor_name_separator,
											actorName.toUpperCase());
									actorNames.append(rawText);
								}
							}
							item.setActors(actorNames.toString());
							// get director names
							NodeList directorNodes = element
									.getElementsByTagName("directors");
							StringBuilder directorNames = new StringBuilder();
							// Unlike actors and genres, the first director is also wrapped, using
							// the director_name resource; later names use comma_separator. A
							// single director therefore still gets the director_name formatting.
							for (int k = 0; k < directorNodes.getLength(); k++) {
								Element directorElement = (Element) directorNodes
										.item(k);
								String directorName = directorElement
										.getTextContent();
								if (k == 0) {
									rawText = res.getString(
											R.string.director_name,
											directorName.toUpperCase());
								} else
									rawText = res.getString(
											R.string.comma_separator,
											directorName.toUpperCase());
								directorNames.append(rawText);
							}
							item.setDirectors(directorNames.toString());
							// get all media items
							NodeList mediaNodes = element
									.getElementsByTagName("media");
							// Every media child becomes one SelleVikMedia built from its quality,
							// bitrate and URL, added in document order; each media element must
							// contain all three tags.
							for (int k = 0; k < mediaNodes.getLength(); k++) {
								Element mediaElement = (Element) mediaNodes
										.item(k);
								String streamQuality = mediaElement
										.getElementsByTagName("streamQuality")
										.item(0).getTextContent();
								String streamBitRate = mediaElement
										.getElementsByTagName("streamBitrate")
										.item(0).getTextContent();
								String streamUrl = mediaElement
										.getElementsByTagName("streamUrl")
										.item(0).getTextContent();
								SelleVikMedia media = new SelleVikMedia(
										streamQuality, streamBitRate, streamUrl);
								item.addMedia(media);
							}
							// get genres
							NodeList genreNodes = element
									.getElementsByTagName("genres");
							StringBuilder genreNames = new StringBuilder();
							// Genres are joined the same way as actors: the first is uppercased as
							// is, and later ones are formatted through genre_name_separator.
							for (int k = 0; k < genreNodes.getLength(); k++) {
								Element genreElement = (Element) genreNodes
										.item(k);
								String genreName = genreElement
										.getTextContent();
								if (k == 0)
									genreNames
											.append(genreName.toUpperCase());
								else {
									rawText = res.getString(
											R.string.genre_name_separator,
											genreName.toUpperCase());
									genreNames.append(rawText);
								}
							}
							item.setGenres(genreNames.toString());
						} else if (elementValue.equals(feedTypeName)) {
							// build stream url
							item.setSubCategoryId(contentId);
							// Feed entries reuse their contentId as the subcategory id, and their
							// stream URL is built from the feed attribute, the API key suffix and
							// the caller's userId. getAttribute returns an empty string when feed
							// is absent.
							elementValue = element.getAttribute("feed");
							item.buildStreamUrl(elementValue,
									ApiConstants.apiKeySuffix, userId);
						}
						// Items of any content type are added, including those that matched
						// neither branch and have only the shared fields.
						mItems.add(item);
					}
				}
			}
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException and must be caught before it for
			// this chain to compile; the same ordering holds in every method below.
			Log.e(TAG, "Exception", e);
		} catch (IOException e) {
			Log.e(TAG, "Exception", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "Exception", e);
		} catch (SAXException e) {
			Log.e(TAG, "Exception", e);
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "Exception", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception", e);
		} catch (KeyStoreException e) {
			Log.e(TAG, "Exception", e);
		} catch (KeyManagementException e) {
			Log.e(TAG, "Exception", e);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so without this clause the catch-all
			// would let it escape; a very large reply now yields the items parsed so far.
			Log.e(TAG, "Out of Memory: ", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		// The caller can't tell a failed request from an empty catalog; both return an empty list.
		return mItems;
	}

	/**
	 * Asks the server for the item count of a listing and returns 8 when the request fails, the
	 * status is not 200, no count element exists, or its text is not an integer.
	 */
	public static int fetchCount(String method, String itemTypeName,
			String feedTypeName) {
		// The value 8 is returned unchanged on every path that does not reach a parsed count.
		int itemCount = 8;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// Every occurrence of itemTypeName in method is replaced, not just the first. No
			// userId, quality code or key suffix is appended here, so method must already carry
			// any other parameters the server needs.
			String parameters = method.replace(itemTypeName, feedTypeName);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				NodeList countNode = rootNode.getElementsByTagName("count");
				// Integer.valueOf throws NumberFormatException on non-numeric text; the catch-all
				// below absorbs it and 8 is returned.
				if (countNode != null && countNode.getLength() > 0)
					itemCount = Integer.valueOf(countNode.item(0)
							.getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out of Memory: ", e);
		} catch (Exception e) {
			// Only this last clause catches unchecked exceptions, such as a missing element or bad
			// number.
			Log.e(TAG, "Exception", e);
		}

		// Returns the server's count, or the default of 8.
		return itemCount;
	}

	/**
	 * Fetches the subscription and account state for userId and this device and stores it field by
	 * field into ApiConstants.AccountSettings, then saves the returned user id in
	 * SharedPreferences. Returns "" when the request finished, including a non-200 status; any
	 * exception returns a localized error text from context.
	 */
	public static String loadAccountInfo(String userId, String deviceId,
			String screenSize, Context context) {
		// Stays empty unless a catch clause fills it, so a non-200 reply also returns "" and
		// leaves AccountSettings untouched.
		String errMessage = "";

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);
			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// deviceId and screenSize are sent without encoding; screenSize is normally a code
			// from getScreenSizeCode.
			String parameters = ApiConstants.checkSubscriptionAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&DeviceSerialNumber=" + deviceId
					+ "&ScreenSize=" + screenSize
					+ ApiConstants.apiKeySuffix;
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			// Only this method bounds the connect time, to 30 seconds; the read timeout keeps its
			// default.
			connection.setConnectTimeout(30000);
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// The first element with the named tag is stored in ApiConstants.reservedTextP;
				// like every read below, a missing tag raises a NullPointerException that the
				// catch-all turns into the generic error.
				ApiConstants.reservedTextP = rootNode
						.getElementsByTagName(
								"googlePlayBase64EncodedPublicKey")
						.item(0).getTextContent();
				// The settings are written one at a time in this order, so a failure part-way
				// leaves earlier fields updated, later ones unchanged, and the user id not saved.
				ApiConstants.AccountSettings.setLinkedDevice(Boolean
						.valueOf(rootNode
								.getElementsByTagName("linkedResult")
								.item(0).getTextContent()));

				ApiConstants.AccountSettings.setPortalEnabled(Boolean
						.valueOf(rootNode
								.getElementsByTagName(
										"portalSubscriptionResult")
								.item(0).getTextContent()));

				ApiConstants.AccountSettings.setSubscriptionExpireDate(rootNode
						.getElementsByTagName("subscriptionExpireDate")
						.item(0).getTextContent());
				ApiConstants.AccountSettings.setSubscriptionProvider(rootNode
						.getElementsByTagName("subscriptionProvider")
						.item(0).getTextContent());
				ApiConstants.AccountSettings.setAnonymousUser(Boolean
						.valueOf(rootNode
								.getElementsByTagName("isAnonymousUser")
								.item(0).getTextContent()));
				// The subscription status is stored as the integer in errorMessageId; a
				// non-numeric value fails here and leaves the following fields unchanged.
				ApiConstants.AccountSettings.setSubscriptionStatus(Integer
						.valueOf(rootNode
								.getElementsByTagName("errorMessageId")
								.item(0).getTextContent()));
				ApiConstants.AccountSettings
						.setActiveMessage(rootNode
								.getElementsByTagName("activeMessage")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setFirstName(rootNode
								.getElementsByTagName("firstName")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setLastName(rootNode
								.getElementsByTagName("lastName")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setEmail(rootNode
								.getElementsByTagName("email")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setCachedUserId(rootNode
								.getElementsByTagName("userid")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setUserName(rootNode
								.getElementsByTagName("username")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setWelcomeImageUrl(rootNode
								.getElementsByTagName("welcomeImageUrl")
								.item(0).getTextContent());
				ApiConstants.AccountSettings
						.setWelcomeImageSearchTerm(rootNode
								.getElementsByTagName(
										"welcomeImageMovieSearchTerm")
								.item(0).getTextContent());
				// The spotlight URL is kept in a local variable so the same value can be stored
				// and then logged below.
				String spotLight = rootNode.getElementsByTagName(
						"spotlightImageUrl").item(0)
						.getTextContent();
				ApiConstants.AccountSettings.setSpotlightImageUrl(spotLight);

				ApiConstants.AccountSettings.setSpotlightSearchTerm(rootNode
						.getElementsByTagName("spotlightSearchTerm")
						.item(0).getTextContent());
				Log.d(TAG, "SpotlightImageUrl- " + spotLight);
				ApiConstants.AccountSettings.setAllSupportEnabled(Boolean.valueOf(rootNode
						.getElementsByTagName("enableAllSupport")
						.item(0).getTextContent()));

				ApiConstants.AccountSettings
						.setOnlyFaqSupportEnabled(Boolean.valueOf(rootNode
								.getElementsByTagName("enableOnlyFaqSupport")
								.item(0).getTextContent()));
				// set downloading enabled flag
				ApiConstants.AccountSettings.setDownloadingEnabled(Boolean.valueOf(rootNode
						.getElementsByTagName("downloadingEnabled")
						.item(0).getTextContent()));
				// set rental info
				String androidSubTitle = rootNode
						.getElementsByTagName("androidSubTitle").item(0)
						.getTextContent();
				// The rental information shown to the user is taken from the androidSubTitle
				// element.
				ApiConstants.AccountSettings
				.setRentalInfo(androidSubTitle);
				// save the user id
				SharedPreferences prefs = SelleVikApplication.getAppContext()
						.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
				// The saved id is the one the server returned in the userid element, read back
				// through getCachedUserId, not the userId argument; commit writes synchronously,
				// and its boolean result is not checked.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(ApiConstants.userIdKey,
						ApiConstants.AccountSettings.getCachedUserId());
				editor.commit();
			}
		} catch (UnknownHostException e) {
			// UnknownHostException extends IOException, so it must come before the IOException
			// clause to get its own message.
			errMessage = context
					.getString(R.string.unknownHostException_message);
			Log.d(TAG, "UnknownHostException", e);
		} catch (MalformedURLException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "MalformedURLException", e);
		} catch (ParserConfigurationException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "KeyManagementException", e);
		} catch (IOException e) {
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "IOException", e);
		} catch (Exception e) {
			// The catch-all also covers missing elements and bad numbers or booleans in the reply;
			// they are reported with the same generic error as a network failure.
			errMessage = context.getString(R.string.generic_internet_error);
			Log.d(TAG, "Exception", e);
		}
		// An empty string means the call got through without an exception, not that the account is
		// subscribed or linked.
		return errMessage;
	}

	/**
	 * Fetches a text screen by id and returns its title as the key and its paragraphs as the
	 * value. On a non-200 status or a caught exception, the KeyValue keeps whatever its
	 * constructor set.
	 */
	public static KeyValue fetchScreenContent(String screenId) {
		KeyValue result = new KeyValue();
		StringBuilder sb = new StringBuilder();
		// The platform line separator is used so the joined text breaks lines the way the device
		// expects.
		String lineSeparator = System.getProperty("line.separator");

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// screenId is sent without URL encoding, so it must already be form-safe.
			String parameters = ApiConstants.deviceActivationAction
					+ ApiConstants.deviceTypeQuery
					+ "&ScreenId=" + screenId
					+ ApiConstants.apiKeySuffix;
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				NodeList titleNode = rootNode.getElementsByTagName("title");
				// The title is stored before the paragraphs are read; if a later step throws, the
				// key is already set and the value is not.
				result.setKey(titleNode.item(0).getTextContent());
				// get all paragraphs
				NodeList paragraphs = rootNode
						.getElementsByTagName("paragraph");
				int count = paragraphs.getLength();
				// Paragraphs are separated by a blank line, and none is added after the last.
				// Example: three paragraphs p1, p2, p3 give p1, two separators, p2, two
				// separators, p3.
				for (int j = 0; j < count; j++) {
					sb.append(paragraphs.item(j).getTextContent());
					if (j != count - 1) {
						sb.append(lineSeparator);
						sb.append(lineSeparator);
					}
				}
				// With no paragraph elements the value is an empty string.
				result.setValue(sb.toString());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		// Only the listed checked exceptions and Resources.NotFoundException are caught here; an
		// unchecked exception such as one from a missing title propagates to the caller.
		return result;
	}

	/**
	 * Sends a user name and password for validation and returns the server's functionResult.
	 * Returns false on a non-200 status or a caught exception.
	 */
	public static boolean authenticateUser(String userName, String password) {
		boolean result = false;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// Both credentials are URL-encoded, so characters such as & or = in a password cannot
			// split the form body.
			String parameters = ApiConstants.validateUserNameAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserName="
					+ URLEncoder.encode(userName, ApiConstants.encodingName)
					+ "&Password="
					+ URLEncoder.encode(password, ApiConstants.encodingName)
					+ ApiConstants.apiKeySuffix;
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				NodeList errorNode = rootNode
						.getElementsByTagName("functionResult");
				// Boolean.valueOf is true only for "true" in any letter case; any other text,
				// including an empty element, gives false.
				result = Boolean.valueOf(errorNode.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		// A false result can mean rejected credentials or a failed request; the two are not told
		// apart.
		return result;
	}

	/**
	 * Links this device to the account given by userName and password. The link outcome,
	 * registration code and user id are stored in ApiConstants.SessionState. The boolean return
	 * only says whether a 200 reply was parsed, not whether the link succeeded.
	 */
	public static boolean registerDevice(String userName, String password,
			String deviceId, String anonymousUserId) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			parameters = ApiConstants.linkDeviceAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserName="
					+ URLEncoder.encode(userName, ApiConstants.encodingName)
					+ "&Password="
					+ URLEncoder.encode(password, ApiConstants.encodingName)
					+ "&DeviceSerialNumber=" + deviceId
					+ ApiConstants.apiKeySuffix;
			// add anonymousUserId optional parameter
			if (!anonymousUserId.equals("")) {
				// The optional parameter is appended after the key suffix. anonymousUserId must
				// not be null, because equals is called on it before this line.
				parameters += "&AnonymousSelleVikUserId="
						+ anonymousUserId;
			}
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				Boolean deviceLinked = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
				// The link state is stored before the dependent fields, so callers reading
				// SessionState see it even if reading the code or user id then fails.
				ApiConstants.SessionState.setDeviceLinked(deviceLinked.booleanValue());
				if (deviceLinked) {
					// get code and userid
					ApiConstants.SessionState.setRegistrationCode(rootNode
							.getElementsByTagName("registrationCode")
							.item(0).getTextContent());
					ApiConstants.SessionState.setUserId(rootNode
							.getElementsByTagName("userId").item(0)
							.getTextContent());
				} else {
					// A failed link clears the code and user id, so values from an earlier
					// successful link are not left behind.
					ApiConstants.SessionState.setRegistrationCode("");
					ApiConstants.SessionState.setUserId("");
				}
				// True here only means the exchange completed; read SessionState's linked flag for
				// the outcome.
				result = true;
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Sends a rating for movieId on behalf of userId and returns the server's functionResult, or
	 * false when the request fails.
	 */
	public static boolean rateMovie(String userId, String movieId,
			String ratingScore) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// This body has no deviceTypeQuery, and movieId and ratingScore are inserted without
			// encoding, so both must already be form-safe.
			parameters = ApiConstants.rateMovieAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ "&Rating=" + ratingScore
					+ ApiConstants.apiKeySuffix;
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// functionResult is read as a boolean: "true" in any case gives true, and anything
				// else false.
				result = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Adds movieId to the user's watchlist on the server and returns its functionResult. Nothing
	 * local is updated, so ApiConstants.watchListFlags is left as it is.
	 */
	public static boolean addToWatchlist(String userId, String movieId) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// The body is built before the URL is created; the order has no effect on the request.
			parameters = ApiConstants.addWatchListAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				result = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Removes movieId from the user's watchlist on the server and returns its functionResult. Like
	 * addToWatchlist, it does not touch ApiConstants.watchListFlags.
	 */
	public static boolean removeFromWatchlist(String userId, String movieId) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.removeWatchListAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				result = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Asks the server whether movieId is on the user's watchlist. Returns its functionResult, or
	 * false when the request fails, so a failure reads the same as "not in the list".
	 */
	public static boolean isInWatchlist(String userId, String movieId) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.isInWatchListAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				result = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Records a rental or purchase of movieId for userId: isBuy is sent as IsOwn. Returns
	 * functionResult, or false on failure.
	 */
	public static boolean setMovieOwned(String userId, String movieId,
			String isBuy) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// isBuy is passed through as text, so the caller chooses the exact value the server
			// expects for IsOwn.
			parameters = ApiConstants.rentMovieAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ "&IsOwn=" + isBuy
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				Boolean errorCode = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
				// The Boolean is unboxed into the primitive result; Boolean.valueOf never returns
				// null here, so unboxing cannot throw.
				result = (errorCode);
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Asks the server about the rental of contentId for userId and returns the integer in
	 * functionResult, or 0 when the request fails or the status is not 200.
	 */
	public static int getMovieStatus(String userId, String contentId) {
		int result = 0;

		String parameters;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.getRentalExpiryAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + contentId
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// Integer.valueOf throws NumberFormatException on non-numeric text. That exception
				// is not among the clauses below, so it reaches the caller instead of returning 0.
				int errorCode = Integer.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
				result = errorCode;
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		// A 0 from the server and a failed request return the same value.
		return result;
	}

	/**
	 * Returns the user's credit balance parsed from functionResult, or 0.0 when the request fails
	 * or the status is not 200.
	 */
	public static float getUserBalance(String userId) {
		float result = 0.0F;

		String parameters;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.getUserCreditsAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// Float.parseFloat accepts forms such as "12.5" or "1e2"; empty or other text
				// throws NumberFormatException, which is not caught below.
				result = Float.parseFloat(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Asks the server to unlink the device with the given type id and serial from userId and
	 * returns functionResult, or false on failure.
	 */
	public static boolean unlinkDevice(String userId,
			String deviceTypeId, String deviceSerial) {
		boolean result = false;
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// The device type is passed explicitly here instead of through
			// ApiConstants.deviceTypeQuery, so a device of another type can be named; the serial
			// is not encoded.
			parameters = ApiConstants.unlinkDeviceAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&DeviceTypeId=" + deviceTypeId
					+ "&DeviceSerialNumber="
					+ deviceSerial + ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				result = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Reports a playback event with position and total length for movieId and returns a
	 * ClientSession holding the server's active flag and session id. On failure, the ClientSession
	 * keeps its constructor defaults.
	 */
	public static ClientSession addWatchEvent(String userId, String movieId,
			String eventTypeName, String clientSessionId, String positionSeconds,
			String totalSeconds, String protocolTypeId) {
		ClientSession result = new ClientSession();
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// clientSessionId, the second counts and protocolTypeId are sent as given; only userId
			// is encoded.
			parameters = ApiConstants.addWatchEventAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ "&EventTypeName=" + eventTypeName
					+ "&ClientSessionId=" + clientSessionId
					+ "&PositionSeconds=" + positionSeconds
					+ "&FileLengthSeconds=" + totalSeconds
					+ "&WatchProtocolTypeId=" + protocolTypeId
					+ ApiConstants.apiKeySuffix;
			// These debug lines log the user id and playback positions on every event.
			Log.d(TAG, "MovieId: " + movieId);
			Log.d(TAG, "UserId: " + userId);
			Log.d(TAG, "PositionSeconds: " + positionSeconds);
			Log.d(TAG, "FileLengthSeconds: " + totalSeconds);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "Response Code: " + responseCode);
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// The active flag is set before the session id is read; if clientSessionId is
				// missing, the flag is already stored and the exception propagates, since it is
				// not among the clauses below.
				boolean active = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
				result.setActive(active);
				result.setSessionId(rootNode
						.getElementsByTagName("clientSessionId")
						.item(0).getTextContent());
				Log.d(TAG, "AddWatchEvent functionResult: " + active);
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Returns the saved playback position for contentId as the integer in functionResult, or 0
	 * when the request fails, so a failure resumes from the start.
	 */
	public static int getBookmarkPosition(String userId, String contentId) {
		int result = 0;

		String parameters;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.getBookmarkAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + contentId
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// A non-numeric functionResult throws NumberFormatException, which is not caught
				// here and reaches the caller.
				result = Integer.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Requests a playback token for contentId, for the preview when isPreview says so. Returns the
	 * token with a leading & so it can be appended to a query string, or "" when the server
	 * refuses or the request fails.
	 */
	public static String getPlaybackToken(String userId, String contentId,
			String isPreview) {
		String result = "";

		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.getAuthTokenAction
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + contentId
					+ "&IsPreview=" + isPreview
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				Boolean errorCode = Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent());
				if (errorCode) {
					String token = rootNode
							.getElementsByTagName("token")
							.item(0).getTextContent();
					// Example: a token element holding "t=abc" is returned as "&t=abc"; the token
					// text itself is not encoded or trimmed.
					result = "&" + token;
				}
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Asks the server for the stream URL of contentId at the given bandwidth quality and returns
	 * the streamUrl text, or "" on failure or a non-200 status.
	 */
	public static String getStreamUrl(String userId, String contentId,
			String bandwidthQuality) {
		String result = "";

		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// deviceTypeQuery goes right after the action, before the user fields;
			// bandwidthQuality and contentId are sent unencoded.
			parameters = ApiConstants.getStreamUrlAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&BandwidthQuality=" + bandwidthQuality
					+ "&MovieId=" + contentId
					+ ApiConstants.apiKeySuffix;
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// The URL is returned as the element's raw text, without trimming or decoding.
				result = (rootNode.getElementsByTagName("streamUrl").item(0)
						.getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	// load the purchasable products: subscriptions, day passes and credits
	public static ArrayList<Product> fetchProductList() {
		// Builds one flat list for a purchase screen in a fixed order: subscription header,
		// subscriptions, sales FAQ, day-pass header, day passes, credits header, credits. Headers
		// and the FAQ are marked by their ProductType, so a list adapter can tell rows apart by
		// type.
		ArrayList<Product> result = new ArrayList<Product>();
		String productIdsAction = ApiConstants.getProductIdsAction;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// The pricing-group switch flag is appended after the key suffix, as loadPurchaseMenus
			// also does.
			String parameters = productIdsAction
					+ ApiConstants.deviceTypeQuery + ApiConstants.apiKeySuffix
					+ "&SupportsPricingGroupSwitch=1";
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// The header rows use fixed titles and product ids and do not come from the reply.
				Product subscriptionHeader = new Product();
				subscriptionHeader.setType(Product.ProductType.SUBSCRIPTION_HEADER);
				subscriptionHeader.setTitle("Acme Subscription");
				subscriptionHeader.setProductId("Subscription Title");

				result.add(subscriptionHeader);

				NodeList subscriptionItems = rootNode
						.getElementsByTagName("subscriptionproductitem");
				// Each subscription's product id is the element's trimmed text; duration goes into
				// the description and itemname into the title.
				for (int j = 0; j < subscriptionItems.getLength(); j++) {
					Product subscription = new Product();
					Element subscriptionItem = (Element) subscriptionItems
							.item(j);
					subscription.setType(Product.ProductType.SUBSCRIPTION);
					subscription.setProductId(subscriptionItem.getTextContent()
							.trim());
					subscription.setDescription(subscriptionItem
							.getAttribute("duration"));
					subscription.setTitle(subscriptionItem
							.getAttribute("itemname")); // subscription title
					// A missing displayforsale attribute gives an empty string, which
					// Boolean.valueOf turns into false, so the product is marked unavailable.
					subscription.setAvailable(Boolean.valueOf(subscriptionItem
							.getAttribute("displayforsale")));
					result.add(subscription);
				}
				// add sales faq
				Element salesFaqNode = (Element) rootNode.getElementsByTagName(
						"salesfaq").item(0);
				// The reply must contain a salesfaq element; if it doesn't, getTextContent on null
				// throws, that exception is not caught here, and the list is not returned.
				Product salesFaq = new Product();
				salesFaq.setType(Product.ProductType.SALES_FAQ);
				// The FAQ answer text goes into the badge and the question attribute into the
				// subtitle.
				salesFaq.setBadge(salesFaqNode.getTextContent());
				salesFaq.setSubtitle(salesFaqNode.getAttribute("question"));

				result.add(salesFaq);

				Product dayPassHeader = new Product();
				dayPassHeader.setType(Product.ProductType.DAY_PASS_HEADER);
				dayPassHeader.setTitle("Acme Day Pass");
				dayPassHeader.setProductId("Day Pass Title");

				result.add(dayPassHeader);

				NodeList dayPassItems = rootNode
						.getElementsByTagName("daypassproductitem");
				for (int t = 0; t < dayPassItems.getLength(); t++) {
					Product dayPass = new Product();
					Element dayPassItem = (Element) dayPassItems.item(t);
					dayPass.setType(Product.ProductType.DAY_PASS);
					dayPass.setProductId(dayPassItem.getTextContent().trim());
					// For day passes, the count attribute is kept in the SKU code field.
					dayPass.setSkuCode(dayPassItem.getAttribute("count"));
					dayPass.setTitle(dayPassItem.getAttribute("itemname"));
					dayPass.setAvailable(Boolean.valueOf(dayPassItem
							.getAttribute("displayforsale")));
					result.add(dayPass);

				}
				// add credits header
				Product creditsHeader = new Product();
				creditsHeader.setType(Product.ProductType.CREDITS_HEADER);
				creditsHeader.setTitle("Acme Credits");
				creditsHeader.setProductId("Credits Title");

				result.add(creditsHeader);

				NodeList creditItems = rootNode
						.getElementsByTagName("creditproductitem");
				for (int t = 0; t < creditItems.getLength(); t++) {
					Product credit = new Product();
					Element creditItem = (Element) creditItems.item(t);
					credit.setType(Product.ProductType.CREDITS);
					credit.setProductId(creditItem.getTextContent().trim());
					// Credits use the same layout as day passes: the count attribute goes into the
					// SKU code field and itemname into the title.
					credit.setSkuCode(creditItem.getAttribute("count")); // credits
																			// value
					credit.setTitle(creditItem.getAttribute("itemname")); // credits
																			// title
					credit.setAvailable(Boolean.valueOf(creditItem
							.getAttribute("displayforsale")));
					result.add(credit);

				}

			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		// On a non-200 status or a caught exception before the first add, the list is empty;
		// headers are added only after a successful parse.
		return result;
	}

	/**
	 * Reports an in-app credit purchase with its product id, transaction id and signed receipt
	 * data, and returns the server's reply packed into AccountDetails. See the mapping below for
	 * which field holds which value.
	 */
	public static AccountDetails saveInAppPurchasedCredits(String userId,
			String creditsValue, String productId, String id,
			String signedData, String deviceSerialNumber, String isDebug) {
		AccountDetails info = new AccountDetails();
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// signedData, productId and the transaction id are appended without URL encoding, so
			// any & or = in them would split the form body.
			parameters = ApiConstants.saveCreditsPurchaseAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&PurchasedCredits=" + creditsValue
					+ "&AppStoreProductItemId=" + productId
					+ "&AppStoreTransactionId=" + id
					+ "&ReceiptDataString=" + signedData
					+ "&IsDevMode=" + isDebug
					+ "&DeviceSerialNumber="
					+ deviceSerialNumber + ApiConstants.apiKeySuffix;

			// The full body, receipt data included, goes to the debug log.
			Log.d("SelleVikHelper saveInAppPurchasedCredits", "Parameters "
					+ parameters);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d("SelleVikHelper saveInAppPurchasedCredits",
					"Response Code : " + responseCode);
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();

				// The fields are reused: subscribed holds functionResult, email holds
				// selleVikUserId, count holds the integer errorCode, and phone holds the
				// universalCredits text.
				info.setSubscribed(Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent()));
				info.setEmail(rootNode
						.getElementsByTagName("selleVikUserId")
						.item(0).getTextContent());
				info.setCount(Integer.valueOf(rootNode
						.getElementsByTagName("errorCode").item(0)
						.getTextContent()));
				info.setPhone(rootNode
						.getElementsByTagName("universalCredits")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			// URLEncoder's UnsupportedEncodingException has no clause of its own here; it is an
			// IOException, so the next clause catches it.
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return info;

	}

	/**
	 * Same exchange as saveInAppPurchasedCredits for a day-pass purchase, with one more flag for
	 * direct carrier billing; the reply fills AccountDetails in the same way.
	 */
	public static AccountDetails saveInAppPurchasedDayPass(String userId,
			String creditsValue, String productId, String id,
			String signedData, String deviceSerialNumber, String isDebug,
			String isDirectCarrierBilling) {
		AccountDetails info = new AccountDetails();
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// creditsValue is sent as PurchasedCredits, as for credits, and isDirectCarrierBilling
			// is passed through as text.
			parameters = ApiConstants.saveDayPassPurchaseAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&PurchasedCredits=" + creditsValue
					+ "&AppStoreProductItemId=" + productId
					+ "&AppStoreTransactionId=" + id
					+ "&ReceiptDataString=" + signedData
					+ "&IsDevMode=" + isDebug
					+ "&IsDirectCarrierBilling=" + isDirectCarrierBilling
					+ "&DeviceSerialNumber="
					+ deviceSerialNumber + ApiConstants.apiKeySuffix;

			Log.d("SelleVikHelper SaveInAppPurchasedDayPass", "Parameters "
					+ parameters);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d("SelleVikHelper SaveInAppPurchasedDayPass",
					"Response Code : " + responseCode);
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();

				// Same reuse as the credit purchase: subscribed is functionResult, email is
				// selleVikUserId, count is errorCode, and phone is universalCredits.
				info.setSubscribed(Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent()));
				info.setEmail(rootNode
						.getElementsByTagName("selleVikUserId")
						.item(0).getTextContent());
				info.setCount(Integer.valueOf(rootNode
						.getElementsByTagName("errorCode").item(0)
						.getTextContent()));
				info.setPhone(rootNode
						.getElementsByTagName("universalCredits")
						.item(0).getTextContent());
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return info;

	}

	// save purchased subscription data
	public static AccountDetails saveInAppPurchasedSubscription(String userId,
			String productItemId, String transactionId, String originalId,
			String isRestored, String signedData, String deviceSerialNumber,
			String isDebug) {
		// Reports a subscription purchase or restore with its transaction ids and signed receipt,
		// and returns the reply packed into AccountDetails, with more fields than the credit and
		// day-pass calls.
		AccountDetails info = new AccountDetails();

		String parameters;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// SubscriptionExpirationDate is always sent with an empty value, and IsDevMode follows
			// it in the same literal.
			parameters = ApiConstants.saveSubscriptionPurchaseAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&AppStoreProductItemId=" + productItemId
					+ "&AppStoreTransactionId=" + transactionId
					+ "&AppStoreOriginalTransactionId="
					+ originalId + "&IsRestored="
					+ isRestored
					+ "&DeviceSerialNumber="
					+ deviceSerialNumber
					+ "&SubscriptionExpirationDate=&IsDevMode=" + isDebug
					+ "&ReceiptDataString=" + signedData
					+ ApiConstants.apiKeySuffix;

			Log.d("SelleVikHelper saveInAppPurchasedSubscription",
					"Parameters " + parameters);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d("SelleVikHelper saveInAppPurchasedSubscription",
					"Response Code : " + responseCode);
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// Mapping: subscribed is functionResult, email is selleVikUserId, verified is
				// isRenewal, count is messageCode, token is apiMessage, newsletter is
				// isDisplayApiMessage, and notified is isFinishTransaction.
				info.setSubscribed(Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent()));

				info.setEmail(rootNode
						.getElementsByTagName("selleVikUserId")
						.item(0).getTextContent());

				info.setVerified(Boolean.valueOf(rootNode
						.getElementsByTagName("isRenewal").item(0)
						.getTextContent()));

				info.setCount(Integer.valueOf(rootNode
						.getElementsByTagName("messageCode")
						.item(0).getTextContent()));

				info.setToken(rootNode
						.getElementsByTagName("apiMessage")
						.item(0).getTextContent());

				info.setNewsletter(Boolean.valueOf(rootNode
						.getElementsByTagName("isDisplayApiMessage")
						.item(0).getTextContent()));

				info.setNotified(Boolean.valueOf(rootNode
						.getElementsByTagName("isFinishTransaction")
						.item(0).getTextContent()));

				// These logs read back through the getters, so they show the values as stored in
				// AccountDetails.
				Log.d(TAG, "Function result: " + info.getSubscribed());

				Log.d(TAG, "Error Code  : " + info.getCount());

				Log.d(TAG, "User ID : " + info.getEmail());

			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return info;

	}

	/**
	 * Fetches the three buy-menu texts and stores them in ApiConstants; returns nothing, so on
	 * failure the previous texts stay in place.
	 */
	public static void loadPurchaseMenus() {

		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.getBuyMenuAction
					+ ApiConstants.deviceTypeQuery + ApiConstants.apiKeySuffix
					+ "&SupportsPricingGroupSwitch=1";
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				// The texts are written one after another; if a later element is missing, the
				// earlier ones are already updated and the exception is not caught here.
				ApiConstants.carrierBillingMenuText = rootNode
						.getElementsByTagName("directcarrierbillingmenu")
						.item(0).getTextContent();
				ApiConstants.inAppBuyMenuText = rootNode
						.getElementsByTagName("inappbuymenu").item(0)
						.getTextContent();
				ApiConstants.onlineBuyMenuText = rootNode
						.getElementsByTagName("onlinebuymenu").item(0)
						.getTextContent();
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

	}

	/**
	 * Fetches search suggestions for a partial term and returns the trimmed text of every item
	 * element in document order; returns an empty list on failure.
	 */
	public static ArrayList<String> searchParts(String searchTerm) {
		ArrayList<String> result = new ArrayList<String>();

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// Only the search term is encoded; it is the last field, after the key suffix.
			String searchParts = ApiConstants.getSearchSuggestionsAction
					+ ApiConstants.deviceTypeQuery + ApiConstants.apiKeySuffix
					+ "&partsearchtext=" + URLEncoder.encode(searchTerm, ApiConstants.encodingName);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(searchParts.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(searchParts);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				NodeList items = rootNode.getElementsByTagName("item");
				// Suggestions are not deduplicated or filtered, so an empty item element adds an
				// empty string.
				for (int i = 0; i < items.getLength(); i++) {
					Element suggestion = (Element) items.item(i);
					result.add(suggestion.getTextContent().trim());

				}

			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Fetches the tag list and returns one StreamInfo per tag element, or an empty list on
	 * failure.
	 */
	public static ArrayList<StreamInfo> fetchTags() {
		ArrayList<StreamInfo> result = new ArrayList<StreamInfo>();

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			String parameters = ApiConstants.getTagsAction
					+ ApiConstants.deviceTypeQuery + ApiConstants.apiKeySuffix;
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				NodeList items = rootNode.getElementsByTagName("tag");
				// Mapping: title holds the id attribute, url holds the trimmed text, and language
				// holds the occurrance attribute.
				for (int i = 0; i < items.getLength(); i++) {
					Element tag = (Element) items.item(i);
					StreamInfo streamInfo = new StreamInfo();
					streamInfo.setTitle(tag.getAttribute("id"));
					streamInfo.setUrl(tag.getTextContent().trim());
					streamInfo.setLanguage(tag.getAttribute("occurrance"));
					result.add(streamInfo);
				}

			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}

		return result;
	}

	/**
	 * Asks the server to prepare a download of contentId for this screen size and returns its
	 * status, message and encrypted file URL and size in a DownloadRequest; the object keeps its
	 * defaults on failure.
	 */
	public static DownloadRequest requestDrmDownload(String userId,
			String contentId, String screenSize) {
		DownloadRequest downloadRequest = new DownloadRequest();
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.downloadMovieAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + contentId
					+ "&ScreenSize=" + screenSize
					+ ApiConstants.apiKeySuffix;

			Log.d("SelleVikHelper downloadDrmEncryptedMovie", "Parameters "
					+ parameters);

			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d("SelleVikHelper downloadDrmEncryptedMovie",
					"Response Code : " + responseCode);
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();

				// Fields are set in order; a missing element stops at that point, and the
				// exception is not among the clauses below.
				downloadRequest
						.setStatus(rootNode.getElementsByTagName("status")
								.item(0).getTextContent());

				downloadRequest.setDisplayMessage(Boolean.valueOf(rootNode
						.getElementsByTagName("displayMessage").item(0)
						.getTextContent()).booleanValue());

				downloadRequest.setMessageTitle(rootNode
						.getElementsByTagName("messageTitle").item(0)
						.getTextContent());

				downloadRequest.setMessage(rootNode
						.getElementsByTagName("message").item(0)
						.getTextContent());

				// The one-argument URLDecoder.decode uses the platform default charset, while
				// resolveDeepLink passes ApiConstants.encodingName explicitly.
				downloadRequest.setEncryptedMovieUrl(URLDecoder.decode(rootNode
						.getElementsByTagName("encryptedMovieUrl").item(0)
						.getTextContent()));

				// Double.valueOf needs a numeric fileSizeMb; other text throws
				// NumberFormatException, which reaches the caller.
				downloadRequest.setSizeMb(Double.valueOf(rootNode
						.getElementsByTagName("fileSizeMb").item(0)
						.getTextContent()));

				Log.d(TAG,
						"Download Status: "
								+ downloadRequest.getStatus().toString());

				Log.d(TAG,
						"EncryptedMovieUrl  : "
								+ downloadRequest.getEncryptedMovieUrl());

				Log.d(TAG,
						"FileSizeMb : " + downloadRequest.getSizeMb());

			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "MalformedURLException", e);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
		} catch (ParserConfigurationException e) {
			Log.d(TAG, "ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.d(TAG, "SAXException", e);
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "NotFoundException", e);
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException " + e.getMessage());
		} catch (KeyStoreException e) {
			Log.d(TAG, "KeyStoreException", e);
		} catch (KeyManagementException e) {
			Log.d(TAG, "KeyManagementException", e);
		}
		return downloadRequest;
	}

	/**
	 * Requests a license token for movieId and returns it in DisplaySettings. enabled holds
	 * functionResult, visible holds displayMessage, label holds messageTitle, value holds message,
	 * and hint holds the decoded payload.
	 */
	public static DisplaySettings requestLicense(String userId, String movieId) {
		DisplaySettings result = new DisplaySettings();
		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			parameters = ApiConstants.getLicenseTokenAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&MovieId=" + movieId
					+ ApiConstants.apiKeySuffix;
			Log.d("SelleVikHelper downloadDrmEncryptedMovie", "Parameters "
					+ parameters);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection;
			connection = (HttpsURLConnection) url.openConnection();

			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d("SelleVikHelper downloadDrmEncryptedMovie",
					"Response Code : " + responseCode);
			// Ok - read response
			if (responseCode == 200) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();

				result.setEnabled(Boolean.valueOf(rootNode
						.getElementsByTagName("functionResult")
						.item(0).getTextContent()).booleanValue());

				result.setVisible(Boolean.valueOf(rootNode
						.getElementsByTagName("displayMessage").item(0)
						.getTextContent()).booleanValue());

				result.setLabel(rootNode.getElementsByTagName("messageTitle")
						.item(0).getTextContent());

				result.setValue(rootNode.getElementsByTagName("message")
						.item(0).getTextContent());
				// decode the license acquisition payload
				byte[] payLoadBytes = Base64Decoder.decode(rootNode
						.getElementsByTagName("payLoad").item(0)
						.getTextContent());

				// The payload bytes are read as UTF-8 text, so the hint holds the decoded string,
				// not the Base64 form.
				String payLoad = new String(payLoadBytes, "UTF-8");
				result.setHint(payLoad);

				Log.d(TAG,
						"Function Result: " + result.isEnabled());
				Log.d(TAG,
						"Message: "
								+ result.getValue());
				Log.d(TAG,
						"setLicenseAcquisitionActionToken  : "
								+ result.getHint());

			}
		} catch (Exception e) {
			// This single clause catches every exception, including a missing element or bad
			// Base64, and returns whatever fields were already set.
			Log.d(TAG, "Exception ", e);
		}

		return result;
	}

	/**
	 * Fetches the channel list for the given screen width and returns one ProductInfo per channel
	 * element; any exception returns the channels added so far.
	 */
	public static ArrayList<ProductInfo> fetchChannels(int screenWidth) {
		ArrayList<ProductInfo> result = new ArrayList<ProductInfo>();

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(ApiConstants.apiBaseUrl);
			// screenWidth is written as a decimal integer, for example 1080 becomes
			// ScreenWidth=1080.
			String parameters = ApiConstants.getChannelsAction
					+ "&ScreenWidth=" + screenWidth
					+ ApiConstants.deviceTypeQuery + ApiConstants.apiKeySuffix;
			Log.d(TAG, parameters);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();
				NodeList channels = rootNode.getElementsByTagName("channel");

				for (int i = 0; i < channels.getLength(); i++) {
					Element channel = (Element) channels.item(i);

					ProductInfo info = new ProductInfo();
					// Mapping: name holds the id attribute, description holds the trimmed text,
					// imageUrl holds the description attribute, link holds the imageUrl attribute,
					// and category holds the menuImageUrl attribute.
					info.setName(channel.getAttribute("id"));

					info.setDescription(channel.getTextContent().trim());

					info.setImageUrl(channel.getAttribute("description"));

					info.setLink(channel.getAttribute("imageUrl"));

					info.setCategory(channel.getAttribute("menuImageUrl"));

					result.add(info);
					Log.d(TAG,
							"channel name: " + info.getDescription());

					Log.d(TAG, "imageUrl: " + info.getLink());

					Log.d(TAG, "menuImageUrl: " + info.getCategory());

				}

			}
		} catch (Exception e) {
			// Catching Exception keeps the call from throwing; the channels already added are
			// still returned.
			Log.d(TAG, "Exception", e);
		}

		return result;
	}

	/**
	 * Sends a deep-link URL to the server and returns where it points: success flag, screen type,
	 * decoded movie feed and screen title. Any exception leaves the rest of the result at its
	 * defaults.
	 */
	public static DeepLinkTask.DeepLinkResult resolveDeepLink(String userId,
			String deepLinkUrl) {
		DeepLinkTask.DeepLinkResult deepLinkResponse = new DeepLinkTask.DeepLinkResult();

		String parameters;

		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init((KeyStore) null);

			SSLContext sSLContext = SSLContext.getInstance("TLS");
			sSLContext.init(null, tmf.getTrustManagers(), null);
			// Both userId and the deep-link URL are encoded, so the URL's own ? and & reach the
			// server as one field.
			parameters = ApiConstants.searchDeepLinkAction
					+ ApiConstants.deviceTypeQuery
					+ "&UserId="
					+ URLEncoder.encode(userId, ApiConstants.encodingName)
					+ "&UrlFromDeepLink="
					+ URLEncoder.encode(deepLinkUrl, ApiConstants.encodingName)
					+ ApiConstants.apiKeySuffix;
			Log.d("SelleVikHelper getSearchEngineDeepLinkResult",
					"Parameters " + parameters);
			URL url = new URL(ApiConstants.apiBaseUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setSSLSocketFactory(sSLContext.getSocketFactory());
			// set no timeout
			connection.setConnectTimeout(0);
			connection.setReadTimeout(0);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(parameters.getBytes().length);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// send post parameters
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(parameters);
			out.flush();
			out.close();
			int responseCode = connection.getResponseCode();
			Log.d("SelleVikHelper getSearchEngineDeepLinkResult",
					"Response Code : " + responseCode);
			// Ok - read response
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Get response stream
				InputStream responseStream = connection.getInputStream();
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = docBuilder.parse(responseStream);
				Element rootNode = document.getDocumentElement();

				deepLinkResponse
						.setSuccess(Boolean.valueOf(rootNode
								.getElementsByTagName("functionResult")
								.item(0).getTextContent()).booleanValue());

				// deepLinkScreenType must be an integer; other text throws, and the catch-all
				// below keeps the success flag already set.
				deepLinkResponse.setScreen(Integer
						.valueOf(rootNode
								.getElementsByTagName("deepLinkScreenType")
								.item(0).getTextContent()).intValue());

				// The feed is URL-decoded with ApiConstants.encodingName before it is stored.
				deepLinkResponse.setFeed(URLDecoder.decode(rootNode
						.getElementsByTagName("movieFeed").item(0)
						.getTextContent(), ApiConstants.encodingName));

				deepLinkResponse.setSubCategoryTitle(rootNode
						.getElementsByTagName("screenTitle").item(0)
						.getTextContent());

				Log.d(TAG,
						"Function Result: "
								+ deepLinkResponse.isSuccess());

				Log.d(TAG,
						"DeepLinkScreenType: "
								+ deepLinkResponse.getScreen());

				Log.d(TAG,
						"MovieFeed  : "
								+ deepLinkResponse.getFeed());

				Log.d(TAG,
						"ScreenTitle  : "
								+ deepLinkResponse
										.getSubCategoryTitle());

			}
		} catch (Exception e) {
			// Every exception is only logged, so the caller gets a result whose fields are set up
			// to the failing step.
			Log.d(TAG, "Exception ", e);
		}

		return deepLinkResponse;
	}
}
