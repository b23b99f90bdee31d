/*
 * Runs the phone's back camera through CameraX for one activity and reads QR codes from the
 * frames. startCamera gets the camera provider asynchronously. It binds a preview and a
 * keep-latest frame analyzer to the activity's lifecycle, with frames analysed on one background
 * thread. Each frame gets a brightness estimate, reported only when it changes. A centred square
 * of the frame is then decoded with ZXing in two attempts. The first decoded text sets an atomic
 * flag, and on the main thread the camera is stopped and the text delivered once. The torch and
 * focus methods act on the bound camera and do nothing while none is bound.
 */
package ua.com.bralania.id.companion

import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * BRALANIA ID Companion — сканер QR-кодів камерою телефона
 * (MultiFormatReader + HybridBinarizer + CHARACTER_SET=UTF-8).
 */
class QrCameraScannerHelper(private val activity: AppCompatActivity) {

    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * This is null until binding succeeds and after stopCamera; the torch and focus methods check
     * it first.
     */
    private var camera: Camera? = null
    private var analysisExecutor: ExecutorService? = null
    /**
     * This is read and set on the analysis thread and reset from the caller, so it is atomic. Only
     * one result can be delivered per session.
     */
    private val isProcessingResult = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null means the next frame always reports its light state; stopCamera resets it for the next
     * session.
     */
    private var lastLowLightState: Boolean? = null

    /**
     * This is invoked on the main thread, only when a frame flips between dark and not dark.
     */
    var onLowLightDetected: ((isDark: Boolean) -> Unit)? = null

    fun startCamera(
        previewView: PreviewView,
        onQrDetected: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The flag is cleared so that a restarted session can deliver a new result.
        isProcessingResult.set(false)
        // Відновлюємо executor якщо він був закритий
        if (analysisExecutor == null || analysisExecutor?.isShutdown == true) {
            analysisExecutor = Executors.newSingleThreadExecutor()
        }

        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        // The listener runs on the main executor, so binding happens on the main thread.
        cameraProviderFuture.addListener({
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider

                // Clearing earlier bindings keeps repeated startCamera calls from stacking use
                // cases.
                provider.unbindAll()

                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }

                // ZXing MultiFormatReader лише для QR
                val multiReader = MultiFormatReader().apply {
                    setHints(
                        EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
                            put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
                            put(DecodeHintType.TRY_HARDER, true)
                            put(DecodeHintType.CHARACTER_SET, "UTF-8")
                        }
                    )
                }

                // With keep-only-latest, frames arriving while one is being decoded are dropped
                // instead of queued.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetResolution(Size(1280, 720))
                    .build()

                imageAnalysis.setAnalyzer(analysisExecutor!!) { imageProxy ->
                    analyzeFrame(imageProxy, multiReader) { qrText ->
                        if (isProcessingResult.compareAndSet(false, true)) {
                            // The camera is unbound before the callback runs, both on the main
                            // thread.
                            mainHandler.post {
                                stopCamera()
                                onQrDetected(qrText)
                            }
                        }
                    }
                }

                val selector = CameraSelector.DEFAULT_BACK_CAMERA
                // Binding to the activity lifecycle stops the camera when the activity stops.
                camera = provider.bindToLifecycle(activity, selector, preview, imageAnalysis)

            } catch (e: Exception) {
                // The error reaches the caller on the main thread, using the exception's message
                // or a localized fallback.
                mainHandler.post {
                    onError(e.localizedMessage ?: AppLocaleManager.tKey("companion.kt.QrCameraScannerHelper.ke5dd72", "Не вдалося запустити камеру"))
                }
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    fun toggleTorch(onTorchChanged: (Boolean) -> Unit = {}): Boolean {
        val cam = camera ?: return false
        // An unknown torch state counts as off, so the first toggle turns the torch on. The
        // callback receives the requested state, not a confirmed one. Without a camera the method
        // returns false.
        val current = cam.cameraInfo.torchState.value ?: TorchState.OFF
        val newState = current != TorchState.ON
        cam.cameraControl.enableTorch(newState)
        onTorchChanged(newState)
        return newState
    }

    fun setTorch(enabled: Boolean) { camera?.cameraControl?.enableTorch(enabled) }

    /**
     * Returns false both when no camera is bound and when the torch state is still unknown.
     */
    fun isTorchOn(): Boolean = camera?.cameraInfo?.torchState?.value == TorchState.ON

    /**
     * The view-space x and y are mapped through the preview's metering factory. Auto-focus is
     * requested there and cancels itself after 3 seconds. Failures are ignored.
     */
    fun focusOnPoint(previewView: PreviewView, x: Float, y: Float) {
        try {
            val cam = camera ?: return
            val factory = previewView.meteringPointFactory
            val point = factory.createPoint(x, y)
            val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build()
            cam.cameraControl.startFocusAndMetering(action)
        } catch (_: Exception) {}
    }

    fun stopCamera() {
        try {
            // The executor is kept, so startCamera can reuse it.
            cameraProvider?.unbindAll()
            camera = null
            lastLowLightState = null
        } catch (_: Exception) {}
    }

    /** Повна очистка: зупиняє камеру і закриває executor аналізу */
    fun release() {
        stopCamera()
        // shutdownNow interrupts any frame being analysed. Setting the field to null makes the
        // next startCamera create a new executor.
        analysisExecutor?.shutdownNow()
        analysisExecutor = null
    }

    /**
     * QR аналіз кадру: оцінка освітленості, обрізка центру кадру
     * і декодування через HybridBinarizer, а за невдачі — GlobalHistogramBinarizer
     * на інвертованому зображенні.
     */
    private fun analyzeFrame(
        imageProxy: ImageProxy,
        reader: MultiFormatReader,
        onSuccess: (String) -> Unit
    ) {
        try {
            // Once a result is taken, queued frames are closed without decoding.
            if (isProcessingResult.get()) { imageProxy.close(); return }

            // The first plane is the luma (Y) plane of the analyzer's YUV frames. The bytes are
            // copied including any row padding.
            val plane = imageProxy.planes.firstOrNull() ?: run { imageProxy.close(); return }
            val buffer = plane.buffer
            val data = ByteArray(buffer.remaining())
            buffer.get(data)

            // ── Детекція слабкого освітлення ──────────────────────────────
            val sampleStep = (data.size / 300).coerceAtLeast(1)
            // Roughly 300 bytes are sampled. For example, a 1280×720 frame with rowStride 1280 has
            // 921,600 bytes, giving a step of 3072 and 300 samples. Masking with 0xFF reads each
            // byte as 0–255.
            var lumSum = 0L; var sampleCount = 0
            for (i in 0 until data.size step sampleStep) {
                lumSum += data[i].toInt() and 0xFF
                sampleCount++
            }
            // With no samples the average falls back to 128, which counts as not dark. The dark
            // threshold is an average below 42.
            val avgLuminance = if (sampleCount > 0) lumSum / sampleCount else 128L
            val isDark = avgLuminance < 42
            if (isDark != lastLowLightState) {
                lastLowLightState = isDark
                mainHandler.post { onLowLightDetected?.invoke(isDark) }
            }

            // ── Crop 70% центра кадру ─────────────────────────────────────
            val imgW = imageProxy.width; val imgH = imageProxy.height
            // Example: for 1280×720, min(1280,720)×0.7 is 504, so left is (1280−504)/2 = 388 and
            // top is (720−504)/2 = 108. The side is never below 200 pixels.
            val cropDim = (min(imgW, imgH) * 0.7).toInt().coerceAtLeast(200)
            val left = (imgW - cropDim) / 2; val top = (imgH - cropDim) / 2

            // Rows of the luma plane are rowStride bytes apart, which may exceed the image width
            val source = PlanarYUVLuminanceSource(data, plane.rowStride, imgH, left, top, cropDim, cropDim, false)

            // Спершу HybridBinarizer, потім GlobalHistogram + invert
            val result: Result? =
                runCatching { reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))) }.getOrNull()
                    ?: runCatching { reader.decodeWithState(BinaryBitmap(GlobalHistogramBinarizer(source.invert()))) }.getOrNull()

            // Blank decodes are ignored, and the delivered text is trimmed.
            result?.takeIf { it.text.isNullOrBlank().not() }?.text?.trim()?.let { onSuccess(it) }

        } catch (_: Exception) {
        } finally {
            // decodeWithState keeps reader state between calls, so the reader is reset after every
            // frame. Closing the proxy lets CameraX hand over the next frame.
            reader.reset()
            imageProxy.close()
        }
    }
}
