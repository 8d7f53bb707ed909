/*
 * Stand-in for the SDK's 1:1 call signalling: MxCall sends the m.call.* events of one call into its
 * room (call_id, party_id, version "1"), CallSignalingService starts outgoing calls, reads the TURN
 * servers and hands the m.call.* events that sync brings from the other party to the CallListeners.
 */
package org.gallarel.android.sdk.api.session.call

import com.squareup.moshi.Json
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.enc
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.room.model.call.CallAnswerContent
import org.gallarel.android.sdk.api.session.room.model.call.CallCandidate
import org.gallarel.android.sdk.api.session.room.model.call.CallCandidatesContent
import org.gallarel.android.sdk.api.session.room.model.call.CallHangupContent
import org.gallarel.android.sdk.api.session.room.model.call.CallInviteContent
import org.gallarel.android.sdk.api.session.room.model.call.CallNegotiateContent
import org.gallarel.android.sdk.api.session.room.model.call.CallRejectContent
import org.gallarel.android.sdk.api.session.room.model.call.CallSelectAnswerContent
import org.gallarel.android.sdk.api.session.room.model.call.SdpStreamMetadata
import org.gallarel.android.sdk.api.session.room.model.call.SdpType
import org.gallarel.android.sdk.internal.network.moshi
import timber.log.Timber

/**
 * This stub's listener has no callbacks for m.call.select_answer or for a call handled by another
 * session, and onCallEvent drops select_answer events from the other party, while the SDK's
 * CallListener has callbacks for both.
 */
interface CallListener {
    fun onCallInviteReceived(mxCall: MxCall, callInviteContent: CallInviteContent) {}
    fun onCallAnswerReceived(callAnswerContent: CallAnswerContent) {}
    fun onCallHangupReceived(callHangupContent: CallHangupContent) {}
    fun onCallRejectReceived(callRejectContent: CallRejectContent) {}
    fun onCallIceCandidateReceived(mxCall: MxCall, iceCandidatesContent: CallCandidatesContent) {}
    fun onCallNegotiateReceived(callNegotiateContent: CallNegotiateContent) {}
}

data class TurnServerResponse(
    @Json(name = "username") val username: String? = null,
    @Json(name = "password") val password: String? = null,
    @Json(name = "uris") val uris: List<String>? = null,
)

/**
 * MxCall keeps no call state in this stub, while the SDK's MxCall exposes a state that its service
 * updates as the call goes on.
 */
class MxCall internal constructor(
    private val service: CallSignalingService,
    val callId: String,
    val roomId: String,
    val isOutgoing: Boolean,
    val isVideoCall: Boolean,
    val opponentUserId: String,
) {
    private val partyId = service.partyId
    @Volatile internal var opponentPartyId: String? = null

    fun offerSdp(sdpString: String) = send("m.call.invite",
        CallInviteContent(callId, partyId, CallInviteContent.Offer(SdpType.OFFER, sdpString), INVITE_LIFETIME, VERSION))

    fun accept(sdpString: String) = send("m.call.answer", CallAnswerContent(callId, partyId, CallAnswerContent.Answer(SdpType.ANSWER, sdpString), VERSION))

    fun negotiate(sdpString: String, type: SdpType) =
        send("m.call.negotiate", CallNegotiateContent(callId, partyId, INVITE_LIFETIME, CallNegotiateContent.Description(type, sdpString), VERSION))

    fun sendLocalCallCandidates(candidates: List<CallCandidate>) = send("m.call.candidates", CallCandidatesContent(callId, partyId, candidates, VERSION))

    fun selectAnswer() = send("m.call.select_answer", CallSelectAnswerContent(callId, partyId, opponentPartyId, VERSION))

    /**
     * No reason goes with the hangup here, while the SDK's hangUp takes an optional end-call
     * reason.
     */
    fun hangUp() = send("m.call.hangup", CallHangupContent(callId, partyId, VERSION))

    fun reject() = send("m.call.reject", CallRejectContent(callId, partyId, VERSION))

    fun sendSdpStreamMetadata(metadata: Map<String, SdpStreamMetadata>) = send("m.call.sdp_stream_metadata_changed",
        mapOf("call_id" to callId, "party_id" to partyId, "version" to VERSION, "sdp_stream_metadata" to metadata))

    private fun send(type: String, content: Any) = service.send(roomId, type, content)

    private companion object {
        const val VERSION = "1"
        const val INVITE_LIFETIME = 60_000
    }
}

class CallSignalingService internal constructor(private val session: Session) {
    internal val partyId = UUID.randomUUID().toString()
    private val listeners = CopyOnWriteArrayList<CallListener>()
    private val calls = ConcurrentHashMap<String, MxCall>()
    /** One sender, so a call's events reach the room in the order they were made. */
    private val sender = Dispatchers.IO.limitedParallelism(1)

    suspend fun createOutgoingCall(roomId: String, otherUserId: String, isVideoCall: Boolean): MxCall =
        MxCall(this, UUID.randomUUID().toString(), roomId, true, isVideoCall, otherUserId).also { calls[it.callId] = it }

    fun addCallListener(listener: CallListener) {
        listeners += listener
    }

    fun removeCallListener(listener: CallListener) {
        listeners -= listener
    }

    suspend fun getTurnServer(): TurnServerResponse =
        moshi.adapter(TurnServerResponse::class.java).fromJsonValue(session.http.send("GET", "client/v3/voip/turnServer"))!!

    internal fun send(roomId: String, type: String, content: Any) {
        session.scope.launch(sender) {
            runCatching { session.http.call("PUT", "client/v3/rooms/${roomId.enc()}/send/$type/${UUID.randomUUID()}", content) }
                .onFailure { Timber.w(it, "$type not sent") }
        }
    }

    /** An m.call.* event of the room from sync; the own user's events and invites from before this session are skipped. */
    internal fun onCallEvent(roomId: String, event: Event) {
        val content = event.content ?: return
        if (event.senderId == session.myUserId || event.type?.startsWith("m.call.") != true) return
        runCatching {
            when (event.type) {
                "m.call.invite" -> {
                    if ((event.originServerTs ?: 0L) < session.startedAt) return
                    val invite = parse<CallInviteContent>(content)
                    val call = MxCall(this, invite.callId ?: return, roomId, false, invite.offer?.sdp?.contains("m=video") == true, event.senderId!!)
                    call.opponentPartyId = invite.partyId
                    calls[call.callId] = call
                    listeners.forEach { it.onCallInviteReceived(call, invite) }
                }
                "m.call.answer" -> parse<CallAnswerContent>(content).let { answer ->
                    calls[answer.callId]?.opponentPartyId = answer.partyId
                    listeners.forEach { it.onCallAnswerReceived(answer) }
                }
                "m.call.candidates" -> parse<CallCandidatesContent>(content).let { c ->
                    val call = calls[c.callId] ?: return
                    listeners.forEach { it.onCallIceCandidateReceived(call, c) }
                }
                "m.call.hangup" -> parse<CallHangupContent>(content).let { c -> listeners.forEach { it.onCallHangupReceived(c) } }
                "m.call.reject" -> parse<CallRejectContent>(content).let { c -> listeners.forEach { it.onCallRejectReceived(c) } }
                "m.call.negotiate" -> parse<CallNegotiateContent>(content).let { c -> listeners.forEach { it.onCallNegotiateReceived(c) } }
            }
        }.onFailure { Timber.w(it, "bad ${event.type} in $roomId") }
    }

    private inline fun <reified T> parse(content: Map<String, Any>): T = moshi.adapter(T::class.java).fromJsonValue(content)!!
}
