/*
 * Logs one snapshot of RTP statistics about six seconds after being called, as long as the same
 * peer connection is still current.
 */
package com.evvetix.app

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

internal suspend fun logMediaStats(pc: PeerConnection) {
    delay(6_000)
    // Skip if the connection was replaced during the delay.
    if (CallController.peerConnection !== pc) return
    runCatching {
        // Only inbound-rtp and outbound-rtp entries are logged. Each field falls back to its
        // counterpart, so bytes shows bytesReceived for inbound and bytesSent for outbound.
        // runCatching swallows exceptions thrown by getStats.
        pc.getStats { report ->
            report.statsMap.values.forEach { stat ->
                if (stat.type != "inbound-rtp" && stat.type != "outbound-rtp") return@forEach
                val m = stat.members
                CallController.logInfo(
                    "stats ${stat.type} kind=${m["kind"] ?: m["mediaType"]} " +
                        "bytes=${m["bytesReceived"] ?: m["bytesSent"]} " +
                        "frames=${m["framesDecoded"] ?: m["framesEncoded"]} " +
                        "lost=${m["packetsLost"]}",
                )
            }
        }
    }
}
