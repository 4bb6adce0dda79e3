package com.caldato.ir.player

import com.caldato.ir.data.Track

/**
 * Informe de escucha emitido por [PlayMeter] para la reproducción identificada por [playId]. Los
 * informes parciales llegan con [finished] = false; el informe final llega con [finished] = true y
 * cierra el play_id. [listenedMs] es el total ya acumulado de esa reproducción, no un delta, y
 * [track] identifica la canción.
 */
data class PlayProgress(
    val playId: String,
    val track: Track,
    val listenedMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val finished: Boolean,
)
