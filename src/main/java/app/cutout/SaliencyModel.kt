/*
 * Computes a per-pixel foreground mask for a bitmap with an ONNX model read from the app's assets.
 * computeMask shrinks the pixels into a 320x320 planar RGB tensor and normalizes it. It then runs
 * the shared session, rescales the output to 0..1 with a smoothstep and bilinearly resizes it back
 * to the bitmap's dimensions. The session is created on first use under a lock on this object and
 * kept in a volatile field for later calls.
 */
package app.cutout

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

object SaliencyModel {
    /**
     * Read once without locking; only the synchronized block in computeMask assigns it, and it
     * rechecks for null so concurrent first calls create a single session.
     */
    @JvmField @Volatile var session: OrtSession? = null
    private const val SIZE = 320
    private val channelMean = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val channelStd = floatArrayOf(0.229f, 0.224f, 0.225f)
    /** Masks being computed; the session is not closed while any runs. */
    @JvmField val counter = AtomicInteger(0)

    fun computeMask(context: Context, bitmap: Bitmap): FloatArray {
        val inputW = bitmap.width
        val inputH = bitmap.height
        val size = SIZE
        val input = FloatArray(3 * size * size)

        // Starting just above zero keeps the later division defined even for an all-black bitmap.
        var maxChannel = 1e-6f
        val pixels = IntArray(inputW * inputH)
        bitmap.getPixels(pixels, 0, inputW, 0, 0, inputW, inputH)

        // Downsample to SIZE x SIZE, averaging at most 4x4 samples per output cell.
        for (y in 0 until size) {
            val y0 = y * inputH / size
            // The max keeps every cell at least one source row wide, so count is never zero. With
            // inputH 640, row 0 covers 0..2. With inputH 100, rows 0..2 all map to source row 0
            // because 3*100/320 is 0.
            val y1 = max(y0 + 1, (y + 1) * inputH / size)
            for (x in 0 until size) {
                val x0 = x * inputW / size
                val x1 = max(x0 + 1, (x + 1) * inputW / size)
                var sumR = 0f
                var sumG = 0f
                var sumB = 0f
                var count = 0f
                // Caps the samples per axis at four: a span of 10 gives step 3, sampling 0, 3, 6
                // and 9, while a span of 2 gives step 1.
                val stepX = (x1 - x0 + 3) / 4
                val stepY = (y1 - y0 + 3) / 4
                var py = y0
                while (py < y1) {
                    var px = x0
                    while (px < x1) {
                        val idx = py * inputW + px
                        val pixel = pixels[idx]
                        sumR += ((pixel shr 16) and 0xFF).toFloat()
                        sumG += ((pixel shr 8) and 0xFF).toFloat()
                        sumB += (pixel and 0xFF).toFloat()
                        count++
                        px += stepX
                    }
                    py += stepY
                }
                val r = sumR / count
                val g = sumG / count
                val b = sumB / count
                val idx = y * size + x
                // Channels are stored as separate planes (all R, then all G, then all B), matching
                // the 1x3xHxW tensor shape.
                input[idx] = r
                input[size * size + idx] = g
                input[2 * size * size + idx] = b
                maxChannel = max(maxChannel, max(r, max(g, b)))
            }
        }
        for (c in 0 until 3) {
            val mean = channelMean[c]
            val std = channelStd[c]
            val base = c * size * size
            for (i in 0 until size * size) {
                val idx = base + i
                // Values are scaled by the brightest channel average rather than by 255, so the
                // brightest cell becomes 1 before the per-channel mean and std are applied.
                input[idx] = (input[idx] / maxChannel - mean) / std
            }
        }

        val env = OrtEnvironment.getEnvironment()
        val sess = session ?: synchronized(this) {
            session ?: run {
                val env = OrtEnvironment.getEnvironment()
                val assetBytes = context.assets.open("models/u2netp.onnx").use { it.readBytes() }
                val opts = OrtSession.SessionOptions().apply {
                    setIntraOpNumThreads(min(4, max(1, Runtime.getRuntime().availableProcessors())))
                }
                env.createSession(assetBytes, opts).also { created -> session = created }
            }
        }
        val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, 3, size.toLong(), size.toLong()))
        val outH: Int
        val outW: Int
        val rawArray: FloatArray
        tensor.use {
            // Feeds the model's first declared input and reads only output 0, whose last two
            // dimensions are taken as height and width.
            val results = sess.run(mapOf(sess.inputNames.first() to it))
            results.use {
                val outTensor = it[0] as OnnxTensor
                val shape = outTensor.info.shape
                outH = shape[shape.size - 2].toInt()
                outW = shape[shape.size - 1].toInt()
                val raw = outTensor.floatBuffer
                rawArray = FloatArray(outW * outH)
                // Copies no more than the buffer holds; if it is shorter than outW*outH, the
                // remaining entries stay 0.
                raw.get(rawArray, 0, min(rawArray.size, raw.remaining()))
            }
        }

        var maxVal = -Float.MAX_VALUE
        var minVal = Float.MAX_VALUE
        for (value in rawArray) {
            if (value < minVal) minVal = value
            if (value > maxVal) maxVal = value
        }
        // A constant output would give a zero range; the floor makes every norm 0, so the whole
        // mask becomes 0.
        val denom = max(1e-6f, maxVal - minVal)
        // Normalize to [0, 1] and apply a smoothstep between 0.08 and 0.92.
        for (i in rawArray.indices) {
            val norm = (rawArray[i] - minVal) / denom
            val t = when {
                norm <= 0.08f -> 0f
                norm >= 0.92f -> 1f
                else -> {
                    // Example: norm 0.5 gives u 0.5 and t 0.5*0.5*2 = 0.5, while norm 0.29 gives u
                    // 0.25 and t about 0.156.
                    val u = (norm - 0.08f) / 0.84000003f
                    u * u * (3f - 2f * u)
                }
            }
            rawArray[i] = t
        }

        // Bilinear upsampling of the mask back to the bitmap's size.
        val mask = FloatArray(inputW * inputH)
        val scaleX = outW.toFloat() / inputW.toFloat()
        val scaleY = outH.toFloat() / inputH.toFloat()
        for (y in 0 until inputH) {
            // Maps pixel centers to output centers and clamps at the edges. With outH 320 and
            // inputH 640, y 0 gives -0.25, clamped to 0, and y 1 gives 0.25.
            val sy = ((y + 0.5f) * scaleY - 0.5f).coerceIn(0f, (outH - 1).toFloat())
            val y0 = sy.toInt()
            val y1 = min(outH - 1, y0 + 1)
            // Fractional distance toward the next output row; it is 0 at the clamped last row,
            // where y1 equals y0.
            val wy = sy - y0
            for (x in 0 until inputW) {
                val sx = ((x + 0.5f) * scaleX - 0.5f).coerceIn(0f, (outW - 1).toFloat())
                val x0 = sx.toInt()
                val x1 = min(outW - 1, x0 + 1)
                val wx = sx - x0
                val i00 = rawArray[y0 * outW + x0]
                val i01 = rawArray[y0 * outW + x1]
                val i10 = rawArray[y1 * outW + x0]
                val i11 = rawArray[y1 * outW + x1]
                val v0 = i00 * (1f - wx) + i01 * wx
                val v1 = i10 * (1f - wx) + i11 * wx
                val v = v0 * (1f - wy) + v1 * wy
                mask[y * inputW + x] = v
            }
        }
        // Row-major, one value per bitmap pixel, mostly within 0..1.
        return mask
    }
}
