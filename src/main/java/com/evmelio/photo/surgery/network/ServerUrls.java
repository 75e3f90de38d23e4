/*
 * Maps an endpoint to its full server URL, choosing the header script from AppConfig.storeType.
 */
package com.evmelio.photo.surgery.network;

import com.evmelio.photo.surgery.util.AppConfig;

public class ServerUrls {

    public static String BASE_URL = "https://server.example";

    public enum Endpoint {
        GET_HEADER;
    }

    private ServerUrls() {}

    public static String urlFor(Endpoint endpoint) {
        // BASE_URL is read on each call, so reassigning it changes the URLs returned afterwards.
        // Store types 3 and 2 get their own scripts; 0 and any other value fall back to
        // header_v2s.php.
        switch (endpoint) {
            case GET_HEADER: {
                int outdoorType = AppConfig.storeType;
                if (outdoorType == 0) {
                    return BASE_URL + "/bodyps/header_v2s.php";
                } else if (outdoorType == 3) {
                    return BASE_URL + "/bodyps/header_naver.php";
                } else if (outdoorType == 2) {
                    return BASE_URL + "/bodyps/header_tstore.php";
                }
                return BASE_URL + "/bodyps/header_v2s.php";
            }
            default:
                return null;
        }
    }
}
