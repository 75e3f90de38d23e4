package com.kakao.adfit.image

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.kakao.adfit.network.RequestQueueProvider
import com.kakao.adfit.common.volley.VolleyError
import com.kakao.adfit.m.Disposer
import com.kakao.adfit.loader.ImageLoader
import kotlin.jvm.internal.Ref

/**
 * 네이티브 광고에 포함된 이미지를 미리 로딩하기 위한 Preloader.
 */
internal class NativeAdImagePreloader private constructor(
    context: Context,
    private val mainUrl: String?,
    private val imagesByUrl: MutableMap<String, ImageEntry>,
) {

    constructor(context: Context, nativeAd: NativeAd)
        : this(context, nativeAd.mainUrl, nativeAd)

    /**
     * The main URL is computed once and shared by the field and the image map.
     */
    private constructor(context: Context, mainUrl: String?, nativeAd: NativeAd)
        : this(context, mainUrl, nativeAd.images(mainUrl))

    private val loader = RequestQueueProvider.getInstance(context).imageLoader

    companion object {

        /**
         * NativeAd 객체에 포함된 [mainUrl]을 반환한다.
         */
        private val NativeAd.mainUrl: String?
            get() {
                return when (val mainContent = content) {
                    is NativeAd.ImageAsset -> mainContent.url
                    is NativeAd.ImageWrapperAsset -> mainContent.image?.url
                    else -> null
                }
            }

        /**
         * NativeAd 객체에 포함된 이미지 목록을 반환한다.
         */
        private fun NativeAd.images(mainUrl: String?): MutableMap<String, ImageEntry> {
            // Keys are URLs, so a main URL equal to the main or icon image URL collapses into one
            // entry and is loaded once.
            return HashMap<String, ImageEntry>().apply {
                mainUrl?.let {
                    put(it, ImageEntry(it))
                }
                mainImage?.url?.let {
                    put(it, ImageEntry(it))
                }
                iconImage?.url?.let {
                    put(it, ImageEntry(it))
                }
            }
        }

        /**
         * 이미지 로딩을 위한 `url`이 초기화되지 않았을 경우 발생한다.
         */
        private fun reportUninitialized(callback: ImageLoadCallback, url: String) {
            callback.onError(url, RuntimeException("Image url is not initialized. [url = $url]"))
        }
    }

    fun isMainImageReady(): Boolean {
        val mainImage = mainUrl?.let { imagesByUrl[it] }
        // True when there is no main URL or it has no entry. False only when the main entry exists
        // without a bitmap.
        return !(mainImage != null && !mainImage.isLoaded)
    }

    fun isAllImagesLoaded(): Boolean = imagesByUrl.values.all { it.isLoaded }

    fun loadImage(
        url: String,
        callback: ImageLoadCallback,
    ) {
        val entry = imagesByUrl[url]
        if (entry != null) {
            entry.load(loader, callback)
        } else {
            // 이미지를 로딩하지 않음
            // 비동기 콜백 발생을 보장하기 위해 핸들러를 통해 콜백 호출
            Handler(Looper.getMainLooper()).post {
                reportUninitialized(callback, url)
            }
        }
    }

    fun preloadAll(
        callback: LoadStateListener,
    ) {
        // An empty map also counts as all loaded and reports completion immediately.
        if (isAllImagesLoaded()) {
            // 모든 이미지가 이미 로딩 완료되었음
            callback.onAllLoaded()
            return
        }

        // 콜백이 한 번만 호출되도록 래핑함
        val onceCallback = OnceLoadStateListener(callback)
        // The count is the number of distinct URLs. Entries that already hold a bitmap report
        // success synchronously inside the loop below, so the count can reach zero before the loop
        // ends.
        val remaining = Ref.IntRef().also { it.element = imagesByUrl.size }
        val list = ArrayList<Disposer>(remaining.element)
        val countCallback = PreloadCountCallback(list, this, onceCallback, remaining)
        imagesByUrl.forEach { (_, image) ->
            image.load(loader, countCallback)
        }
        // onPreparing is sent only while some load is still pending. If every entry finished
        // synchronously, the listener has already received its final event.
        if (remaining.element > 0) {
            onceCallback.onPreparing(PreparingDisposer(list, onceCallback))
        }
    }

    /**
     * 이미지 로더 콜백 클래스.
     *
     * 이미지 로딩에 필요한 콜백 이벤트를 제공한다.
     */
    interface ImageLoadCallback {

        /**
         * 이미지 로딩이 성공적으로 완료되었을 때 호출.
         *
         * @param url 이미지 URL
         * @param image 이미지 비트맵
         */
        fun onSuccess(url: String, image: Bitmap)

        /**
         * 이미지 로딩 중 오류가 발생했을 때 호출.
         *
         * @param url 이미지 URL
         * @param e 예외 객체
         */
        fun onError(url: String, e: Exception)

        /**
         * 이미지 로딩이 아직 진행 중임을 알려줌.
         *
         * @param url 이미지 URL
         * @param loadingDisposer 이미지 로딩을 취소할 수 있는 disposer
         */
        fun onLoading(url: String, loadingDisposer: Disposer) {
        }

        fun onStarted(url: String) {
        }
    }

    /**
     * 이미지 로딩에 필요한 이벤트를 수신하기 위한 listener
     */
    interface LoadStateListener {

        /**
         * 이미지 프리로딩이 준비 중임을 알려줌.
         *
         * @param preparingDisposer 준비 작업을 취소할 수 있는 disposer
         */
        fun onPreparing(preparingDisposer: Disposer) {
        }

        /**
         * 이미지 프리로딩이 취소되었음을 알려줌.
         */
        fun onCancelled()

        /**
         * 이미지 프리로딩 실패
         */
        fun onFailed()

        /**
         * 이미지 프리로딩 완료
         */
        fun onAllLoaded() {
        }
    }

    private class ImageEntry constructor(val url: String) {

        var bitmap: Bitmap? = null

        val isLoaded: Boolean
            get() = bitmap != null

        /**
         * 이미지를 로딩합니다. 이 함수는 이미지 로딩 시 로딩 중 상태를 처리하며,
         * 로딩이 완료되면 콜백을 통해 결과를 알립니다.
         *
         * @param loader 이미지 로딩을 담당하는 객체
         * @param callback 이미지가 로딩될 때의 상태를 나타내는 콜백
         */
        fun load(loader: ImageLoader, callback: ImageLoadCallback) {
            // 이미 로딩이 완료된 이미지가 있는 경우 즉시 콜백 호출
            val theLoaded = bitmap
            if (theLoaded != null) {
                callback.onSuccess(url, theLoaded)
                return
            }

            // Wrapping lets at most one of onSuccess, onError or onStarted reach the caller.
            // onLoading passes through without using up that one delivery.
            val once = OnceImageLoadCallback(callback)
            val imageResponse = loader.load(
                url,
                object : ImageLoader.ImageResponseListener {

                    // A bitmap stored by an earlier response wins over a later error.
                    override fun onError(error: VolleyError) {
                        val cachedBitmap = bitmap
                        if (cachedBitmap != null) {
                            once.onSuccess(url, cachedBitmap)
                        } else {
                            once.onError(url, error)
                        }
                    }

                    // A response can carry no bitmap yet. Only a non-null bitmap is stored and
                    // reported as success.
                    override fun onResponse(response: ImageLoader.ImageResponse, isImmediate: Boolean) {
                        val theLoaded = response.bitmap?.also {
                            bitmap = it
                        }
                        if (theLoaded != null) {
                            once.onSuccess(url, theLoaded)
                        }
                    }
                }
            )

            val cachedBitmap = imageResponse.bitmap
            // A disposer is handed out only when the response did not come back with a bitmap.
            if (cachedBitmap == null) {
                once.onLoading(url, ImageLoadingDisposer(imageResponse, once, this))
            }
        }
    }

    private class OnceLoadStateListener(callback: LoadStateListener) : LoadStateListener {

        private var callback: LoadStateListener? = callback

        private val startTime = SystemClock.elapsedRealtime()

        override fun onPreparing(preparingDisposer: Disposer) {
            callback?.onPreparing(preparingDisposer)
        }

        /**
         * The callback is cleared before it is invoked, so only the first terminal event among
         * onAllLoaded, onCancelled and onFailed is delivered. onPreparing does not clear it.
         */
        override fun onAllLoaded() {
            callback?.also {
                callback = null
            }?.onAllLoaded()
        }

        override fun onCancelled() {
            callback?.also {
                callback = null
            }?.onCancelled()
        }

        override fun onFailed() {
            callback?.also {
                callback = null
            }?.onFailed()
        }
    }

    private class OnceImageLoadCallback(callback: ImageLoadCallback) : ImageLoadCallback {

        private var callback: ImageLoadCallback? = callback

        private val startTime = SystemClock.elapsedRealtime()

        override fun onSuccess(url: String, image: Bitmap) {
            callback?.also {
                callback = null
            }?.onSuccess(url, image)
        }

        override fun onError(url: String, e: Exception) {
            callback?.also {
                callback = null
            }?.onError(url, e)
        }

        override fun onLoading(url: String, loadingDisposer: Disposer) {
            callback?.onLoading(url, loadingDisposer)
        }

        override fun onStarted(url: String) {
            callback?.also {
                callback = null
            }?.onStarted(url)
        }
    }

    /**
     * 이미지 로딩 중임을 제어할 수 있도록 함.
     */
    private class ImageLoadingDisposer(
        private val response: ImageLoader.ImageResponse,
        private val callback: ImageLoadCallback,
        private val imageEntry: ImageEntry,
    ) : Disposer {

        /**
         * The pending request is cancelled and no new request is issued. A bitmap that already
         * arrived is still reported rather than lost.
         */
        override fun dispose() {
            response.cancel()
            imageEntry.bitmap?.let {
                ImmediateLoadCallback(callback, imageEntry).onSuccess(imageEntry.url, it)
            }
        }
    }

    private class ImmediateLoadCallback(
        private val subCallback: ImageLoadCallback,
        private val imageEntry: ImageEntry,
    ) : ImageLoadCallback {

        /**
         * On a start event, an entry without a bitmap is reported as an error.
         */
        override fun onStarted(url: String) {
            if (!imageEntry.isLoaded) {
                subCallback.onError(url, RuntimeException("Error occurred while reloading image."))
            }
        }

        override fun onSuccess(url: String, image: Bitmap) {
            subCallback.onSuccess(url, image)
        }

        override fun onError(url: String, e: Exception) {
            subCallback.onError(url, e)
        }
    }

    private class PreloadCountCallback(
        private val list: ArrayList<Disposer>,
        private val preloader: NativeAdImagePreloader,
        private val callback: OnceLoadStateListener,
        private val remaining: Ref.IntRef,
    ) : ImageLoadCallback {

        override fun onSuccess(url: String, image: Bitmap) {
            countDownAndNotify()
        }

        override fun onError(url: String, e: Exception) {
            // A failed main image ends the preload at once, without counting down. Other URLs
            // count as done even on error, so optional images never block completion.
            if (url == preloader.mainUrl) {
                callback.onFailed()
            } else {
                countDownAndNotify()
            }
        }

        override fun onLoading(url: String, loadingDisposer: Disposer) {
            list.add(loadingDisposer)
        }

        private fun countDownAndNotify() {
            remaining.element -= 1
            if (remaining.element == 0) {
                // When the count reaches zero, the main image alone decides between success and
                // failure.
                if (preloader.isMainImageReady()) {
                    callback.onAllLoaded()
                } else {
                    callback.onFailed()
                }
            }
        }
    }

    /**
     * [preloadAll]에서 이벤트를 전달하기 전에 예상 가능한 작업을 제어하기 위함.
     */
    private class PreparingDisposer(
        private val list: List<Disposer>,
        private val callback: LoadStateListener,
    ) : Disposer {

        /**
         * Disposing a load reloads its entry. If a bitmap is already held, that reload delivers a
         * success through the counting callback, so onAllLoaded can arrive before onCancelled and
         * the latter is then dropped.
         */
        override fun dispose() {
            list.forEach {
                it.dispose()
            }
            callback.onCancelled()
        }
    }
}
