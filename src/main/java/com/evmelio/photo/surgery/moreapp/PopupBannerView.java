/*
 * Shows promoted apps in two ways. startBanners launches one BannerActivity per banner, passing
 * the icon path, store link and title as extras. showPopupBanner fills a given LinearLayout with
 * one randomly chosen banner. That path inflates popup_banner_view into the parent, loads the icon
 * through Glide and sets the title and an ad label. A click anywhere on the parent notifies the
 * optional listener with the popup source tag and then opens the store link.
 */
package com.evmelio.photo.surgery.moreapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.Logger;
import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.util.BannerActivity;
import com.evmelio.photo.surgery.util.IntentUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PopupBannerView {
	
	final static String SOURCE_POPUP = "pbapp";
	
	Context context;
	Activity activity;
	
	LayoutInflater inflater = null;
	OnMoreAppClickListener listener = null;
	
	public PopupBannerView(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Starts one activity per item in list order. The list is shuffled in place only when
	 * randomLaunch is 1, and that shuffle changes the order of the caller's list.
	 */
	public static void startBanners(Activity activity, Context context, List<BannerItem> bannerItems, int randomLaunch) {
		if (bannerItems == null || bannerItems.size() == 0)
			return;
		
		if (randomLaunch == 1) {
			Collections.shuffle(bannerItems);
		}
		
		for (int index = 0; index < bannerItems.size(); index++) {
			BannerItem bannerItem = bannerItems.get(index);
			Intent intent = new Intent(context, BannerActivity.class);
			intent.putExtra("icon_path", bannerItem.iconPath);
			intent.putExtra("market_uri", bannerItem.marketUri);
			intent.putExtra("market_title", bannerItem.marketTitle);
			activity.startActivity(intent);
		}
		
	}
	
	/**
	 * A null URL leaves the view untouched.
	 */
	private void loadBannerImage(ImageView imageView, String imageUrl) {
		if (imageUrl == null) {
			return;
		}
		
		// URLs on appspot.com are switched from http to https before loading.
		if (imageUrl.contains("appspot.com")) {
			imageUrl = imageUrl.replace("http://", "https://");
		}
		// the date key makes the cached image refresh once a day
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String today = sdf.format(new Date());
		
		// The placeholder drawable shows until the load completes.
		Glide.with(context)
			.asDrawable()
			.load(imageUrl)
			.placeholder(R.drawable.placeholder)
			.signature(new ObjectKey(today))
			.into(imageView);
	}

	private void openUrl(String url) {
		IntentUtil.INSTANCE.openInPlayStore(activity, url);
	}
	
	public void setOnMoreAppClickListener(OnMoreAppClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns false and leaves the parent empty when there are no banners; returns true after
	 * showing one.
	 */
	public boolean showPopupBanner(LinearLayout parent, List<BannerItem> bannerItems) {
		parent.removeAllViews();
		// Shuffling in place and taking the first element picks a random banner, and it also
		// reorders the caller's list.
		Collections.shuffle(bannerItems);
		
		if(bannerItems.size()<=0) return false;
		final BannerItem item = bannerItems.get(0);
		
		// The click handler is set on the parent, so the whole banner area responds to taps.
		parent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnMoreAppClickListener listener = PopupBannerView.this.listener;
				if (listener != null) {
					listener.onAppClicked(SOURCE_POPUP, item.marketTitle, item.marketUri);
				}
				openUrl(item.marketUri);
			}
		});
		
		// layout
		LinearLayout linearLayout = (LinearLayout)  inflater.inflate(R.layout.popup_banner_view, parent, true);
		ImageView popupBannerIv = (ImageView) linearLayout.findViewById(R.id.popupbanner_iv);
		// The icon is 64dp square with 7dp margins on the left and right.
		int imageSize = DensityUtil.dpToPx(context, 64);
		int padding = DensityUtil.dpToPx(context, 7);
		
		ViewGroup.MarginLayoutParams ly = new LinearLayout.LayoutParams(imageSize, imageSize);
		ly.setMargins(padding, 0, padding, 0);
		popupBannerIv.setLayoutParams(ly);
		loadBannerImage(popupBannerIv, item.iconPath);
		
		TextView textView = (TextView) linearLayout.findViewById(R.id.popupbanner_tv);
		textView.setText(item.marketTitle);
		
		TextView adLabelTextView = (TextView) linearLayout.findViewById(R.id.popupbanner_label_tv);
		// The label text is found at runtime by the resource name more_app and is prefixed with
		// (AD).
		adLabelTextView.setText("(AD) " + context.getResources().
				getString(context.getResources().getIdentifier("more_app", "string", context.getPackageName())));
		Logger.verbose("found index : " + 0);
		
		return true;
	}
}
