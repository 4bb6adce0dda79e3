/*
 * Result of checking track metadata edits: no changes, a rejection message, or a ready update
 * request.
 */
package com.caldato.ir.data

import com.caldato.ir.proto.UpdateTrackMetadataRequest

sealed interface FormResult {

    data object NoChanges : FormResult

    data class Invalid(val message: String) : FormResult

    data class Ready(val request: UpdateTrackMetadataRequest) : FormResult

}
