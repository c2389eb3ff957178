/*
 * Shows a list of video categories loaded from the web API and reports the chosen one to the host
 * activity through Callbacks. onCreate binds an adapter to the shared CategoryRegistry.categories
 * list. It then starts a background thread that POSTs the user id, parses the XML reply and posts
 * each category back through the handler, so only posted runnables change the list. When the last
 * category lands, addCategory selects the restored row or the first one and fires
 * onCategorySelected with isFromFirstLoad true. Later taps fire it with false, and only while the
 * network is up.
 */
package com.sellevik.vod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellevik.vod.utility.ApiConstants;
import com.sellevik.vod.utility.CategoryRegistry;
import com.sellevik.vod.utility.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainListFragment extends ListFragment {
	/**
	 * Runnables posted here run in the order they were posted, so the clear from a load always
	 * runs before any of that load's adds.
	 */
	private Handler handler = new Handler();
    /**
     * Kept in a field so onPause can dismiss the no-connectivity dialog built in
     * checkConnectivity.
     */
    AlertDialog connectivityDialog = null;

    public interface Callbacks {
        public void onCategorySelected(String categoryId, boolean isFromFirstLoad);
    }

    /**
     * Stands in while no activity is attached, so callbacks fired by posted runnables after
     * onDetach do nothing.
     */
    private static Callbacks noOpCallbacks = new Callbacks() {
    	@Override
        public void onCategorySelected(String categoryId, boolean isFromFirstLoad) {
        }
    };

    private Callbacks callbacks = noOpCallbacks;
    /**
     * Index of the checked row, or INVALID_POSITION when there is none; saved in
     * onSaveInstanceState and read by addCategory once the load finishes.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    FragmentActivity activity;
    ArrayAdapter<CategoryRegistry.Category> categoryAdapter;

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
	        activity = getActivity();
	        SharedPreferences prefs = activity.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
	        // Final so the loader thread can capture it; the default id is used when the
	        // preference is unset.
	        final String userId = prefs.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId);
	
	        // Create Category List
	        int listItemId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? R.layout.my_simple_list_item_activated_1 : R.layout.my_simple_list_item_checked;
	        // The adapter wraps CategoryRegistry.categories itself, so later clear and add calls
	        // on that list appear after notifyDataSetChanged.
	        categoryAdapter = new ArrayAdapter(getActivity(), listItemId, CategoryRegistry.categories);
	        setListAdapter(categoryAdapter);
	
	        // Network IO runs off the main thread; loadCategories catches its own checked
	        // exceptions, and this catch logs anything else so the thread ends quietly.
	        Thread thread = new Thread(new Runnable() {
	        	@Override
	            public void run() {
	                try {
	                	loadCategories(userId);
	                } catch (final Exception e) {
	                    Log.e("MainListFragment", "Exception in IO Thread", e);
	                }
	            }
	        });
	        thread.start();
        }
        catch(Exception ex){
        	Log.e("MainListFragment", "Exception", ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
	        // Restore the previously serialized activated item position.
	        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
	        	// The key is present only when onSaveInstanceState stored a valid row.
	        	activatedPosition = savedInstanceState.getInt("activated_position");
	            setActivatedPosition(activatedPosition);
	        }	
        }
        catch(Exception ex){
        	Log.e("MainListFragment", "Exception", ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Attaching to any other activity fails at once rather than at the first selection.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later posts from the loader thread now reach the no-op callbacks instead of the detached
        // activity.
        callbacks = noOpCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        if(position != ListView.INVALID_POSITION) {
        	// When offline, checkConnectivity shows a dialog and the checked row and callback are
        	// both skipped, so the previous selection stays.
        	if (checkConnectivity()) {
        		setActivatedPosition(position);
        		callbacks.onCategorySelected(CategoryRegistry.categories.get(position).getId(), false);
			}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // For INVALID_POSITION the row that was checked before is unchecked; any other value
        // checks that row.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    public void loadCategories(String userId){
    	try{
            // A TrustManagerFactory initialised with a null KeyStore uses the platform's default
            // trust store; the SSLContext built from it supplies the connection's socket factory.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init((KeyStore) null);
    		SSLContext sslContext = SSLContext.getInstance("TLS");
    		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    		
            URL url = new URL(ApiConstants.apiBaseUrl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Form body made of the categories action, the URL-encoded user id and the key suffix
            // from ApiConstants.
            String parameters = ApiConstants.getCategoriesAction + "&UserId=" + URLEncoder.encode(userId, ApiConstants.encodingName)+ApiConstants.apiKeySuffix;
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Fixed-length streaming needs this byte count to match what the PrintWriter writes;
            // both use the platform default charset.
            connection.setFixedLengthStreamingMode(parameters.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            
            out.print(parameters);
            out.close();
            
            int responseCode = connection.getResponseCode();
            	
            // Any other status leaves the list untouched, with no clear and no selection.
            if(responseCode == HttpURLConnection.HTTP_OK){
	            InputStream stream = connection.getInputStream();
	            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	            org.w3c.dom.Document document = builder.parse(stream);            
	            stream.close();
	            Element element = document.getDocumentElement();
	            	
	            // The list is cleared on the UI thread too, where the adapter reads it.
	            handler.post(new Runnable() {
	            	public void run() {
	            		CategoryRegistry.categories.clear();
	            		categoryAdapter.notifyDataSetChanged();
	            	}
	            });
	            	
	            // getElementsByTagName searches all descendants, so category elements at any depth
	            // are collected, in document order.
	            NodeList categoryList = element.getElementsByTagName("category");
	            if ((categoryList != null) && (categoryList.getLength() > 0)) {
	            	// Lets addCategory spot the final posted item; with 3 categories last is 2,
	            	// and the selection happens when position 2 is added.
	            	final int last = categoryList.getLength() - 1;	            	
	            	for (int j = 0; j <= last; j++) {
	                	final int position = j;
						// The element is captured so addLeafCategories can read its categoryLeaf
						// children on the UI thread.
						final Element categoryElement = (Element) categoryList.item(j);
						final String id = categoryElement.getAttribute("id");
	                    final String title = categoryElement.getAttribute("title");
	                    final String feed = categoryElement.getAttribute("feed");
	                    final String description = categoryElement.getAttribute("description");
						final CategoryRegistry.Category categoryItem = new CategoryRegistry.Category(id, title, feed, description, j, userId);

						// Categories are added to the adapter on the UI thread
						handler.post(new Runnable() {
							public void run() {
								try {
									addCategory(categoryItem, categoryElement, position, last);
								} catch (Exception e) {
									Log.e("MainListFragment", "Exception in IO Thread", e);
								}
							}
						});
	                }
	            }
            }
    	}
    	catch(MalformedURLException mex){
    		Log.d("MainListFragment", "MalformedURLException");
    	}
    	catch(IOException iex){
    		Log.d("MainListFragmentIOException refreshCategoryList ", iex.getMessage());
    	}
    	catch(ParserConfigurationException pex){
    		Log.d("MainListFragment", "ParserConfigurationException");
    	}
    	catch(SAXException sex){
    		Log.d("MainListFragment", "SAXException");
    	}
    	catch(Resources.NotFoundException nex){
    		Log.d("MainListFragment", "NotFoundException");
    	}
		catch(NoSuchAlgorithmException ex){
			Log.d("MainListFragment", "NoSuchAlgorithmException " + ex.getMessage());
    	}
		catch(KeyStoreException ex){
			Log.d("MainListFragment", "KeyStoreException " + ex.getMessage());
    	}
		catch(KeyManagementException ex){
			Log.d("MainListFragment", "KeyManagementException " + ex.getMessage());
    	}
    }

	/**
	 * Runs once per parsed category on the handler's thread, adding it to the list and to
	 * categoryMap under its id before reading its leaves.
	 */
	private void addCategory(CategoryRegistry.Category categoryItem, Element categoryElement, int position, int last) {
		CategoryRegistry.categories.add(categoryItem);
		CategoryRegistry.categoryMap.put(categoryItem.getId(), categoryItem);

		if (categoryElement != null)
			addLeafCategories(categoryItem, categoryElement);
		
		// After the last category, select the restored or the first position
		if((position == last) && (CategoryRegistry.categories.size() > 0)) {
			// Example: restored row 4 with 6 categories selects row 4; restored row 4 with only 3
			// categories falls to the else branch and row 0 is chosen.
			if (activatedPosition != ListView.INVALID_POSITION && activatedPosition < CategoryRegistry.categories.size()) {
	            setActivatedPosition(activatedPosition);
	            // The restored index is used as-is against the reloaded list, while it is in range.
	            callbacks.onCategorySelected(CategoryRegistry.categories.get(activatedPosition).getId(), true);
	        }
			else if(categoryAdapter.getCount() > 0){
	            activatedPosition = 0;
	        	setActivatedPosition(activatedPosition);
	        	callbacks.onCategorySelected(CategoryRegistry.categories.get(activatedPosition).getId(), true);
	        }
		}

		// Notifying after each add refreshes the visible list one category at a time.
		categoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each categoryLeaf descendant becomes a child Category whose index counts from 0 within that
	 * parent's leaf list.
	 */
	private void addLeafCategories(CategoryRegistry.Category categoryItem, Element categoryElement) {
		NodeList categoryLeafList = categoryElement.getElementsByTagName("categoryLeaf");
		if ((categoryLeafList != null) && (categoryLeafList.getLength() > 0)) {
			SharedPreferences prefs = activity.getSharedPreferences(ApiConstants.prefsName, Context.MODE_PRIVATE);
			// Leaf entries get the encoded user id already prefixed with "&UserId=", while
			// top-level categories get the raw id; if encoding fails the value stays an empty
			// string.
			String userId = "";
			
			try {
				userId = URLEncoder.encode(prefs.getString(ApiConstants.userIdKey, ApiConstants.defaultUserId), ApiConstants.encodingName);
				userId = "&UserId=" + userId;
			} catch (UnsupportedEncodingException uex) {
				uex.printStackTrace();
			}
			
			Element element;
			for (int j = 0; j < categoryLeafList.getLength(); j++) {
				element = (Element)categoryLeafList.item(j);
				
				String id = element.getAttribute("id");
				String title = element.getAttribute("title");
				String feed = element.getAttribute("feed");
				String description = element.getAttribute("description");
				final CategoryRegistry.Category leafCategory = new CategoryRegistry.Category(id, title, feed, description, j, userId);
				
				categoryItem.children.add(leafCategory);				
			}
		}
	}
    
    @Override
    public void onPause() {
        super.onPause();

        // close dialog windows if one is showing
        dismissDialog(connectivityDialog);
    }

    /**
     * Exceptions from dismiss are swallowed so onPause cannot fail here.
     */
    private void dismissDialog(AlertDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
            	dialog.dismiss();
            }
        } catch (Exception ex) {
            // do nothing
        }
    }
    
    /**
     * Returns true when NetworkUtils reports a connection; otherwise shows a non-cancelable dialog
     * whose OK button only closes it, and returns false.
     */
    private boolean checkConnectivity() {
        boolean hasConnectivity = false;

        boolean isConnected = NetworkUtils.isConnected(activity);
        if (isConnected) {
            hasConnectivity = true;
        } else {
        	connectivityDialog = new AlertDialog.Builder(activity)
            .setMessage(getString(R.string.no_connectivity_message))
            .setCancelable(false)
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.ic_launcher)
            .setPositiveButton(R.string.button_ok, null).show();
        }
        
        return hasConnectivity;
    }
}
