package com.caldato.ir.player

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader
import javazoom.spi.vorbis.sampled.file.VorbisAudioFileReader
import net.sourceforge.jaad.spi.javasound.AACAudioFileReader
import org.jaudiotagger.audio.AudioFileIO
import org.jflac.sound.spi.FlacAudioFileReader
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.SequenceInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.spi.AudioFileReader
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import kotlin.math.log10

/**
 * Desktop playback through javax.sound: the track length comes from
 * jaudiotagger, and the decoded PCM is streamed through an output line on
 * a daemon thread that a newer generation cancels. Failures end up as a
 * per-file error in takeError.
 *
 * Seeking reopens the stream and skips to the byte offset of the target
 * frame.
 */
class JavaSoundEngine : AudioEngine {
    private val lock = Object()

    // `generation` invalidates running decoders and is read without the
    // lock inside decode loops, while everything touching `line` holds it
    @Volatile private var generation = 0
    @Volatile private var file: File? = null
    @Volatile private var paused = false
    @Volatile private var playing = false
    /**
     * Position base: the line counts from zero at the seek target, so positionMs adds its elapsed
     * time to this.
     */
    @Volatile private var startMs = 0L
    @Volatile private var line: SourceDataLine? = null

    @Volatile private var lengthMs = 0L

    /** 0.0..1.0. Applied via the line's MASTER_GAIN control whenever the
     *  sound card exposes one — and, when it doesn't, by scaling sample
     *  bytes before they're written. */
    @Volatile private var gain = 1f
    @Volatile private var gainControl: FloatControl? = null

    private val ended = AtomicBoolean(false)
    private val error = AtomicReference<String?>(null)
    @Volatile private var mpris: MprisBridge? = null

    /**
     * mpris stays null if the bridge fails or hasn't started yet, so every use of it is null-safe.
     */
    init {
        // started off the constructor thread so a slow bus probe can't block it
        Thread({ mpris = MprisBridge.startOrNull() }, "caldato-mpris")
            .apply { isDaemon = true; start() }
    }

    override fun takeRemoteCommand(): String? = mpris?.takeCommand()

    override fun updateNowPlaying(info: NowPlaying) {
        mpris?.update(info)
    }

    override fun load(uri: String, title: String, artist: String) {
        val f = File(uri)
        file = f
        // preciseTrackLength is in seconds, e.g. 215.4 s gives 215400 ms; on failure 0 is kept and
        // decode fills it from the frame count.
        lengthMs = runCatching {
            (AudioFileIO.read(f).audioHeader.preciseTrackLength * 1000).toLong()
        }.getOrDefault(0L)
        // Cleared before starting, so an end flag left by the previous track is never reported for
        // this one.
        ended.set(false)
        startAt(0, pausedAfter = false)
    }

    private fun startAt(ms: Long, pausedAfter: Boolean) {
        val f = file ?: return
        val gen: Int
        synchronized(lock) {
            // Bumping generation makes any running decode thread leave its loops; notifyAll wakes
            // one parked in the pause wait.
            generation += 1
            gen = generation
            paused = pausedAfter
            startMs = ms
            // The old decoder may already have closed this line, so failures here are ignored.
            runCatching { line?.apply { stop(); flush() } }
            line = null // the old line's position no longer counts from startMs
            lock.notifyAll()
        }
        Thread({ decode(f, ms, gen) }, "caldato-audio").apply {
            isDaemon = true; start()
        }
    }

    /** Streams the decoded PCM of [f] from [fromMs] until the end, or until
     *  [gen] is superseded; the output line is always released afterwards. */
    private fun decode(f: File, fromMs: Long, gen: Int) {
        var out: SourceDataLine? = null
        try {
            openDecodedAudio(f).use { audio ->
                val pcm = audio.format
                if (lengthMs <= 0 && audio.frameLength > 0) {
                    // E.g. 441000 frames at 44100 Hz gives 10000 ms.
                    lengthMs = audio.frameLength * 1000 / pcm.sampleRate.toLong()
                }
                // skip to the seek target — whole frames, byte-exact
                var toSkip = (fromMs * pcm.frameRate / 1000).toLong() * pcm.frameSize
                val buf = ByteArray(16384)
                while (toSkip > 0 && gen == generation) {
                    val n = audio.read(buf, 0, minOf(buf.size.toLong(), toSkip).toInt())
                    // End of stream while skipping: the first read below returns -1 and the track
                    // ends normally.
                    if (n < 0) break
                    toSkip -= n
                }
                if (gen != generation) return
                val ln = AudioSystem.getSourceDataLine(pcm)
                ln.open(pcm, 65536)
                out = ln
                // Rechecked under the lock because stop or a seek may have started a newer
                // generation while the line was opening; finally then closes it through out.
                synchronized(lock) {
                    if (gen != generation) return
                    line = ln
                    gainControl = if (ln.isControlSupported(FloatControl.Type.MASTER_GAIN))
                        ln.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl else null
                    setLineGain()
                }
                // A seek made while paused opens the line but leaves it stopped.
                if (!paused) ln.start()
                playing = !paused

                while (gen == generation) {
                    synchronized(lock) {
                        while (paused && gen == generation) {
                            ln.stop(); playing = false; lock.wait()
                        }
                    }
                    if (gen != generation) break
                    // A pause stopped the line, so it is restarted after the resume.
                    if (!ln.isActive) { ln.start(); playing = true }
                    // trim any partial trailing frame before writing
                    val n = audio.read(buf)
                    if (n >= 0) {
                        // E.g. n = 16383 with a frame size of 4 writes 16380 bytes.
                        val whole = n - n % pcm.frameSize
                        // Scaled by hand only when the line has no MASTER_GAIN control, so gain is
                        // never applied twice.
                        if (gainControl == null) applyGain(buf, whole)
                        ln.write(buf, 0, whole)
                    } else {
                        ln.drain()
                        // A pause stops the line and ends the drain early: wait for the resume and
                        // play out the rest before the end is reported.
                        synchronized(lock) { while (paused && gen == generation) lock.wait() }
                        if (gen == generation && !ln.isActive) { ln.start(); playing = true; ln.drain() }
                        // A superseded generation must not raise ended for the track that replaced
                        // it.
                        if (gen == generation) { playing = false; ended.set(true) }
                        break
                    }
                }
            }
        } catch (e: Throwable) {
            // Failures from a superseded decoder are dropped so they can't be blamed on the
            // current file.
            if (gen == generation) {
                playing = false
                error.set("Can't play this file: ${e.message ?: e::class.simpleName}")
            }
        } finally {
            out?.let { runCatching { it.stop(); it.close() } }
            synchronized(lock) {
                // A newer decoder may already have published its own line; only this thread's line
                // is cleared.
                if (line === out) { line = null; gainControl = null }
            }
        }
    }

    override fun setVolume(gain: Float) {
        this.gain = gain.coerceIn(0f, 1f)
        synchronized(lock) { setLineGain() }
    }

    private fun setLineGain() {
        val c = gainControl ?: return
        // Gain 0.5 gives about -6.02 dB; the cap at 0 dB means the control never boosts; gain 0
        // maps to the minimum because log10(0) is -infinity.
        val db = if (gain <= 0f) c.minimum
        else (20f * log10(gain)).coerceIn(c.minimum, c.maximum.coerceAtMost(0f))
        runCatching { c.value = db }
    }

    /** Software fallback for when the sound card has no master-gain
     *  control: scale little-endian 16-bit samples by hand. Only called
     *  when gainControl == null. */
    private fun applyGain(buf: ByteArray, len: Int) {
        val g = gain
        if (g >= 0.999f) return // unity — identical signal, spare the loop
        var i = 0
        while (i + 1 < len) {
            // Low byte is unsigned, high byte carries the sign, which reads 16-bit little-endian.
            val s = ((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toShort()
            // E.g. s = -20000 and g = 0.5 gives -10000; the fraction is truncated toward zero.
            val v = (s * g).toInt()
            buf[i] = v.toByte()
            buf[i + 1] = (v shr 8).toByte()
            i += 2
        }
    }

    override fun play() {
        file ?: return
        when {
            // ended without a stop() (natural end-of-stream): start over
            ended.get() -> { ended.set(false); startAt(0, pausedAfter = false) }
            // Resume only flips paused; the waiting decode thread restarts the line itself.
            playing || line != null || paused -> synchronized(lock) {
                paused = false; lock.notifyAll()
            }
            // player stopped but file still loaded → start it
            else -> { ended.set(false); startAt(0, pausedAfter = false) }
        }
    }

    override fun pause() {
        synchronized(lock) { paused = true; lock.notifyAll() }
        line?.stop()
        playing = false
    }

    override fun seekTo(ms: Long) {
        mpris?.seeked(ms)
        if (file == null) return
        ended.set(false)
        // The paused state is carried over, so seeking while paused stays paused.
        startAt(ms.coerceAtLeast(0), pausedAfter = paused)
    }

    override fun stop() {
        synchronized(lock) {
            generation += 1
            paused = false
            playing = false
            runCatching { line?.apply { stop(); flush() } }
            lock.notifyAll()
        }
    }

    override fun positionMs(): Long {
        // Until decode publishes a line, the position reads as the seek target.
        val ln = line ?: return startMs
        return startMs + ln.microsecondPosition / 1000
    }

    override fun durationMs(): Long = lengthMs
    override fun isPlaying(): Boolean = playing && !paused
    override fun takeEnded(): Boolean = ended.getAndSet(false)
    override fun takeError(): String? = error.getAndSet(null)
}

/**
 * Pure-Java [AudioEngine]: JavaSound for PCM/WAV plus several pure-Java decoders
 * (MP3/FLAC/Vorbis/AAC).
 */
fun createAudioEngine(): AudioEngine = JavaSoundEngine()

/**
 * Open [f] as a signed PCM stream. Tries the pure-Java reader matching the extension
 * first (any Throwable, Errors included, is caught here), then JavaSound's built-in
 * reader, converting non-PCM sources to signed PCM (16-bit preferred). Throws if the
 * format is unsupported or corrupted; the first error seen is rethrown.
 */
fun openDecodedAudio(f: File): Pcm16Stream {
    val ext = f.extension.lowercase()
    // Each entry is a factory, so a reader is only built when its turn comes; an unknown extension
    // leaves the list empty and goes straight to JavaSound.
    val readers: List<() -> AudioFileReader> = when (ext) {
        "mp3", "mp2", "mpga" -> listOf({ MpegAudioFileReader() })
        "flac" -> listOf({ FlacAudioFileReader() })
        // vorbisspi stops at the end of its input without decoding the pages it has already
        // buffered; trailing zero bytes let it reach them.
        "ogg", "oga" -> listOf({
            object : VorbisAudioFileReader() {
                override fun getAudioInputStream(file: File): AudioInputStream = getAudioInputStream(
                    BufferedInputStream(SequenceInputStream(file.inputStream(), ByteArrayInputStream(ByteArray(65536)))),
                )
            }
        })
        "m4a", "mp4", "aac", "m4b", "3gp" -> listOf({ AACAudioFileReader() })
        else -> emptyList()
    }

    var src: AudioInputStream? = null
    var firstErr: Throwable? = null
    for (mk in readers) {
        try {
            // The first reader that opens the file wins.
            src = mk().getAudioInputStream(f)
            break
        } catch (t: Throwable) {
            // Keeps the earliest failure, since the extension-matched reader's error says more
            // than a later generic one.
            firstErr = firstErr ?: t
        }
    }
    if (src == null) {
        src = try {
            // Reached for unknown extensions or when the matching reader failed.
            AudioSystem.getAudioInputStream(f)
        } catch (t: Throwable) {
            // If a matching reader was tried, its error wins over JavaSound's "unsupported
            // format".
            throw (firstErr ?: t)
        }
    }
    val input: AudioInputStream = src
    val sourceFormat = input.format
    // Unsigned PCM is passed through as is, so Pcm16Stream receives it unconverted.
    if (sourceFormat.encoding == AudioFormat.Encoding.PCM_SIGNED || sourceFormat.encoding == AudioFormat.Encoding.PCM_UNSIGNED) {
        return Pcm16Stream(input)
    }
    // A reported channel count of zero or less would give a frame size of 0, so at least 1 is
    // used.
    val channels = sourceFormat.channels.coerceAtLeast(1)
    val targets = buildList {
        add(pcmFormat(sourceFormat, channels, 16, bigEndian = false))
        add(pcmFormat(sourceFormat, channels, 16, bigEndian = true))
        // Also try the source's own bit depth.
        if (sourceFormat.sampleSizeInBits > 0 && sourceFormat.sampleSizeInBits != 16) {
            add(pcmFormat(sourceFormat, channels, sourceFormat.sampleSizeInBits, bigEndian = false))
            add(pcmFormat(sourceFormat, channels, sourceFormat.sampleSizeInBits, bigEndian = true))
        }
    }
    // Targets are tried in order, 16-bit little-endian first.
    for (t in targets) {
        if (AudioSystem.isConversionSupported(t, sourceFormat)) {
            // A conversion reported as supported can still throw on open; the next target is then
            // tried.
            runCatching { return Pcm16Stream(AudioSystem.getAudioInputStream(t, input)) }
        }
    }
    // Last resort: let JavaSound convert to signed PCM.
    return Pcm16Stream(AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, input))
}

/**
 * Frame size is whole bytes per sample times channels, e.g. 24-bit stereo gives 2 * 3 = 6; frame
 * rate equals sample rate as usual for PCM.
 */
private fun pcmFormat(source: AudioFormat, channels: Int, bits: Int, bigEndian: Boolean): AudioFormat =
    AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED, source.sampleRate, bits, channels,
        channels * ((bits + 7) / 8), source.sampleRate, bigEndian,
    )
