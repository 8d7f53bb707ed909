/*
 * Converts RedactEventWorker.Params to and from a JSON object with Moshi, one key per constructor
 * parameter. Reading collects each field into a local variable and records in a bit mask which of
 * the defaulted parameters (withRelTypes, lastFailureMessage) were present. It then calls the
 * constructor directly, or, when some default is still needed, a reflectively found constructor
 * that takes that mask. Writing emits all seven keys in a fixed order. The cached constructor is
 * the only state kept between calls.
 */
package org.gallarel.android.sdk.internal.session.room.send

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RedactEventWorker_ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<RedactEventWorker.Params>() {
    /**
     * Key order matters: selectName returns the index into this list, and the when branches in
     * fromJson map 0 to sessionId through 6 to lastFailureMessage.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "txID", "roomId", "eventId", "reason",
            "withRelTypes", "lastFailureMessage")

    /**
     * One adapter is shared by the four required string fields; a null it returns is turned into
     * an error by fromJson, not here.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "sessionId")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "reason")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
            "withRelTypes")

    @Volatile
    private var constructorRef: Constructor<RedactEventWorker.Params>? = null

    override fun toString(): String = buildString(46) {
            append("GeneratedJsonAdapter(").append("RedactEventWorker.Params").append(')')
        }

    override fun fromJson(reader: JsonReader): RedactEventWorker.Params {
        var sessionId: String? = null
        var txID: String? = null
        var roomId: String? = null
        var eventId: String? = null
        var reason: String? = null
        var withRelTypes: List<String>? = null
        var lastFailureMessage: String? = null
        // Inverted presence mask: every bit starts set, and bit i is cleared when the parameter at
        // position i appears. Only positions 5 and 6 ever have their bits cleared, since only
        // those parameters are handled as having defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required field fails at once with unexpectedNull, while an
                    // absent key is only detected after the whole object has been read.
                    sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                            "sessionId", reader)

                }
                1 -> {
                    txID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("txID", "txID", reader)

                }
                2 -> {
                    roomId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("roomId", "roomId",
                            reader)

                }
                3 -> {
                    eventId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventId",
                            "eventId", reader)

                }
                4 -> {
                    // reason has no mask bit, so an absent key and an explicit null both leave it
                    // null, and null is passed on in either branch.
                    reason = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    withRelTypes = nullableListOfStringAdapter.fromJson(reader)
                    // mark 'withRelTypes' as present (mask is inverted)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    lastFailureMessage = nullableStringAdapter.fromJson(reader)
                    // mark 'lastFailureMessage' as present (mask is inverted)
                    mask0 = mask0 and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffff9f is -1 with bits 0x20 and 0x40 cleared, so this matches only when both
        // withRelTypes and lastFailureMessage were present. Example: if only withRelTypes appears,
        // the mask is 0xffffffbf, and the reflective branch runs with bit 0x40 still set.
        if (mask0 == 0xffffff9f.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader)
            txID ?: throw Util.missingProperty("txID", "txID", reader)
            roomId ?: throw Util.missingProperty("roomId", "roomId", reader)
            eventId ?: throw Util.missingProperty("eventId", "eventId", reader)
            return RedactEventWorker.Params(
                    sessionId = sessionId,
                    txID = txID,
                    roomId = roomId,
                    eventId = eventId,
                    reason = reason,
                    withRelTypes = withRelTypes,
                    lastFailureMessage = lastFailureMessage
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RedactEventWorker.Params> = this.constructorRef ?:
                    RedactEventWorker.Params::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, List::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // Required-field checks run while the arguments are evaluated, before the reflective
            // call. Absent defaulted parameters are passed as null and replaced by their defaults
            // inside the constructor.
            return localConstructor.newInstance(
                    sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
                    txID ?: throw Util.missingProperty("txID", "txID", reader),
                    roomId ?: throw Util.missingProperty("roomId", "roomId", reader),
                    eventId ?: throw Util.missingProperty("eventId", "eventId", reader),
                    reason,
                    withRelTypes,
                    lastFailureMessage,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: RedactEventWorker.Params?) {
        // A null Params is rejected; callers that need to write null must wrap this adapter with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written whether or not its value is null, using the same names fromJson
        // matches.
        writer.beginObject()
        writer.name("sessionId")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("txID")
        stringAdapter.toJson(writer, value_.txID)
        writer.name("roomId")
        stringAdapter.toJson(writer, value_.roomId)
        writer.name("eventId")
        stringAdapter.toJson(writer, value_.eventId)
        writer.name("reason")
        nullableStringAdapter.toJson(writer, value_.reason)
        writer.name("withRelTypes")
        nullableListOfStringAdapter.toJson(writer, value_.withRelTypes)
        writer.name("lastFailureMessage")
        nullableStringAdapter.toJson(writer, value_.lastFailureMessage)
        writer.endObject()
    }
}
