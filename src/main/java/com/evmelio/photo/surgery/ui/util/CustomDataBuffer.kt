/*
 * Keeps a short, insertion-ordered list of float samples, each with a timestamp and a type, and
 * moves the list to and from a JSON array. addData is the single way in: it drops samples with
 * fewer than EditTask.RECT_COUNT values and trims the oldest entries once the list passes three.
 * loadFromJson replaces the list by sending each parsed entry through addData, so loaded data
 * obeys the same rules. toJson writes entries in the same order and field layout that loadFromJson
 * reads.
 */
package com.evmelio.photo.surgery.ui.util

import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CustomDataBuffer {
    val tag = " [ LabsCustomData ] "

    // 저장되는 샘플 하나 (시간, 타입, 값)
    class DataSample(val timestamp: Long, val type: Int, val values: FloatArray) {
        // 값을 ", " 로 이어 붙인 문자열 (JSON 저장용)
        fun formatValues(): String {
            // Joins values with ", ", so values 1.0 and 2.5 give "1.0, 2.5"; parseFloats splits
            // that string back on the commas.
            var str = ""
            for (i in values.indices) {
                str += values[i]
                if (i < values.size - 1) str += ", "
            }
            return str
        }
    }

    /**
     * The list never holds more than this many samples after addData returns, so only the three
     * most recent are kept.
     */
    val maxSize: Int = 3
    val samples: ArrayList<DataSample> = ArrayList()

    // 가장 오래된 데이터 제거
    private fun removeOldest() {
        if (samples.isEmpty()) return
        samples.removeAt(0) // 리스트의 첫 번째 요소 삭제
    }

    // 데이터 추가 (FIFO 로직 적용)
    fun addData(timestamp: Long, type: Int, data: FloatArray) {
        // Short arrays are dropped without notice, and this also applies to entries replayed by
        // loadFromJson.
        if(data.size < EditTask.RECT_COUNT) return

        val sample = DataSample(timestamp, type, data)
        samples.add(sample)

        "======================!!!!!!!!! addData : $timestamp ================".logw()

        // 크기 초과 시 가장 오래된 데이터 제거
        if (samples.size > maxSize) {
            // Each call adds exactly one sample, so excess is normally 1 and index 0, the oldest,
            // is removed.
            val excess = samples.size - maxSize
            repeat(excess) {
                removeOldest()
            }
        }
    }

    // --- JSON Loading ---
    fun loadFromJson(jsonString: String) {
        try {
            // Clearing first makes a load replace the current samples rather than merge with them.
            samples.clear()

            samples.apply {
                val rootArray = JSONArray(jsonString)
                for (i in 0 until rootArray.length()) {
                    val obj = rootArray.getJSONObject(i)

                    // toJson stores date and type as strings, and getLong and getInt of org.json
                    // accept such numeric strings.
                    val time = obj.getLong("date")
                    val type = obj.getInt("type")
                    val dataStr = obj.getString("data")

                    val values = parseFloats(dataStr)

                    // addData 호출하여 내부 로직(조건, 크기 제한) 재사용
                    addData(time, type, values)

                    "[$i] $time, $dataStr".logi()
                }
            }
        } catch(e: JSONException){
            // 잘못된 JSON 은 무시하고 그때까지 읽은 데이터만 유지
        }
    }

    /**
     * Each piece between commas is converted with toFloat, so "1.0, 2.5" yields [1.0, 2.5].
     */
    fun parseFloats(str: String): FloatArray {
        var values = str.split(",")
        val result = mutableListOf<Float>()
        for (item in values) {
            result.add(item.toFloat())
        }
        return result.toFloatArray()
    }

    fun toJson(): String {
        try {
            val outputArray = JSONArray()

            for(it in samples){
                val dateObj = JSONObject()

                dateObj.put("date", it.timestamp.toString())
                dateObj.put("type", it.type.toString())
                dateObj.put("data", it.formatValues())

                outputArray.put(dateObj)
            }

            val result = outputArray.toString()

            return result
        } catch(e: JSONException){
            e.printStackTrace()
        }

        // An empty string is returned only when building the JSON throws.
        return ""
    }
}
