package com.caldato.ir.player

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream

/**
 * Un flujo PCM (cualquier número de canales y tamaño de muestra, big/little endian, signed/unsigned)
 * convertido al destino PCM 16-bit signed little-endian. Conversión en streaming: de cada muestra
 * se conservan los dos bytes más significativos.
 */
class Pcm16Stream(private val src: AudioInputStream) : AutoCloseable {
    private val inFormat: AudioFormat = src.format
    private val channels = inFormat.channels.coerceAtLeast(1)
    /**
     * Sizes are rounded up to whole bytes, so 12-bit samples take 2 bytes and 24-bit take 3. An
     * unknown size falls back to 2.
     */
    private val bytesPerSample = if (inFormat.sampleSizeInBits > 0) (inFormat.sampleSizeInBits + 7) / 8 else 2
    /**
     * The source frame size wins when it is known, because it can include padding beyond the
     * samples.
     */
    private val inFrame: Int = if (inFormat.frameSize > 0) inFormat.frameSize else (bytesPerSample * channels)
    private val bigEndian = inFormat.isBigEndian
    private val unsigned = inFormat.encoding == AudioFormat.Encoding.PCM_UNSIGNED

    // Fast path (ya es signed 16-bit little-endian): el origen ya tiene el mismo
    // tamaño de frame que la salida, así que se lee en línea, sin buffer interno.
    private val passthrough = bytesPerSample == 2 && !bigEndian && !unsigned && inFrame == 2 * channels
    private var inBuf = ByteArray(0)

    val format: AudioFormat = AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED, inFormat.sampleRate, 16, channels, 2 * channels,
        inFormat.sampleRate, false,
    )

    /** Frames totales del origen, o NOT_SPECIFIED si se desconoce. */
    val frameLength: Long get() = src.frameLength

    fun read(out: ByteArray, off: Int = 0, len: Int = out.size): Int {
        // The count is in output frames of 2 bytes per channel. A stereo call with len=4003
        // converts 1000 frames, and the 3 bytes left over stay untouched.
        val frames = len / format.frameSize
        if (frames == 0) return 0

        if (passthrough) {
            // Lee directamente en la salida, solo frames completos.
            val n = readFully(out, off, frames * inFrame)
            if (n <= 0) return -1
            // Drops a trailing partial frame, so a short read never leaves half a frame in the
            // output.
            return n - n % inFrame
        }

        val need = frames * inFrame
        if (inBuf.size < need) inBuf = ByteArray(need)
        val n = readFully(inBuf, 0, need)
        if (n <= 0) return -1
        // A trailing partial input frame is read from the source but discarded. Its bytes are lost
        // and are never carried over to the next call.
        val got = n / inFrame
        var o = off
        for (fr in 0 until got) {
            for (ch in 0 until channels) {
                val base = fr * inFrame + ch * bytesPerSample
                // Índices del byte más significativo (hi) y el siguiente menos significativo (lo).
                val (hiIdx, loIdx) = when {
                    // An 8-bit sample is scaled to 16 bits by using it as the high byte, so 0x7F
                    // becomes 0x7F00.
                    bytesPerSample == 1 -> base to -1                          // 8-bit → hi = todo el byte, lo = 0
                    bigEndian -> base to base + 1                              // BE: el MSB es el primero
                    else -> (base + bytesPerSample - 1) to (base + bytesPerSample - 2) // LE: el MSB es el último
                }
                var hi = inBuf[hiIdx].toInt()
                // Flipping the top bit moves unsigned samples to signed. For example, 0x80 (the
                // midpoint) becomes 0.
                if (unsigned) hi = hi xor 0x80
                val lo = if (loIdx >= 0) inBuf[loIdx].toInt() and 0xFF else 0
                out[o++] = lo.toByte()   // little-endian: LSB primero
                out[o++] = hi.toByte()
            }
        }
        return o - off
    }

    /** Lee hasta llenar [len] bytes o hasta el fin del flujo; tolera algunas lecturas vacías seguidas. */
    private fun readFully(b: ByteArray, off: Int, len: Int): Int {
        var total = 0
        var idle = 0
        while (total < len) {
            val n = src.read(b, off + total, len - total)
            if (n < 0) break
            // Up to 8 zero-length reads in a row are retried. The 9th stops the loop so it cannot
            // spin forever.
            if (n == 0) { if (++idle > 8) break } else { idle = 0; total += n }
        }
        // Returns -1 only when nothing was read. A partial count is returned as is, even at end of
        // stream.
        return if (total == 0 && len > 0) -1 else total
    }

    override fun close() = src.close()
}
