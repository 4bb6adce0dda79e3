/*
 * Checks that TrackForm.toRequest compares an edited form with the original and builds an update
 * request. Year and track number may be written in Persian or Arabic-Indic digits and are trimmed.
 * Unchanged fields come back null. Out-of-range or non-numeric numbers give Invalid with a
 * user-facing message.
 */
package com.caldato.ir.data

import kotlin.test.assertEquals
import org.junit.Test

class TrackEditTest {
    private val original = TrackForm(title = "Song", artists = "A, B", year = "2019", trackNumber = "3")

    /**
     * The cast fails the test with a ClassCastException whenever the form yields Invalid or
     * NoChanges instead of Ready.
     */
    private fun ready(form: TrackForm) = (form.toRequest(9, original) as FormResult.Ready).request

    @Test
    fun `toRequest reads Persian and Arabic digits, sends only changes and refuses bad numbers`() {
        val persian = ready(original.copy(year = " ۱۳۹۸ ", trackNumber = "١٢"))
        assertEquals(listOf(1398, 12), listOf(persian.releaseYear, persian.trackNumber))
        assertEquals(null, persian.title)
        assertEquals(null, persian.artists)
        // A cleared field is sent as 0.
        assertEquals(0, ready(original.copy(year = "")).releaseYear)
        assertEquals(FormResult.Invalid("Track number must be 999 or less."), original.copy(trackNumber = "1000").toRequest(9, original))
        assertEquals(FormResult.Invalid("Year must be a number, like 2019 or 1398."), original.copy(year = "-5").toRequest(9, original))
        // Spaces around the title and a semicolon in place of the comma-and-space between artists
        // both count as no change.
        assertEquals(FormResult.NoChanges, original.copy(title = " Song ", artists = "A;B").toRequest(9, original))
    }
}
