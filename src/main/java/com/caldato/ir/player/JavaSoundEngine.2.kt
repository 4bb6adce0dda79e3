package com.caldato.ir.player

import java.io.File

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.spi.AudioFileReader

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader
import javazoom.spi.vorbis.sampled.file.VorbisAudioFileReader

import net.sourceforge.jaad.spi.javasound.AACAudioFileReader

import org.jflac.sound.spi.FlacAudioFileReader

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
        "ogg", "oga" -> listOf({ VorbisAudioFileReader() })
        "m4a", "mp4", "aac", "m4b", "3gp" -> listOf({ AACAudioFileReader() })
        else -> emptyList()
    }

    var src: AudioInputStream? = null
    var firstErr: Throwable? = null
    for (mk in readers) {
        try {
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
            AudioSystem.getAudioInputStream(f)
        } catch (t: Throwable) {
            // If a matching reader was tried, its error wins over JavaSound's "unsupported
            // format".
            throw (firstErr ?: t)
        }
    }
    val input: AudioInputStream = src
    val f0 = input.format
    // Unsigned PCM is passed through as is, so Pcm16Stream receives it unconverted.
    if (f0.encoding == AudioFormat.Encoding.PCM_SIGNED || f0.encoding == AudioFormat.Encoding.PCM_UNSIGNED) {
        return Pcm16Stream(input)
    }
    // A reported channel count of zero or less would give a frame size of 0, so at least 1 is
    // used.
    val channels = f0.channels.coerceAtLeast(1)
    val targets = buildList {
        add(pcmFormat(f0, channels, 16, bigEndian = false))
        add(pcmFormat(f0, channels, 16, bigEndian = true))
        // Also try the source's own bit depth.
        if (f0.sampleSizeInBits > 0 && f0.sampleSizeInBits != 16) {
            add(pcmFormat(f0, channels, f0.sampleSizeInBits, bigEndian = false))
            add(pcmFormat(f0, channels, f0.sampleSizeInBits, bigEndian = true))
        }
    }
    for (t in targets) {
        if (AudioSystem.isConversionSupported(t, f0)) {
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
private fun pcmFormat(f0: AudioFormat, channels: Int, bits: Int, bigEndian: Boolean): AudioFormat =
    AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED, f0.sampleRate, bits, channels,
        channels * ((bits + 7) / 8), f0.sampleRate, bigEndian,
    )
