package com.evmelio.photo.surgery.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.moreapp.BannerItem;
import com.evmelio.photo.surgery.moreapp.PopupBannerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One banner on its own screen (PopupBannerView.startBanners starts one per item), from the extras
 * icon_path, market_uri and market_title: icon and title; a tap opens the store page.
 */
public class BannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundResource(R.color.ts_down_bg1);
        setContentView(root);
        Intent intent = getIntent();
        BannerItem item = new BannerItem();
        item.iconPath = intent.getStringExtra("icon_path");
        item.marketUri = intent.getStringExtra("market_uri");
        item.marketTitle = intent.getStringExtra("market_title");
        List<BannerItem> items = new ArrayList<>();
        items.add(item);
        new PopupBannerView(this, this).showPopupBanner(root, items);
    }
}
