/*
 * Records audio-only or video files through MediaRecorder and camera2, and takes one rotated,
 * resized JPEG still. Each blocking method on CameraRecorder starts an asynchronous camera call
 * and then waits on a CountDownLatch. A small private callback class counts that latch down on the
 * shared camera thread and leaves its outcome in an AtomicReference. startVideoRecording stores
 * the device, session and recorder in the public fields only after recording has started.
 * closeSession and RecorderErrorCallback clear those fields again.
 */
package app.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.WindowManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.max
import kotlin.math.min

/**
 * Any terminal outcome counts the latch down, so the waiting thread always wakes. After a
 * disconnect or an error, result stays empty and openCamera2 throws "camera could not be opened".
 */
private class CameraStateCallback(
    private val result: AtomicReference<CameraDevice?>,
    private val latch: CountDownLatch,
    private val recorder: CameraRecorder,
) : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        // A device that opens after openCamera2 gave up (the latch is already down) is closed.
        synchronized(latch) {
            // The check and the countDown run under the same lock as openCamera2's timeout branch,
            // so exactly one side sees a count of 1. Either the device is stored before the waiter
            // reads it, or the waiter has already given up.
            if (latch.count == 0L) camera.close() else result.set(camera)
            latch.countDown()
        }
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        latch.countDown()
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        // The identity check clears the field only while it still holds this device, so a newer
        // device stored there is not dropped.
        if (recorder.cameraDevice === camera) {
            recorder.cameraDevice = null
        }
        latch.countDown()
    }
}

/**
 * On onConfigureFailed, result stays null, so createSession fails at once with "could not be made"
 * instead of waiting out its timeout.
 */
private class SessionStateCallback(
    private val result: AtomicReference<CameraCaptureSession?>,
    private val latch: CountDownLatch,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        result.set(session)
        latch.countDown()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        latch.countDown()
    }
}

private class RecorderErrorCallback(
    private val recorder: CameraRecorder,
) : MediaRecorder.OnErrorListener {
    override fun onError(mediaRecorder: MediaRecorder?, what: Int, extra: Int) {
        // An error from a recorder that has already been replaced or cleared is ignored. The field
        // is cleared before release so that no other reader picks up a released recorder.
        // closeSession then closes the session and device that were feeding it.
        if (recorder.recorder === mediaRecorder) {
            recorder.recorder = null
            runCatching { mediaRecorder?.release() }
            recorder.closeSession()
        }
    }
}

private class ImageAvailableCallback(
    private val result: AtomicReference<ByteArray?>,
    private val latch: CountDownLatch,
) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        // For JPEG, plane 0 holds the whole compressed image. The bytes are copied because the
        // buffer is no longer valid after image.close(). Later frames overwrite result, and
        // countDown at zero does nothing.
        val image = reader.acquireLatestImage() ?: return
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            result.set(bytes)
        } finally {
            image.close()
            latch.countDown()
        }
    }
}

private class CaptureResultCallback(
    private val latch: CountDownLatch,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult,
    ) {
        // Counts the first three completed captures. The request repeats, so later completions
        // keep arriving and are ignored.
        if (latch.count > 0) {
            latch.countDown()
        }
    }
}

/**
 * No permission checks are made here. Without the camera permission, openCamera throws
 * SecurityException, which startVideoRecording wraps in IllegalStateException.
 */
@SuppressLint("MissingPermission")
class CameraRecorder(val context: Context) {
    /**
     * Every callback in this file runs on the shared camera thread. The blocking methods must
     * therefore not be called on that thread, or their latch waits would stall the very looper
     * that delivers the callbacks, until they time out.
     */
    val handler = Handler(cameraThread.looper)
    /**
     * Written both from the caller's thread and from CameraStateCallback.onError on the camera
     * thread.
     */
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    @JvmField @Volatile
    var recorder: MediaRecorder? = null
    /** The message of the last camera or recorder failure, read by RecordApi's status. */
    @JvmField @Volatile
    var failure: String? = null

    /**
     * The session is closed before the device. Each close sits in runCatching, so a failing close
     * still lets the other close run and the fields be cleared. The recorder is not stopped here.
     */
    fun closeSession() {
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
    }

    val cameraManager: CameraManager
        get() = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    fun openCamera2(cameraId: String): CameraDevice {
        val latch = CountDownLatch(1)
        val result = AtomicReference<CameraDevice?>()
        cameraManager.openCamera(
            cameraId,
            CameraStateCallback(result, latch, this),
            handler,
        )
        // Gives up after 5 s with an IllegalStateException, counting the latch down so that a
        // device opening later is closed.
        val opened = latch.await(5, TimeUnit.SECONDS) || synchronized(latch) {
            (latch.count == 0L).also { latch.countDown() }
        }
        // opened is true when the await succeeded, or when a callback counted down between the
        // timeout and the lock.
        check(opened) { "camera open timed out" }
        return checkNotNull(result.get()) { "camera could not be opened" }
    }

    /**
     * Example: a back camera with sensor 90 on a display at ROTATION_90 gives (90-90+360)%360 = 0.
     * A front camera with sensor 270 at ROTATION_90 gives (270+90)%360 = 0.
     */
    fun sensorOrientation(cameraId: String): Int {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayDegrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        return if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensor + displayDegrees) % 360
        } else {
            (sensor - displayDegrees + 360) % 360
        }
    }

    fun createSession(
        device: CameraDevice,
        surfaces: List<Surface>,
    ): CameraCaptureSession {
        val latch = CountDownLatch(1)
        val result = AtomicReference<CameraCaptureSession?>()
        device.createCaptureSession(
            surfaces,
            SessionStateCallback(result, latch),
            handler,
        )
        // Waits up to 5 s. The surfaces given here must include every surface that later requests
        // target.
        check(latch.await(5, TimeUnit.SECONDS)) { "camera session timed out" }
        return checkNotNull(result.get()) { "camera session could not be made" }
    }

    /**
     * The setters follow the order MediaRecorder requires: source, then output format, then
     * encoder and its settings. The recorder is stored only after start succeeds. On failure it is
     * released, the partial file is deleted and the original exception is rethrown.
     */
    fun startAudioRecording(output: File) {
        // Cleared before starting, so a failure of an earlier recording is not kept.
        failure = null
        // MediaRecorder(Context) exists from API 31 (S); older devices use the deprecated
        // constructor.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(48_000)
        mediaRecorder.setAudioEncodingBitRate(160_000)
        mediaRecorder.setOutputFile(output.absolutePath)
        try {
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (error: Exception) {
            runCatching { mediaRecorder.release() }
            output.delete()
            throw error
        }
        recorder = mediaRecorder
    }

    fun startVideoRecording(cameraId: String, output: File, withAudio: Boolean) {
        failure = null
        val size = chooseVideoSize(cameraId)
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // Sources are set before the output format and encoders after it, as MediaRecorder
        // requires, so audio settings are split around the video calls.
        if (withAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        if (withAudio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setAudioSamplingRate(48_000)
            mediaRecorder.setAudioEncodingBitRate(160_000)
        }
        mediaRecorder.setVideoSize(size.width, size.height)
        mediaRecorder.setVideoFrameRate(30)
        // The Long product avoids Int overflow. For 1920x1080, 1920*1080*30*0.14 = 8,709,120 bps,
        // which lies inside the bounds. For 640x480 the product is 1,290,240, which is raised to
        // 2,000,000.
        mediaRecorder.setVideoEncodingBitRate(
            min(20_000_000, max(2_000_000, (size.width.toLong() * size.height * 30 * 0.14).toInt()))
        )
        mediaRecorder.setOrientationHint(sensorOrientation(cameraId))
        mediaRecorder.setOutputFile(output.absolutePath)
        mediaRecorder.setOnErrorListener(RecorderErrorCallback(this))
        var newCameraDevice: CameraDevice? = null
        var newCaptureSession: CameraCaptureSession? = null
        try {
            // prepare must come before mediaRecorder.surface is read. The repeating request feeds
            // frames before start. The fields are assigned last, so a failure leaves them
            // untouched.
            mediaRecorder.prepare()
            newCameraDevice = openCamera2(cameraId)
            val surfaces = listOf(mediaRecorder.surface)
            newCaptureSession = createSession(newCameraDevice, surfaces)
            val request = newCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(mediaRecorder.surface)
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                )
            }
            newCaptureSession.setRepeatingRequest(request.build(), null, handler)
            mediaRecorder.start()
            cameraDevice = newCameraDevice
            captureSession = newCaptureSession
            recorder = mediaRecorder
        } catch (error: Exception) {
            // Everything created in this call is released, the partial file is deleted, and the
            // cause is wrapped.
            runCatching { mediaRecorder.release() }
            runCatching { newCaptureSession?.close() }
            runCatching { newCameraDevice?.close() }
            output.delete()
            throw IllegalStateException("The camera could not start.", error)
        }
    }

    /**
     * Calls are serialized per instance. The chosen size has the smallest area among sizes at
     * least minWidth wide; if none is that wide, the largest size is used; with no sizes, 640x480.
     * Example: from 4000x3000, 1920x1080 and 1280x720 with minWidth 1600, it picks 1920x1080.
     */
    @Synchronized
    fun captureStillJpeg(minWidth: Int, cameraId: String): ByteArray {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)?.toList().orEmpty()
        val chosen = sizes.filter { it.width >= minWidth }.minByOrNull { it.width * it.height }
            ?: sizes.maxByOrNull { it.width * it.height }
            ?: Size(640, 480)

        // Two buffers let acquireLatestImage discard an older frame while a newer one arrives.
        val reader = ImageReader.newInstance(chosen.width, chosen.height, ImageFormat.JPEG, 2)
        var sessionPreview: CameraCaptureSession? = null
        var devicePreview: CameraDevice? = null
        try {
            devicePreview = openCamera2(cameraId)
            sessionPreview = createSession(devicePreview, listOf(reader.surface))

            val latch = CountDownLatch(1)
            val result = AtomicReference<ByteArray?>()
            // The listener is attached before the repeating request starts, so the first frame is
            // not missed.
            reader.setOnImageAvailableListener(ImageAvailableCallback(result, latch), handler)

            val request = devicePreview.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(reader.surface)
            }
            val focused = CountDownLatch(3)
            sessionPreview.setRepeatingRequest(request.build(), CaptureResultCallback(focused), handler)
            // Wait briefly for a few frames to settle; carry on even if they do not arrive.
            focused.await(2, TimeUnit.SECONDS)
            // The two waits run back to back, so a missing frame fails after at most about 5 s.
            check(latch.await(3, TimeUnit.SECONDS) && result.get() != null) { "no frame" }
            runCatching { sessionPreview.stopRepeating() }
            runCatching { sessionPreview.close() }
            // minWidth doubles as the cap on the output width after rotation. The finally block
            // closes the device and reader on every path.
            return rotateAndScaleJpeg(
                checkNotNull(result.get()),
                sensorOrientation(cameraId),
                minWidth,
            )
        } finally {
            runCatching { devicePreview?.close() }
            reader.close()
        }
    }

    /**
     * Picks the largest size that fits within 1920x1080, comparing width and height separately, so
     * 1080x1920 does not fit. If none fits, it takes the smallest size. With no sizes or any
     * exception, it uses 1280x720. Example: from 3840x2160, 1920x1080 and 1280x720 it picks
     * 1920x1080.
     */
    fun chooseVideoSize(cameraId: String): Size {
        return try {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(MediaRecorder::class.java)?.toList().orEmpty()
            sizes.filter { it.width <= 1920 && it.height <= 1080 }
                .maxByOrNull { it.width * it.height }
                ?: sizes.minByOrNull { it.width * it.height }
                ?: Size(1280, 720)
        } catch (_: Exception) {
            Size(1280, 720)
        }
    }

    /**
     * The thread starts on first use and is not quit here. The handler of each instance is built
     * on it.
     */
    companion object {
        /** One camera thread for the app, however many recorders its screens make. */
        private val cameraThread by lazy { HandlerThread("app-camera").apply { start() } }

        /**
         * Rotates a JPEG by [rotation] degrees, scales it down so that its
         * rotated width is at most [maxDimension] and encodes it again at
         * quality 82. Returns [source] unchanged if it cannot be decoded.
         */
        @JvmStatic
        fun rotateAndScaleJpeg(source: ByteArray, rotation: Int, maxDimension: Int): ByteArray {
            // An undecodable source comes back unrotated and unscaled.
            val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size) ?: return source
            val matrix = Matrix()
            if (rotation != 0) matrix.postRotate(rotation.toFloat())
            // The width and height swap for 90 and 270 degrees. Example: a 4000x3000 bitmap
            // rotated 90 has an output width of 3000. With maxDimension 1600 the scale is about
            // 0.533, giving 1600x2133.
            val outputWidth = if (rotation % 180 == 0) bitmap.width else bitmap.height
            val scale = if (outputWidth > maxDimension) maxDimension.toFloat() / outputWidth else 1f
            if (scale != 1f) matrix.postScale(scale, scale)
            val transformed = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true,
            )
            return ByteArrayOutputStream().use { output ->
                transformed.compress(Bitmap.CompressFormat.JPEG, 82, output)
                output.toByteArray()
            }
        }
    }
}
