/*
 * Feeds PlayMeter samples against a TestTimeSource to check that only time actually heard counts
 * toward listenedMs. Position jumps forward or back are not credited, and neither is time spent
 * paused. After finish, exactly one PlayProgress report comes out.
 */
package com.caldato.ir.player

import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TestTimeSource
import org.junit.Test

class PlayMeterTest {
    @Test fun seeksAndPausesAreNotCounted() {
        val clock = TestTimeSource()
        val reports = mutableListOf<PlayProgress>()
        // The report callback collects into a list, and the injected clock lets the test move time
        // by hand.
        val meter = PlayMeter({ reports += it }, clock)
        val track = Track("r:1", "Song", "Artist", durationMs = 60_000, source = TrackSource.Remote, remoteId = 1)
        meter.start(track)
        meter.sample(track, 0, 60_000, true)
        clock += 1000.milliseconds
        meter.sample(track, 1000, 60_000, true)   // heard 1 s
        clock += 250.milliseconds
        meter.sample(track, 20_000, 60_000, true) // seek forward
        clock += 250.milliseconds
        meter.sample(track, 5_000, 60_000, true)  // seek back
        clock += 500.milliseconds
        meter.sample(track, 5_500, 60_000, true)  // heard 0.5 s
        meter.sample(track, 5_500, 60_000, false)
        clock += 30_000.milliseconds              // paused
        // The first sample after resuming gains 500 ms of position, but none of it is credited.
        meter.sample(track, 6_000, 60_000, true)
        // finish(false) produces the single report, which has finished true and completed false.
        meter.finish(false)
        assertEquals(1, reports.size)
        // 1,000 ms plus 500 ms; the two seeks and the 30 s pause add nothing.
        assertEquals(1_500L, reports[0].listenedMs)
        assertEquals(true to false, reports[0].finished to reports[0].completed)
    }
}
