/*
 * Loads device images from MediaStore on a background thread as MediaStoreData items sorted
 * newest-modified first, and reloads when the media tables change. The loader framework drives it:
 * onStartLoading hands over any cached list, forces a load when there is no cache or a change was
 * flagged, and registers one ForceLoadContentObserver on both the image and video tables.
 * loadInBackground queries and sorts, and deliverResult passes results on only while the loader is
 * started and not reset. onAbandon and onReset drop the observer registration, and onReset also
 * cancels running work and clears the cache.
 */
package com.evmelio.photo.surgery.fragment

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.util.Collections

// Лоадер для MediaStore c подпиской на изменения
class MediaStoreDataLoader(context: Context?) : androidx.loader.content.AsyncTaskLoader<List<MediaStoreData>>(context!!) {

    companion object {
        private val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.ORIENTATION // Получаем информацию об ориентации
        )
    }

    // ContentObserver лоадера: при изменениях перезапускает загрузку
    private val observer: androidx.loader.content.Loader<List<MediaStoreData>>.ForceLoadContentObserver = ForceLoadContentObserver()
    /**
     * Guards against registering the observer twice when onStartLoading runs again, and makes
     * unregistering idempotent.
     */
    private var observing = false

    // Извлекаем данные из MediaStore для указанной таблицы
    private fun queryMediaStore(
        uri: android.net.Uri,
        projection: Array<String>,
        sortOrder: String,
        idColumn: String,
        dateTakenColumn: String,
        dateModifiedColumn: String,
        mime: String,
        bucket: String,
        orientationColumn: String,
        mediaType: MediaStoreData.MediaType
    ): List<MediaStoreData> {
        val items = ArrayList<MediaStoreData>()
        // Sorts in the provider by the given column, descending; a null cursor yields an empty
        // list rather than an error.
        val cursor = context.contentResolver.query(uri, projection, null, null, "$sortOrder DESC")
        if (cursor == null) {
            return items
        }
        cursor.use { c ->
            val idIndex = c.getColumnIndex(idColumn)
            // Date columns use the throwing lookup, so a table without them raises
            // IllegalArgumentException, while a missing ID column (checked below) just returns an
            // empty list.
            val takenIndex = c.getColumnIndexOrThrow(dateTakenColumn)
            val modIndex = c.getColumnIndexOrThrow(dateModifiedColumn)
            val mimeIndex = c.getColumnIndex(mime)
            val bucketIndex = c.getColumnIndex(bucket)
            val orientationIndex = c.getColumnIndex(orientationColumn)

            if (idIndex < 0) return items
            while (c.moveToNext()) {
                val id = c.getLong(idIndex)
                val dateTaken = c.getLong(takenIndex)
                val dateModified = c.getLong(modIndex)
                val mimeStr = c.getString(mimeIndex)
                val contentUri = Uri.withAppendedPath(uri, id.toString())
                val bucketName = if (bucketIndex >= 0) {
                    c.getString(bucketIndex) ?: "media"
                } else {
                    contentUri.toString().split("/").let {
                        if (it.size > 2) it[it.size - 2] else "media"
                    }
                }.ifEmpty { "media" }
                // Rows without an orientation column count as 0 degrees.
                val orientation = if (orientationIndex >= 0) c.getInt(orientationIndex) else 0

                items.add(
                    MediaStoreData(
                        id,
                        contentUri,
                        bucketName,
                        mimeStr,
                        dateTaken,
                        dateModified,
                        orientation,
                        mediaType
                    )
                )
            }
        }
        return items
    }

    // Читаем изображения из MediaStore с сортировкой по дате изменения
    private fun queryImages(): List<MediaStoreData> {
        return queryMediaStore(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            PROJECTION,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.ORIENTATION,
            MediaStoreData.MediaType.IMAGE
        )
    }

    // Подписываемся на изменения изображений и видео
    private fun registerObservers() {
        if (!observing) {
            val resolver = context.contentResolver
            // One observer watches both the image and video tables without descendant
            // notifications; a change triggers forceLoad while started, or sets the
            // content-changed flag otherwise.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer)
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, observer)
            observing = true
        }
    }

    // Отключаем ContentObserver'ы
    private fun unregisterObservers() {
        if (observing) {
            observing = false
            // A single call removes the observer from both URIs it was registered on.
            context.contentResolver.unregisterContentObserver(observer)
        }
    }

    // Данные, доставляемые сразу при старте, если они есть
    private var cachedData: List<MediaStoreData>? = null

    override fun deliverResult(data: List<MediaStoreData>?) {
        // Доставляем данные, только если лоадер запущен и не сброшен
        if (!isReset) {
            // Results arriving while stopped are dropped, not queued.
            if (isStarted) super.deliverResult(data)
        }
    }

    override fun loadInBackground(): List<MediaStoreData> {
        // Возвращаем изображения в порядке убывания даты изменения
        val images = queryImages()
        // Re-sorts by the dateModified field with b compared before a, so 200 comes before 100,
        // independent of the provider's ordering.
        Collections.sort(images) { a, b -> b.dateModified.compareTo(a.dateModified) }
        return images
    }

    override fun onAbandon() {
        super.onAbandon()
        unregisterObservers()
    }

    override fun onReset() {
        super.onReset()
        // Cancels any running load before the cache is cleared and the observer removed.
        onStopLoading()
        cachedData = null
        unregisterObservers()
    }

    override fun onStartLoading() {
        // Подаем кэш, если он есть
        if (cachedData != null) {
            deliverResult(cachedData)
        }
        // Если контент изменился или кэша нет — перезагружаем
        if (takeContentChanged() || cachedData == null) {
            forceLoad()
        }
        registerObservers()
    }

    override fun onStopLoading() {
        // Отменяем загрузку
        cancelLoad()
    }
}
