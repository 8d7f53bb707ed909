/*
 * Stand-in for the SDK's m.call.* event contents (invite, answer, candidates, hangup, reject,
 * negotiate, select_answer) and their parts; CallSelectAnswerContent is read by the first-commit
 * adapter, the others by reflection.
 */
package org.gallarel.android.sdk.api.session.room.model.call

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Lacks the invitee, capabilities and sdp_stream_metadata fields that the SDK's invite content
 * has, so those keys are skipped when an invite is read into this class.
 */
data class CallInviteContent(
    @Json(name = "call_id") val callId: String?,
    @Json(name = "party_id") val partyId: String? = null,
    @Json(name = "offer") val offer: Offer? = null,
    @Json(name = "lifetime") val lifetime: Int? = null,
    @Json(name = "version") val version: String? = null,
) {
    data class Offer(@Json(name = "type") val type: SdpType? = null, @Json(name = "sdp") val sdp: String? = null)
}

/**
 * Has no capabilities or sdp_stream_metadata fields, unlike the SDK's answer content.
 */
data class CallAnswerContent(
    @Json(name = "call_id") val callId: String,
    @Json(name = "party_id") val partyId: String? = null,
    @Json(name = "answer") val answer: Answer? = null,
    @Json(name = "version") val version: String? = null,
) {
    data class Answer(@Json(name = "type") val type: SdpType? = null, @Json(name = "sdp") val sdp: String? = null)
}

data class CallCandidatesContent(
    @Json(name = "call_id") val callId: String,
    @Json(name = "party_id") val partyId: String? = null,
    @Json(name = "candidates") val candidates: List<CallCandidate> = emptyList(),
    @Json(name = "version") val version: String? = null,
)

data class CallCandidate(
    @Json(name = "candidate") val sdp: String,
    @Json(name = "sdpMid") val sdpMid: String? = null,
    @Json(name = "sdpMLineIndex") val sdpMLineIndex: Int = 0,
)

data class CallHangupContent(
    @Json(name = "call_id") val callId: String,
    @Json(name = "party_id") val partyId: String? = null,
    @Json(name = "version") val version: String? = null,
)

data class CallRejectContent(
    @Json(name = "call_id") val callId: String,
    @Json(name = "party_id") val partyId: String? = null,
    @Json(name = "version") val version: String? = null,
)

data class CallNegotiateContent(
    @Json(name = "call_id") val callId: String?,
    @Json(name = "party_id") val partyId: String? = null,
    @Json(name = "lifetime") val lifetime: Int? = null,
    @Json(name = "description") val description: Description? = null,
    @Json(name = "version") val version: String? = null,
) {
    data class Description(@Json(name = "type") val type: SdpType? = null, @Json(name = "sdp") val sdp: String? = null)
}

@JsonClass(generateAdapter = true)
data class CallSelectAnswerContent(
    val callId: String,
    val partyId: String? = null,
    val selectedPartyId: String? = null,
    val version: String?,
)

enum class SdpType {
    @Json(name = "offer") OFFER,
    @Json(name = "answer") ANSWER,
}

data class SdpStreamMetadata(
    @Json(name = "purpose") val purpose: String,
    @Json(name = "audio_muted") val audioMuted: Boolean,
    @Json(name = "video_muted") val videoMuted: Boolean,
)
