/*
 * Turns media URIs into stable IDs, dates and sizes, and converts landmark and point lists to and
 * from comma-separated text. imageFileFingerPrint resolves a URI to its MediaStore DATA path
 * through queryDataPath. pathFingerprint then hashes that path with the file length and
 * modification time using md5, and toHex renders the digest. getImageDateString reads the date
 * either through getMediaDateAndSize or through a DATA-path lookup, depending on API level and
 * bBuildNewUri, and formats it as yyyy.MM.dd in the first configured locale. landmarksToString
 * writes x,y,z triples that parseLandmarks reads back, and both parsers go through parseFloatList.
 */
package com.evmelio.photo.surgery.uibody.util

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.google.mlkit.vision.common.PointF3D
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date

object BodyListUtil {
    val tag = " [ BodyListUtil ] "

    /****************************************************************
     * Camera / Gallery URI 등을 바로 쓰지 않고,
     * "원본 파일 경로(_data)" 기반의 식별자(ID)로 변환해서 사용하기 위한 유틸리티.
     *
     * imageFileFingerPrint:
     *     이미지 파일 URI 에서 "원본 파일 경로(_data)" 를 얻고
     *     [ 경로 + 파일 사이즈 + 수정 시각 ] 문자열을 MD5 로 변환해서 ID(HEX) 로 사용한다.
     *     Camera URI 와 Gallery URI 가 달라도 같은 파일이면 같은 ID 가 만들어진다.
     *
     * getImageDateString:
     *     API 33+ 이고 bBuildNewUri 인 경우 DATE_TAKEN 을,
     *     그 외에는 DATE_ADDED 를 조회한다.
     ****************************************************************/



    private fun toHex(bytes: ByteArray): String {
        // Each byte yields two hex digits, so the 16-byte MD5 digest becomes a 32-character
        // uppercase string.
        val chars = CharArray(bytes.size * 2)
        val hexChars = "0123456789ABCDEF"
        for (i in bytes.indices) {
            // Masking with 0xFF undoes sign extension: byte -1 becomes 255, which gives 'F' from
            // 255 ushr 4 = 15 and 'F' from 255 and 15 = 15.
            val v = bytes[i].toInt() and 0xFF
            chars[i * 2] = hexChars[v ushr 4]
            chars[i * 2 + 1] = hexChars[v and 0x0F]
        }
        return String(chars)
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun md5(input: ByteArray): ByteArray {
        // getInstance throws NoSuchAlgorithmException if no MD5 provider exists; the callers catch
        // it and return an empty string.
        val md = MessageDigest.getInstance("MD5")
        md.update(input)
        return md.digest()
    }

    private fun pathFingerprint(path: String?): String {
        // A null or empty path gives an empty ID; queryDataPath returns null when the URI has no
        // row.
        if (path == null || path.isEmpty()) return ""
        return try {
            val f = File(path)
            // File.length and lastModified return 0 for a missing file rather than throwing, so
            // such a path still hashes, just without a real size and time.
            val size = f.length()
            val mtime = f.lastModified()

            // pathFingerprint 만들기 [ 이미지 경로 문자 + 파일 사이즈 + 파일 수정 시각 ]
            val input = path + size + mtime
            // The three parts are joined with no separator: path /a.jpg, size 1024 and mtime 5000
            // give the text /a.jpg10245000, so a change to the size or the time changes the ID.
            toHex(md5(input.toByteArray()))
        } catch (e: Exception) {
            e.printStackTrace();
            "";
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no row;
     * a missing column makes getColumnIndexOrThrow throw, and that exception reaches the caller.
     */
    private fun queryDataPath(resolver: ContentResolver, uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            cursor = resolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
            }
        } finally {
            // The finally block closes the cursor on both the early return and a thrown exception.
            cursor?.close()
        }
        return null
    }

    /**
     * Hashes only the URI text, so two different URIs for the same file give different values,
     * unlike imageFileFingerPrint.
     */
    fun uriHash(cameraUri: Uri): String {
        return try {
            val input = cameraUri.toString()
            toHex(md5(input.toByteArray()))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun imageFileFingerPrint(contentResolver: ContentResolver, imageUri: Uri): String {
        // imageUri: content://... or file://...
        val path = queryDataPath(contentResolver, imageUri)
        return pathFingerprint(path)
    }
    

    /**
     * Formats the current time as yyyy.MM.dd using the first locale of the configuration.
     */
    fun formatTodayDate(context: Context): String {
        val metric = context.resources.configuration.locales[0]
        val dateFormat = SimpleDateFormat("yyyy.MM.dd", metric)
        val curTime = System.currentTimeMillis()
        return dateFormat.format(Date(curTime))
    }


    fun getImageDateString(context: Context, contentResolver: ContentResolver, imageUri: Uri, bBuildNewUri: Boolean): String {
        // dateAdded / dateTaken 값
        var dateAdded: Long = 0
        var dateTaken: Long = 0

        val targetVersion = Build.VERSION_CODES.TIRAMISU; // 33
        val bTirmisu = (Build.VERSION.SDK_INT >= targetVersion);
        // Only this branch reads DATE_TAKEN, and dateAdded stays 0 here, so the fallback below
        // uses dateTaken, or the current time when that is also 0.
        if (bTirmisu && bBuildNewUri){
            // API 33 이상 + 새로 만든 uri 의 경우, date taken 불러 오기
            val mediaPair = getMediaDateAndSize(context, imageUri);
            dateTaken = mediaPair.first;
            val size = mediaPair.second;
            StringBuilder().append(" dateTaken : ").append(dateTaken).append(", ").append(size);
        }else{    // old version
            // A failed or empty path lookup ends the method with the text No name instead of a
            // date.
            val data = try { queryDataPath(contentResolver, imageUri) } catch (e: Exception) { null } ?: return "No name"
            var cursor: Cursor? = null
            try {
                val projection = arrayOf(MediaStore.Images.Media.DATE_ADDED)
                val selection = MediaStore.Images.Media.DATA + "=?"
                val selectionArgs = arrayOf(data)
                // Looks the file up again in the external images table by its DATA path to read
                // DATE_ADDED.
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val col = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                    // DATE_ADDED is in seconds and Date needs milliseconds: 1000 seconds becomes
                    // 1000000 ms.
                    dateAdded = cursor.getLong(col) * 1000

                }

            } catch (e: Exception) {
                return "No name"
            } finally {
                cursor?.close()
            }
        }

        // The date is chosen in the order DATE_ADDED, then DATE_TAKEN, then now, and a value of 0
        // counts as missing.
        var desc = dateAdded
        if (desc == 0.toLong()){
            desc = if (dateTaken != 0.toLong()) dateTaken else System.currentTimeMillis();
        }

        val metric = context.resources.configuration.locales[0]
        val dateFormat = SimpleDateFormat("yyyy.MM.dd", metric)
        return dateFormat.format(Date(desc))
    }



    /**
     * Runs on the IO dispatcher and returns the pixel width and height without decoding pixels, or
     * null if opening or reading the stream throws.
     */
    suspend fun getImageSizeFromUri(context: Context, uri: Uri): Pair<Int, Int>? {
        return withContext(Dispatchers.IO) {
            var inputStream: InputStream? = null

            try {
                val contentResolver: ContentResolver = context.contentResolver
                inputStream = contentResolver.openInputStream(uri)

                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true // 실제 이미지를 메모리에 로드하지 않고 정보만 획득
                };

                BitmapFactory.decodeStream(inputStream, null, options);

                // When decoding fails, BitmapFactory leaves -1 in outWidth and outHeight, so the
                // result can be (-1, -1) rather than null.
                val width = options.outWidth   // 가로 pixel
                val height = options.outHeight // 세로 pixel

                Pair(width, height) // = return

            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                inputStream?.close()
            }
        }
    }

    /**
     * Returns DATE_TAKEN in milliseconds and SIZE in bytes from the first row; both stay 0 when
     * there is no row or the query throws, since the exception is swallowed.
     */
    fun getMediaDateAndSize(context: Context, mediaUri: Uri): Pair<Long, Long> {
        var dateTaken: Long = 0
        var size: Long = 0

        val projection = arrayOf(MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.SIZE);
        var cursor: Cursor? = null;

        try{
            cursor = context.contentResolver.query(mediaUri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()){
                val dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN);
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

                dateTaken = cursor.getLong(dateTakenColumn);
                size = cursor.getLong(sizeColumn);
            }

        } catch (e: Exception){

        } finally {
            cursor?.close();
        }

        return Pair(dateTaken, size);
    }


    // original image rotation 값을 위한 method
    fun getRotatedBounds(width: Int, height: Int, degrees: Float, cx: Float, cy: Float): RectF {
        // Rotates the four image corners about (cx, cy) and returns their axis-aligned bounding
        // box: width 100 and height 50 turned 90 degrees about (50, 25) give left 25, top -25,
        // right 75 and bottom 75, a box 50 wide and 100 tall.
        val matrix = Matrix().apply {
            setRotate(degrees, cx, cy)
        };

        // Corners are stored as x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so even indexes below are x values and odd ones are y values.
        val corners = floatArrayOf(
            0f, 0f,
            width.toFloat(), 0f,
            width.toFloat(), height.toFloat(),
            0f, height.toFloat()
        );

        val transformed = FloatArray(8);
        matrix.mapPoints(transformed, corners);

        val minX = minOf(transformed[0], transformed[2], transformed[4], transformed[6]);
        val minY = minOf(transformed[1], transformed[3], transformed[5], transformed[7]);
        val maxX = maxOf(transformed[0], transformed[2], transformed[4], transformed[6]);
        val maxY = maxOf(transformed[1], transformed[3], transformed[5], transformed[7]);

        return RectF(minX, minY, maxX, maxY);
    }


    /**
     * Writes every landmark as x,y,z with commas both between and inside triples, so two points
     * give x1,y1,z1,x2,y2,z2; an empty list gives an empty string.
     */
    fun landmarksToString(landmark: ArrayList<PointF3D>): String {
        var result = ""

        for (i in landmark.indices) {
            if (i != 0) result += ","

            result += landmark[i].x
            result += ","
            result += landmark[i].y
            result += ","
            result += landmark[i].z
        }

        return result
    }


    /**
     * Reads the flat list as x,y pairs and returns null on an odd count: 1,2,3 has three values
     * and fails, while 1,2,3,4 gives (1,2) and (3,4).
     */
    fun stringToPoints(input: String): ArrayList<PointF>? {
        val nums = parseFloatList(input)
        val points = ArrayList<PointF>()

        if (nums.size % 2 != 0) {
            return null
        }

        val pointCount = nums.size / 2

        for (i in 0 until pointCount) {
            val x = nums[i * 2]
            val y = nums[i * 2 + 1]
            points.add(PointF(x, y))
        }

        return points
    }


    fun parseFloatList(input: String): List<Float> {
        val result = ArrayList<Float>()

        // Tokens that do not parse as floats are dropped instead of failing, so a,1,2 gives [1.0,
        // 2.0] and an empty string gives an empty list.
        for(str in input.split(",")) {
            val trimmed = str.trim();
            val value = trimmed.toFloatOrNull() // Text -> Float?
            if (value != null) {
                result.add(value);
            }
        };

        return result;
    }

    /**
     * Reverses landmarksToString by grouping values in threes, and returns null when the count is
     * not a multiple of three; an empty input yields an empty list, not null.
     */
    fun parseLandmarks(input: String): ArrayList<PointF3D>? {

        val nums = parseFloatList(input)
        val landmarks = ArrayList<PointF3D>()

        if (nums.size % 3 != 0) {
            return null
        }

        val count = nums.size / 3

        for (i in 0 until count) {
            val x = nums[i * 3]
            val y = nums[i * 3 + 1]
            val z = nums[i * 3 + 2]

            landmarks.add(PointF3D.from(x, y, z))
        }

        return landmarks
    }

    /**
     * 이미지의 URI를 이용하여 상세 정보를 조회합니다.
     */
    fun logImageInfo(context: Context, imageUri: Uri) {
        // Queries ID, DATA, DATE_ADDED and DATE_TAKEN for the URI and reads only the first row;
        // any exception, including a missing column, is swallowed, and the cursor is still closed.
        val contentResolver = context.contentResolver
        var cursor: Cursor? = null

        try {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA, // 실제 파일 경로
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_TAKEN
            )

            // imageUri를 기준으로 데이터베이스 쿼리 실행
            // ContentProvider를 지원하지 않는 일부 파일 관리자 등의 경우 null이 될 수 있음
            cursor = contentResolver.query(imageUri, projection, null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val dateAddedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                val dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)

                val id = cursor.getLong(idCol)
                val path = cursor.getString(dataCol)
                val dateAdded = cursor.getLong(dateAddedCol) // 초 단위
                val dateTaken = cursor.getLong(dateTakenCol) // 밀리초 단위

                StringBuilder().append("ID: ").append(id)
                StringBuilder().append("DATA: ").append(path)
                StringBuilder().append("DATE_ADDED: ").append(dateAdded)
                StringBuilder().append("DATE_TAKEN: ").append(dateTaken)
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close()
        }
    }
}
