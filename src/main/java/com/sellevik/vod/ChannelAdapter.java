/*
 * Adapts the shared ProductInfoRegistry.productInfos list to channel tiles, each with a banner
 * image, two text fields and a button. The same list backs the ArrayAdapter, and getView reads
 * each entry from it directly by position.
 */
package com.sellevik.vod;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sellevik.vod.utility.SelleVikApplication;
import com.sellevik.vod.utility.ProductInfo;
import com.sellevik.vod.utility.ProductInfoRegistry;

public class ChannelAdapter extends ArrayAdapter<ProductInfo> 
{
	private final Context context;

	public ChannelAdapter(Context context) {
		super(context, R.layout.channel_layout, ProductInfoRegistry.productInfos);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ProductInfo pInfo = ProductInfoRegistry.productInfos.get(position);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so every call inflates a new channel_layout tile.
		View tileView = inflater.inflate(R.layout.channel_layout, parent, false);

		NetworkImageView channelBanner = (NetworkImageView) tileView.findViewById(R.id.channelImage);
		TextView channelName = (TextView) tileView.findViewById(R.id.channelName);
		TextView channelDescription = (TextView) tileView.findViewById(R.id.channelDescription);
		Button goToChannel = (Button) tileView.findViewById(R.id.goToChannel);
		
		// The image cache is checked first with the entry's link as key; on a miss
		// NetworkImageView loads that link through the shared Volley loader.
		Bitmap bitmap = SelleVikApplication.getInstance().getImageCache().getBitmap(pInfo.getLink());

		if (bitmap != null) {
			channelBanner.setImageBitmap(bitmap);
		} else {
			// not cached yet, let Volley load the image
			ImageLoader imageLoader = SelleVikApplication.getInstance().getImageLoader();
			channelBanner.setImageUrl(pInfo.getLink(), imageLoader);
		}

		// Banner and button carry the boxed position as their tag, letting code that receives
		// either view find its registry entry.
		channelBanner.setTag(Integer.valueOf(position));
		
		channelName.setText(pInfo.getDescription());
		channelDescription.setText(pInfo.getImageUrl());
		goToChannel.setTag(Integer.valueOf(position));
		
		return tileView;
	}
}
