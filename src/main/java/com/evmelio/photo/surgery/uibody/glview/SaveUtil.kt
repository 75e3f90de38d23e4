/*
 * Saves a rendered video file to public storage and supports the save screen's resolution and
 * audio pickers. On Android Q and later the video is written through MediaStore; on older versions
 * it is copied into the public Movies directory and then media-scanned. Resolution choices come
 * from probing an AVC encoder, and they round-trip through preferences as a JSON array under the
 * key "videoresol". Audio choices come from a MediaStore music query, and each picker list is
 * bound to a vertical RecyclerView.
 */
package com.evmelio.photo.surgery.uibody.glview

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evmelio.photo.surgery.R
import com.evmelio.photo.surgery.uibody.BodyEditViewModel
import com.evmelio.photo.surgery.util.FileUtil
import com.evmelio.photo.surgery.util.PrefsStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object SaveUtil {
    val tag=" [ SaveUtil ] "
    private fun createVideoFileName(): String {
        // The name is VIDEO_ plus a local-time stamp down to the second, so two saves within the
        // same second get the same name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        return "VIDEO_$timeStamp.mp4"
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveVideoToMediaStore(context: Context, videoFilePath: String, fileName: String) {
        val resolver = context.contentResolver ?: return

        val contentValues = ContentValues().apply {
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // IS_PENDING keeps the new entry hidden from other apps while its bytes are still
            // being written.
            put(MediaStore.Video.Media.IS_PENDING, true)
        }

        val videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            ?: throw IOException("Failed to create collection")

        // A null insert result is turned into an IOException, and saveVideo does not catch it.
        val videoUri = resolver.insert(videoCollection, contentValues)
            ?: throw IOException("Failed to create new image URI")

        resolver.openFileDescriptor(videoUri, "w")?.use { pfd ->
            FileOutputStream(pfd.fileDescriptor).use { outputStream ->
                FileInputStream(File(videoFilePath)).use { inputStream ->
                    val buffer = ByteArray(8192)
                    var length: Int
                    // read returns -1 at end of stream, so the loop stops there and copies the
                    // file in chunks of up to 8192 bytes.
                    while (inputStream.read(buffer).also { length = it } > 0) {
                        outputStream.write(buffer, 0, length)
                    }
                }
            }
        }

        // Only IS_PENDING is sent in the update, and setting it to 0 makes the finished video
        // visible.
        contentValues.clear()
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
        resolver.update(videoUri, contentValues, null, null)
    }

    private fun onMediaScanCompleted(path: String?, uri: Uri?) {
        // 스캔 완료 후 별도 처리 없음
    }

    /**
     * The Q branch relies on scoped MediaStore writes, while the older branch writes a plain file,
     * so only the older path needs a media scan.
     */
    fun saveVideo(activity: Activity, context: Context, videoPath: String) {
        val fileName = createVideoFileName()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveVideoToMediaStore(context, videoPath, fileName)
            Toast.makeText(context, "Saved.", Toast.LENGTH_SHORT).show()
        } else {
            // If the public Movies directory does not exist, it is created first. If that fails,
            // this returns without saving and shows a failure toast.
            val moviesDir = getPublicMoviesDirectory()
                ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)?.takeIf { it.mkdirs() }
                ?: run {
                    Toast.makeText(context, "Save failed.", Toast.LENGTH_SHORT).show()
                    return
                }
            // The destination keeps the timestamped name, so the source file's own name is not
            // carried over.
            val videoFile = File(moviesDir, fileName)
            // The scan registers the copied file with the media database so galleries can list it.
            FileUtil.copyFile(File(videoPath), videoFile)

            // 미디어 스캔
            MediaScannerConnection.scanFile(
                context,
                arrayOf(videoFile.absolutePath),
                arrayOf("video/mp4")
            ) { path, uri -> onMediaScanCompleted(path, uri) }

            // 완료 메시지
            Toast.makeText(context, "Saved in ${videoFile.absoluteFile}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The origin size is used unchanged when the encoder accepts it. Otherwise the first accepted
     * entry from the fixed candidate list is used. A RuntimeException is thrown if the encoder
     * accepts none of them.
     */
    private fun findClosestSupportedSize(
        encoder: MediaCodec,
        mimeType: String,
        originSize: Size
    ): Size {
        if (isSizeSupported2(encoder, mimeType, originSize)) {
            return originSize
        }

        // Sorted ascending by the absolute difference between origin area and candidate area, so
        // the closest candidates come first. For example, with origin 144x176 (area 25344),
        // 1920x1080 scores 2048256 and 176x144 scores 0. The aspect-ratio key only orders
        // candidates of equal area difference.
        val supportedSizes = listOf(
            Size(176, 144),
            Size(320, 240),
            Size(320, 180),
            Size(640, 360),
            Size(720, 480),
            Size(1280, 720),
            Size(1920, 1080)
        ).sortedWith(
            compareBy(
                { abs(originSize.width * originSize.height - it.width * it.height) }, { abs(originSize.width.toFloat() / originSize.height - it.height.toFloat() / it.width) }
            )
        )

        return supportedSizes.firstOrNull { isSizeSupported2(encoder, mimeType, it) } ?: run {
            throw RuntimeException("Couldn't find supported resolution")
        }
    }
    private fun containsSize(resolutions: ArrayList<Size>, targetSize: Size): Boolean {
        // Width and height are compared field by field, which lets getSupportedResolutions drop
        // duplicates when several origins resolve to the same size.
        return resolutions.any { it.width == targetSize.width && it.height == targetSize.height }
    }

    private fun isSizeSupported2(
        encoder: MediaCodec,
        mimeType: String,
        size: Size
    ): Boolean {
        // This asks the encoder's codec info for the video capabilities of the MIME type and
        // checks the exact width and height pair.
        val capabilities = encoder.codecInfo.getCapabilitiesForType(mimeType).videoCapabilities
        return capabilities.isSizeSupported(size.width, size.height)
    }

    /**
     * Each fixed portrait origin is mapped to the encoder's closest accepted size, and results
     * keep the order of the origin list with duplicates removed. For example, if 144x176 is
     * rejected but 176x144 is accepted, 176x144 is added once.
     */
    fun getSupportedResolutions(): ArrayList<Size>{
        val lstResolution: ArrayList<Size> = ArrayList()
        val originSize= arrayListOf<Size>(Size(144,176), Size(240,320),
            Size(180,320),Size(360,640),Size(480,720),
            Size(720,1280),Size(1080,1920))

        // One AVC encoder instance is shared by all of the probes and released once they finish.
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        originSize.forEach {  size->
            val supportedSizes=findClosestSupportedSize(encoder,MediaFormat.MIMETYPE_VIDEO_AVC,size)
            if(!containsSize(lstResolution,supportedSizes)) {
                lstResolution.add(supportedSizes)
                " resolution added : ${supportedSizes}"
            }
        }

        encoder.release()
        return lstResolution
    }
    /**
     * This finds the resolution list view, attaches a ResolutionAdapter with the selection
     * listener, and gives it a vertical linear layout. The configured view is returned to the
     * caller.
     */
    fun setupResolutionRecyclerView(rootView: View, list: ArrayList<Size>,model: BodyEditViewModel, context: Context, listener: SelectableAdapter.SelectListener) : RecyclerView{
        val recyclerView: RecyclerView = rootView.findViewById(R.id.blsave_recycler_resolution)
        val recycleAdapter =
            ResolutionAdapter(model, context, list)
        recyclerView.adapter = recycleAdapter
        recycleAdapter.setListener(listener)
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        recyclerView.layoutManager = layoutManager
        return recyclerView
    }


    /**
     * This does the same setup as the resolution list, but uses the audio RecyclerView and an
     * AudioListAdapter.
     */
    fun setupAudioRecyclerView(rootView: View, list: ArrayList<AudioItem>,model: BodyEditViewModel, context: Context, listener: SelectableAdapter.SelectListener) : RecyclerView{
        val recyclerView: RecyclerView = rootView.findViewById(R.id.blsave_recycler_audio)

        val recycleAdapter =
            AudioListAdapter(
                model, context, list)
        recyclerView.adapter = recycleAdapter
        recycleAdapter.setListener(listener)


        val layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }
        recyclerView.layoutManager = layoutManager
        return recyclerView
    }
    /**
     * AudioItem is a read-only holder for one music row and its content URI.
     */
    class AudioItem(private val id: Long, private val title: String, private val artist: String, private val uri: Uri) {
        fun getId(): Long = id
        fun getTitle(): String = title
        fun getArtist(): String = artist
        fun getUri(): Uri = uri
    }

    /**
     * The result holds at most 300 entries from external storage, ordered by title, and only rows
     * flagged as music are included. A null cursor yields an empty list.
     */
    fun getAudioItems(contentResolver: ContentResolver): ArrayList<AudioItem> {
        val audioItems = ArrayList<AudioItem>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST
        )
        val audioCollection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val sortOrder = "${MediaStore.Audio.Media.TITLE} ASC"

        val cursor = contentResolver.query(
            audioCollection,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            sortOrder
        )
        cursor?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)

            var count = 0
            // moveToNext runs before the count check, so once 300 rows have been read the cursor
            // advances one more time, but that row is never read.
            while (cursor.moveToNext() && count < 300) {
                val id = cursor.getLong(idColumn)
                val title = cursor.getString(titleColumn)
                val artist = cursor.getString(artistColumn)
                // The playable URI is built by appending the row ID to the external audio
                // collection URI.
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

                audioItems.add(AudioItem(id, title, artist, uri))
                count++
            }
        }
        cursor?.close()

        return audioItems
    }

    fun getPublicMoviesDirectory(): File? {
        val publicMoviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // This returns null when the directory does not exist yet, which is what makes saveVideo
        // try to create it.
        return if (publicMoviesDir?.exists() == true) publicMoviesDir else null
    }

    /**
     * This reads back the JSON that saveResolutionPreference wrote. A missing or empty value, or
     * JSON that fails to parse, yields an empty list.
     */
    fun loadSavedResolutions(appContext: Context): ArrayList<Size> {
        val lstResolution = ArrayList<Size>()
        val savedResolutions = PrefsStore(appContext).getString("videoresol")
        if (savedResolutions.isNotEmpty()) {
            parseResolutionJson(savedResolutions, lstResolution)
        }
        if (lstResolution.size > 1) {
            // The list is sorted by area in ascending order, so 1280x720 (921600) comes before
            // 1920x1080 (2073600).
            lstResolution.sortBy { it.width * it.height }
        }
        return lstResolution
    }


    fun parseResolutionJson (data:String,list: ArrayList<Size>
    ) {
        try {
            // The list is cleared only after the string parses as a JSON array, so a malformed
            // string leaves the caller's list untouched.
            val jsonArray = JSONArray(data)

            // 기존 데이터 초기화
            list.clear()

            // 파싱
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Each element must be an object with integer "w" and "h" fields. If a later
                // element is bad, the sizes parsed before it stay in the list and the error is
                // only printed.
                val width = jsonObject.getInt("w")
                val height = jsonObject.getInt("h")
                list.add(Size(width, height))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }








    /**
     * A null view is ignored, and otherwise the audio label text is replaced.
     */
    fun setAudioLabel(audioView: View?, name: String) {
        audioView ?: return
        audioView.findViewById<TextView>(R.id.blsave_tv_audio).text = name
    }

    fun saveResolutionPreference(
        appContext: Context,
        listResolution: ArrayList<Size>
    ) {
        val jsonResolutions = resolutionsToJson(listResolution)
        // If the conversion failed, an empty string is stored, and loadSavedResolutions then
        // returns an empty list.
        PrefsStore(appContext).putString("videoresol", jsonResolutions)
        " ==> saveVideoResolutionToPreference : $jsonResolutions"
    }

    /**
     * A list containing 720x1280 produces [{"w":720,"h":1280}], and an empty list produces []. The
     * result is the format that parseResolutionJson expects.
     */
    fun resolutionsToJson(list: ArrayList<Size>): String {
        val jsonArray = JSONArray()
        try {
            for (size in list) {
                val jsonObject = JSONObject()
                jsonObject.put("w", size.width)
                jsonObject.put("h", size.height)
                jsonArray.put(jsonObject)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
        return jsonArray.toString()
    }
}
