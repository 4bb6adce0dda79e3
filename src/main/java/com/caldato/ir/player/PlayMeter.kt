package com.caldato.ir.player

import com.caldato.ir.data.Track
import kotlin.random.Random
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

/**
 * Mide cuánto se escucha de cada pista y lo informa mediante [report]: un informe parcial cada
 * [CHECKPOINT_MS] de escucha nueva (o al llamar a [checkpoint]) y uno final al cerrar la medición.
 *
 * - "Escuchado" = Σ Δposición entre muestras consecutivas mientras la pista está en play.
 * - Tope por huecos: un avance de posición solo cuenta si cabe en el tiempo transcurrido ×3/2
 *   más [SLACK_MS]; los saltos hacia adelante (seek) y los retrocesos se descartan.
 */
class PlayMeter(
    private val report: (PlayProgress) -> Unit,
    private val time: TimeSource.WithComparableMarks = TimeSource.Monotonic,
) {
    companion object {
        /** Colchón que separa una escucha continua de un salto de reproducción (seek). */
        const val SLACK_MS = 1000L
        /** Cada cuánta escucha real se emite un informe parcial. */
        const val CHECKPOINT_MS = 10_000L

        /** Identificador de reproducción: 32 dígitos hex aleatorios. */
        fun newPlayId(): String = buildString(32) {
            repeat(32) { append("0123456789abcdef"[Random.nextInt(16)]) }
        }
    }

    private class Active(val id: String, val track: Track) {
        /** ms de reproducción real acumulados. */
        var listenedMs = 0L
        /** duración de la pista; arranca con la de [track] y se actualiza al muestrear. */
        var durationMs: Long = track.durationMs
        var lastPos = 0L          // última posición muestreada
        var lastAt: ComparableTimeMark? = null  // cuándo se muestreó, solo si estaba en play
        var reportedMs = 0L       // parte de lo oído que ya se reportó
    }

    private var active: Active? = null

    /** Clave de la pista que se está midiendo, o null si no se mide ninguna. */
    val playingKey: String? get() = active?.track?.key

    /** Empieza a medir una pista; antes cierra la anterior sin marcarla completada. */
    fun start(track: Track) {
        // Finishing the previous play first keeps only one play id open at a time.
        finish(false)
        active = Active(newPlayId(), track)
    }

    /** Registra el estado actual de la pista medida. Si no es la que corresponde, lo ignora. */
    fun sample(track: Track?, positionMs: Long, durationMs: Long, playing: Boolean) {
        val a = active ?: return
        if (track?.key != a.track.key) return
        if (durationMs > 0L) a.durationMs = durationMs
        val now = time.markNow()

        val prev = a.lastAt
        if (playing && prev != null) {
            // This uses the previous position even if the previous sample was paused. The gap only
            // counts once both samples were playing.
            val heard = positionMs - a.lastPos
            val elapsed = now - prev
            // heard<=0 = rebobinado: no suma; heard por encima del tope = salto hacia adelante.
            // SLACK_MS: márgen por el ruido de muestreo/reloj. El ×3/2 acompaña a la
            // reproducción (un avance 1:1 cabe de sobra) aunque el ritmo de muestreo caiga.
            if (heard in 1..(elapsed.inWholeMilliseconds * 3 / 2 + SLACK_MS)) {
                a.listenedMs += heard
            }
        }
        a.lastPos = positionMs
        // A paused sample clears the mark, so the time spent paused is never used as elapsed time
        // at the next play sample.
        a.lastAt = if (playing) now else null

        // The check compares unreported listening, not the total, so a partial report fires every
        // CHECKPOINT_MS of new listening.
        if (a.listenedMs - a.reportedMs >= CHECKPOINT_MS) emit(a, completed = false, finished = false)
    }

    /** Emite un informe parcial si hay escucha sin reportar desde el último. */
    fun checkpoint() {
        val a = active ?: return
        if (a.listenedMs > a.reportedMs) emit(a, completed = false, finished = false)
    }

    /**
     * Cierra la medición: si [completed], la pista sonó hasta el final (suma el tramo que quedaba).
     * Si se escuchó algo, emite el informe final (finished), que cierra el play_id.
     */
    fun finish(completed: Boolean) {
        val a = active ?: return
        // The meter is cleared before reporting, so a report callback that calls finish again
        // returns early.
        active = null
        if (completed) {
            // Suma el tramo [lastPos, durationMs] que ya no se muestreó, si cabe en el tiempo transcurrido.
            val prev = a.lastAt
            val rest = a.durationMs - a.lastPos
            // A null mark means the last sample was paused or there were no samples, so the
            // remaining stretch is not added.
            if (prev != null && rest > 0 &&
                rest <= (time.markNow() - prev).inWholeMilliseconds * 3 / 2 + SLACK_MS
            ) {
                a.listenedMs += rest
            }
        }
        // A play with no listening at all never gets a finished report.
        if (a.listenedMs > 0L) emit(a, completed, finished = true)
    }

    private fun emit(a: Active, completed: Boolean, finished: Boolean) {
        a.reportedMs = a.listenedMs
        report(PlayProgress(a.id, a.track, a.listenedMs, a.durationMs, completed, finished))
    }
}
