/*
 * Builds a store-specific URI string for the running app and hands it, with parentActivity, to
 * UriLauncher.open. Every store constant except STORE_T_STORE puts the package name from context
 * into the URI. STORE_T_STORE puts productId there instead.
 */
package com.velvitia.base.util;

import android.app.Activity;
import android.content.Context;

/**
 * 선택한 스토어의 앱 페이지 주소를 엽니다.
 */
@SuppressWarnings({ "SpellCheckingInspection", "unused" })
public class StoreLauncher {

    public static final int STORE_GOOGLE_PLAY = 0;
    public static final int STORE_AMAZON = 1;
    public static final int STORE_T_STORE = 2;
    public static final int STORE_APP_STORE = 3;

    public static void openStore(int store, Context context, Activity parentActivity, String productId) {
        String myPackage = context.getPackageName();
        // An unknown store value matches no case, so the empty string is passed to
        // UriLauncher.open.
        String storeUrl = "";
        switch (store) {
        case STORE_GOOGLE_PLAY: // Google Play
            storeUrl = "market://details?id=" + myPackage;
            break;

        case STORE_AMAZON: // Amazon Appstore
            storeUrl = "amzn://apps/android?p=" + myPackage;
            break;

        case STORE_T_STORE: // Tstore
            // The only case that reads productId, so other stores ignore that argument.
            storeUrl = "tstore://PRODUCT_VIEW/" + productId;
            break;

        case STORE_APP_STORE:
            storeUrl = "appstore://store?packageName=" + myPackage;
            break;
        }
        UriLauncher.open(parentActivity, storeUrl);
    }
}
