/*
 * Turns a flat JSON object into lists of banner, more-app and review entries, and also offers two
 * safe readers for single values. Each list parser empties the caller's list and reads an entry
 * count from one key. It then looks up fields for each index from zero, with keys made by joining
 * a fixed prefix and the index, so "ma_icon" plus 2 gives "ma_icon2". The caller owns the lists,
 * which are filled in place rather than returned. No method lets a JSONException escape: each
 * prints the stack trace and keeps whatever was built before the failure.
 */
package com.evmelio.photo.surgery.util;

import com.evmelio.photo.surgery.moreapp.BannerItem;
import com.evmelio.photo.surgery.moreapp.KeyValue;
import com.evmelio.photo.surgery.moreapp.MoreAppItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 데이터 처리 유틸리티 클래스
 */
public class MoreAppJsonParser {
    public static final int MODE_SINGLE = 1;
    public static final int MODE_NONE = 0;

    /**
     * Returns defaultVal when the key is absent or holds JSON null, since isNull is true for
     * either. It also returns defaultVal when getInt fails, for instance on a value like "abc"
     * that cannot be read as a number.
     */
    public static int getIntOrDefault(final JSONObject json, String key, int defaultVal) {
        try {
            if (!json.isNull(key)) {
                return json.getInt(key);
            } else {
                return defaultVal;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultVal;
    }

    /**
     * Follows the same pattern as getIntOrDefault, with the empty string returned for a missing,
     * null or unreadable value.
     */
    public static String getStringOrEmpty(final JSONObject json, String key) {
        try {
            if (!json.isNull(key)) {
                return json.getString(key);
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 가중치 기반 다른 앱 목록 파싱
     * @param json JSON 객체
     * @param mlst 다른 앱 리스트
     */
    public static void parseWeightedMoreApps(final JSONObject json, List<MoreAppItem> mlst) {
        try {
            // The list is cleared before the count check, so a JSON object with no "ma_count"
            // yields an empty list rather than keeping earlier contents.
            mlst.clear();
            if (!json.isNull("ma_count")) {
                int count = json.getInt("ma_count");
                // A count of zero or below adds nothing. A count larger than the indexed keys
                // present makes getString throw at the first missing index.
                for (int i = 0; i < count; i++) {
                    MoreAppItem state = new MoreAppItem();
                    state.imageUrl = json.getString("ma_icon" + i);
                    state.appTitle = json.getString("ma_title" + i);
                    state.marketUri = json.getString("ma_uri" + i);
                    // The weight is stored as the item's span. It must be readable as an int, or
                    // this entry is dropped along with every later one.
                    state.span = json.getInt("ma_weight" + i);
                    mlst.add(state);
                }
            }
        } catch (JSONException e) {
            // Items added before the failing index stay in the list. With ma_count 3 and
            // "ma_title1" missing, the list ends with only item 0.
            e.printStackTrace();
        }
    }

    /**
     * 총 아이템 목록 파싱
     * @param json JSON 객체
     * @param mlst 배너 리스트
     */
    public static void parseTotalItems(final JSONObject json, List<BannerItem> mlst) {
        try {
            mlst.clear();
            // Reads the keys icon_i, title_i and uri_i, with an underscore before the index,
            // unlike the ma_ keys, which join the index directly.
            if (!json.isNull("total_count")) {
                int count = json.getInt("total_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    state.iconPath = json.getString("icon_" + i);
                    state.marketTitle = json.getString("title_" + i);
                    state.marketUri = json.getString("uri_" + i);
                    mlst.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 다른 앱 목록 파싱 (가중치 제외)
     * @param json JSON 객체
     * @param mlst 배너 리스트
     */
    public static void parseMoreAppItems(final JSONObject json, List<BannerItem> mlst) {
        // Reads the same ma_ keys as parseWeightedMoreApps but builds BannerItem entries and
        // ignores ma_weight.
        try {
            mlst.clear();
            if (!json.isNull("ma_count")) {
                int count = json.getInt("ma_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    state.iconPath = json.getString("ma_icon" + i);
                    state.marketTitle = json.getString("ma_title" + i);
                    state.marketUri = json.getString("ma_uri" + i);
                    mlst.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * pb 배너 정보 파싱 (아이템과 타입 동시 추출)
     * @param json JSON 객체
     * @param mlst 배너 리스트
     * @return 배너 타입 (없으면 MODE_NONE)
     */
    public static int parsePbItemsAndType(final JSONObject json, List<BannerItem> mlst) {
        // Starts at MODE_NONE, so a missing "pb_type", or a failure before it is read, reports no
        // type.
        int type = MODE_NONE;
        try {
            mlst.clear();
            if (!json.isNull("pb_count")) {
                int count = json.getInt("pb_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    state.iconPath = json.getString("pbicon_" + i);
                    state.marketTitle = json.getString("pbtitle_" + i);
                    state.marketUri = json.getString("pburi_" + i);
                    mlst.add(state);
                }
            }
            // Read only after the whole pb loop succeeds. If any pb entry throws, control jumps to
            // the catch and the method returns MODE_NONE even when "pb_type" is present.
            if (!json.isNull("pb_type")) {
                type = json.getInt("pb_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * pb 배너 목록 파싱
     * @param json JSON 객체
     * @param mlst 배너 리스트
     */
    public static void parsePbItems(final JSONObject json, List<BannerItem> mlst) {
        try {
            mlst.clear();
            if (!json.isNull("pb_count")) {
                int count = json.getInt("pb_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    // The key form here is pb_icon0, pb_title0 and pb_uri0, while
                    // parsePbItemsAndType and parseAllSections read pbicon_0, pbtitle_0 and
                    // pburi_0, so the two take differently shaped JSON.
                    state.iconPath = json.getString("pb_icon" + i);
                    state.marketTitle = json.getString("pb_title" + i);
                    state.marketUri = json.getString("pb_uri" + i);
                    mlst.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 리뷰 목록 파싱
     * @param json JSON 객체
     * @param mlst 리뷰 리스트
     */
    public static void parseReviews(final JSONObject json, List<KeyValue> mlst) {
        try {
            mlst.clear();
            if (!json.isNull("review_count")) {
                int count = json.getInt("review_count");
                for (int i = 0; i < count; i++) {
                    // Each review pairs a title, stored as the key, with a URL, stored as the
                    // value.
                    KeyValue state = new KeyValue();
                    state.key = json.getString("reviewtitle_" + i);
                    state.value = json.getString("reviewurl_" + i);
                    mlst.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * spb 배너 목록 파싱
     * @param json JSON 객체
     * @param mlst 배너 리스트
     */
    public static void parseSpbItems(final JSONObject json, List<BannerItem> mlst) {
        try {
            mlst.clear();
            if (!json.isNull("spb_count")) {
                int count = json.getInt("spb_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    // Keys follow the spbicon_i pattern, with an underscore before the index.
                    state.iconPath = json.getString("spbicon_" + i);
                    state.marketTitle = json.getString("spbtitle_" + i);
                    state.marketUri = json.getString("spburi_" + i);
                    mlst.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 모든 섹션 데이터 일괄 파싱 (메인 배너 + pb 배너 + 리뷰)
     * @param json JSON 객체
     * @param mlst 메인 배너 리스트
     * @param mlstEx pb 배너 리스트
     * @param revlst 리뷰 리스트
     */
    public static void parseAllSections(final JSONObject json, List<BannerItem> mlst, List<BannerItem> mlstEx, List<KeyValue> revlst) {
        try {
            // All three lists are cleared up front, so any section skipped by an early exception
            // is left empty rather than holding data from a previous call.
            mlst.clear();
            mlstEx.clear();
            revlst.clear();

            // 메인 배너 파싱
            if (!json.isNull("total_count")) {
                // The sections run in order (main, pb, reviews) inside one try. An exception in
                // the main section therefore skips pb and review parsing entirely and leaves those
                // lists empty.
                int count = json.getInt("total_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    state.iconPath = json.getString("icon_" + i);
                    state.marketTitle = json.getString("title_" + i);
                    state.marketUri = json.getString("uri_" + i);
                    mlst.add(state);
                }
            }

            // pb 배너 파싱
            if (!json.isNull("pb_count")) {
                // Uses the pbicon_i keys, matching parsePbItemsAndType rather than parsePbItems.
                int count = json.getInt("pb_count");
                for (int i = 0; i < count; i++) {
                    BannerItem state = new BannerItem();
                    state.iconPath = json.getString("pbicon_" + i);
                    state.marketTitle = json.getString("pbtitle_" + i);
                    state.marketUri = json.getString("pburi_" + i);
                    mlstEx.add(state);
                }
            }

            // 리뷰 파싱
            if (!json.isNull("review_count")) {
                int count = json.getInt("review_count");
                for (int i = 0; i < count; i++) {
                    KeyValue state = new KeyValue();
                    state.key = json.getString("reviewtitle_" + i);
                    state.value = json.getString("reviewurl_" + i);
                    revlst.add(state);
                }
            }
        } catch (JSONException e) {
            // Partial results remain. A failure in the review section keeps the fully parsed main
            // and pb lists plus any reviews added before the failing index.
            e.printStackTrace();
        }
    }
}
