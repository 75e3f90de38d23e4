/*
 * Keeps a user-chosen order of body list items in preferences under the key bodyorder, and reads
 * single body records from the database. saveBodyOrder numbers the list by position and stores it
 * as JSON through toOrderJson. loadBodyOrder parses that JSON with parseOrderJson and writes each
 * saved order into the matching item's oData. Both directions use a JSON array of objects with uid
 * and odata keys. getBodyTuple opens a DBAdapter, copies one row into a BodyTuple and closes the
 * adapter on each return path.
 */
package com.evmelio.photo.surgery.uibody.util

import android.content.Context
import com.evmelio.photo.surgery.uibody.bodylist.BodyListItem
import com.evmelio.photo.surgery.util.DBAdapter
import com.evmelio.photo.surgery.util.PrefsStore
import org.json.JSONArray
import org.json.JSONObject

object BodyOrderUtil {
    val tag = " [ BodyOrderUtil ] "

    fun loadBodyOrder(appContext: Context, listBody: ArrayList<BodyListItem>) {
        val pref = PrefsStore(appContext);

        // bodyorder preference 를 불러온다.
        val strOrderJson = pref.getString("bodyorder");
        val orderItems = ArrayList<OrderItem>();
        // With no saved order every item keeps its existing oData, and items whose uid has no
        // saved entry also stay unchanged.
        if (strOrderJson.isNotEmpty()) {
            parseOrderJson(strOrderJson, orderItems);
            for (orderItem in orderItems) {
                applyOrder(listBody, orderItem)
            }
        }
    }

    /**
     * Linear scan that returns true at the first OrderItem with the given uid.
     */
    private fun containsUid(list: ArrayList<OrderItem>, uid: Int): Boolean {
        for (item in list) {
            if (item.uid == uid) {
                return true
            }
        }
        return false
    }

    private fun applyOrder(list: ArrayList<BodyListItem>, item: OrderItem) {
        for (bodyListItem in list) {
            // Only the first item with a matching uidValue gets the order; later items with the
            // same uid keep their value.
            if (bodyListItem.uidValue == item.uid) {
                bodyListItem.oData = item.order;
                break;
            }
        }
    }

    class OrderItem(var uid: Int, var order: Int);

    /**
     * The list is cleared only after the text parses as an array. If an object lacks uid or odata,
     * the items read before it stay in the list and the rest are skipped.
     */
    fun parseOrderJson(strJson: String, orderItems: ArrayList<OrderItem>) {
        try {
            val jsonArray = JSONArray(strJson);
            orderItems.clear();

            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i);
                val uid = jsonObject.getInt("uid");
                val order = jsonObject.getInt("odata");
                orderItems.add(OrderItem(uid, order));
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    fun saveBodyOrder(appContext: Context, listBody: ArrayList<BodyListItem>) {
        val itemList = ArrayList<OrderItem>();

        // Orders start at 1 and follow list position, so items with uids 7, 3 and 9 are saved as
        // orders 1, 2 and 3.
        var order = 1;
        for (bodyListItem in listBody) {
            itemList.add(OrderItem(bodyListItem.uidValue, order++))
        }

        val orderJson = toOrderJson(itemList)
        PrefsStore(appContext).putString("bodyorder", orderJson);
        StringBuilder().append(" ==> update preference ").append(orderJson);
    }

    /**
     * Produces text such as [{"uid":7,"odata":1}], or an empty string if building the JSON throws;
     * loadBodyOrder treats an empty preference as no saved order.
     */
    fun toOrderJson(itemList: ArrayList<OrderItem>): String {
        val orderJson: String;
        try{
            val jsonArray = JSONArray();
            for(item in itemList) {
                val jsonObject = JSONObject();
                jsonObject.put("uid", item.uid);
                jsonObject.put("odata", item.order);
                jsonArray.put(jsonObject);
            }
            orderJson = jsonArray.toString();
        } catch (e: Exception) {
            e.printStackTrace();
            return "";
        }

        return orderJson;
    }


    /**
     * Returns null when queryBodyByUid returns null or has no row. Otherwise it reads the first row. A missing
     * column makes getColumnIndexOrThrow throw.
     */
    fun getBodyTuple(appContext: Context, uid: Int): BodyTuple? {
        val db = DBAdapter(appContext);
        db.open();

        val cursor = db.queryBodyByUid(uid)
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return null
            }
            val tuple = BodyTuple(
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("path")),
                cursor.getString(cursor.getColumnIndexOrThrow("landdata")),
                cursor.getString(cursor.getColumnIndexOrThrow("extradata")),
                cursor.getInt(cursor.getColumnIndexOrThrow("width")),
                cursor.getInt(cursor.getColumnIndexOrThrow("height"))
            );
            cursor.close();
            db.close();
            return tuple
        }
        db.close();
        return null
    }

    /**
     * Holds one body row as getBodyTuple reads it, with fields in the column order name, path,
     * landdata, extradata, width, height.
     */
    data class BodyTuple(
        val name: String,
        val path: String,
        val landData: String,
        val extraData: String,
        val width: Int,
        val height: Int
    )
}
