// Stand-in for K4LVideoTrimmer (life.knowledge4.videotrimmer): a video preview with start and end bars that cuts the chosen range with MediaExtractor and MediaMuxer.
package life.knowledge4.videotrimmer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener
import java.io.File
import java.nio.ByteBuffer

/**
 * Lays out a video preview, two plain SeekBars for start and end in milliseconds, an optional time
 * label, and cancel and ok buttons, in place of the library's thumbnail timeline and range bar.
 * setVideoURI reads the duration and sets both bars. Every bar move goes through rangeChanged,
 * which keeps start at or before end and keeps the span within setMaxDuration. Ok runs trim on a
 * worker thread and reports back on the main thread through OnTrimVideoListener.
 */
class K4LVideoTrimmer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val videoView = VideoView(context)
    private val startBar = SeekBar(context)
    private val endBar = SeekBar(context)
    private val info = TextView(context)
    private var source: Uri? = null
    private var maxDurationMs = 0
    private var trimListener: OnTrimVideoListener? = null
    private var videoListener: OnK4LVideoListener? = null

    init {
        orientation = VERTICAL
        info.visibility = GONE
        val cancel = Button(context)
        cancel.setText(android.R.string.cancel)
        cancel.setOnClickListener { trimListener?.cancelAction() }
        val save = Button(context)
        save.setText(android.R.string.ok)
        save.setOnClickListener { trim() }
        val buttons = LinearLayout(context)
        buttons.addView(cancel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(save, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(startBar)
        addView(endBar)
        addView(info)
        addView(buttons)

        val onChange = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = rangeChanged(bar)
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        }
        startBar.setOnSeekBarChangeListener(onChange)
        endBar.setOnSeekBarChangeListener(onChange)
        videoView.setOnPreparedListener { videoListener?.onVideoPrepared() }
        videoView.setOnClickListener { if (videoView.isPlaying) videoView.pause() else videoView.start() }
    }

    /** The longest range that can be kept; 0 or less means no limit. */
    fun setMaxDuration(seconds: Int) {
        maxDurationMs = seconds * 1000
    }

    fun setOnTrimVideoListener(listener: OnTrimVideoListener) {
        trimListener = listener
    }

    fun setOnK4LVideoListener(listener: OnK4LVideoListener) {
        videoListener = listener
    }

    fun setVideoURI(uri: Uri) {
        source = uri
        videoView.setVideoURI(uri)
        val duration = try {
            MediaMetadataRetriever().run {
                setDataSource(context, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt().also { release() }
            }
        } catch (e: Exception) {
            null
        } ?: 0
        startBar.max = duration
        endBar.max = duration
        startBar.progress = 0
        endBar.progress = if (maxDurationMs > 0) minOf(duration, maxDurationMs) else duration
        rangeChanged(endBar)
    }

    fun setVideoInformationVisibility(visible: Boolean) {
        info.visibility = if (visible) VISIBLE else GONE
    }

    fun destroy() {
        videoView.stopPlayback()
    }

    /** Keeps start before end and the range within the longest allowed, moving the other bar. */
    private fun rangeChanged(moved: SeekBar) {
        val other = if (moved === startBar) endBar else startBar
        if (startBar.progress > endBar.progress) other.progress = moved.progress
        if (maxDurationMs > 0 && endBar.progress - startBar.progress > maxDurationMs) {
            other.progress = if (moved === startBar) moved.progress + maxDurationMs else moved.progress - maxDurationMs
        }
        videoView.seekTo(moved.progress)
        info.text = "${time(startBar.progress)} - ${time(endBar.progress)} (${time(endBar.progress - startBar.progress)})"
    }

    private fun time(ms: Int) = DateUtils.formatElapsedTime(ms / 1000L)

    /** A video that can't be cut comes back untouched, after onError says so. */
    private fun trim() {
        val src = File(source?.path ?: return)
        val startUs = startBar.progress * 1000L
        val endUs = endBar.progress * 1000L
        trimListener?.onTrimStarted()
        Thread {
            // The cut always goes to the app's cache directory under a timestamped name, because
            // this stub has no destination path setter, unlike the library's setDestinationPath.
            val out = File(context.cacheDir, "trimmed_${System.currentTimeMillis()}.mp4")
            val cut = try {
                cut(src, out, startUs, endUs)
                true
            } catch (e: Exception) {
                out.delete()
                false
            }
            Handler(Looper.getMainLooper()).post {
                if (!cut) trimListener?.onError("This video could not be trimmed; it is kept whole.")
                trimListener?.getResult(Uri.fromFile(if (cut) out else src))
            }
        }.start()
    }

    /** Copies the samples from the sync frame at or before startUs up to endUs, timed from zero. */
    private fun cut(src: File, out: File, startUs: Long, endUs: Long) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(src.path)
            val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val tracks = IntArray(extractor.trackCount) {
                    extractor.selectTrack(it)
                    muxer.addTrack(extractor.getTrackFormat(it))
                }
                MediaMetadataRetriever().run {
                    setDataSource(src.path)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt()?.let { muxer.setOrientationHint(it) }
                    release()
                }
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val firstUs = extractor.sampleTime
                val buffer = ByteBuffer.allocate(4 shl 20)
                val sample = MediaCodec.BufferInfo()
                muxer.start()
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0 || extractor.sampleTime > endUs) break
                    val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    sample.set(0, size, maxOf(0L, extractor.sampleTime - firstUs), if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(tracks[extractor.sampleTrackIndex], buffer, sample)
                    extractor.advance()
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
        } finally {
            extractor.release()
        }
    }
}
