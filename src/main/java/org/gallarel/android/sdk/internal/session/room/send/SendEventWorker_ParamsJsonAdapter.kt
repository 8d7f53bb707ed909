/*
 * Converts SendEventWorker.Params to and from a JSON object with Moshi. fromJson fills locals from
 * known keys, skipping unknown ones, and tracks in an inverted bit mask whether the defaulted
 * lastFailureMessage and isEncrypted appeared. It calls the constructor directly when both did,
 * and otherwise a cached, reflectively found constructor that applies defaults for the bits still
 * set. toJson writes all four keys back.
 */
package org.gallarel.android.sdk.internal.session.room.send

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class SendEventWorker_ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<SendEventWorker.Params>() {
    /**
     * selectName returns an index into this list, so the branch numbers in fromJson depend on this
     * exact order: sessionId 0, lastFailureMessage 1, eventId 2, isEncrypted 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "lastFailureMessage", "eventId", "isEncrypted")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "sessionId")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "lastFailureMessage")

    /**
     * The boxed Boolean type lets JSON null map to a null isEncrypted rather than failing as a
     * primitive would.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isEncrypted")

    @Volatile
    private var constructorRef: Constructor<SendEventWorker.Params>? = null

    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("SendEventWorker.Params").append(')')
        }

    override fun fromJson(reader: JsonReader): SendEventWorker.Params {
        var sessionId: String? = null
        var lastFailureMessage: String? = null
        var eventId: String? = null
        var isEncrypted: Boolean? = null
        // Bits follow constructor positions: 0x2 marks lastFailureMessage (position 1) and 0x8
        // marks isEncrypted (position 3). The required sessionId and eventId have no bits and are
        // checked separately.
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
                    // An explicit JSON null for a required string throws unexpectedNull
                    // immediately instead of waiting for the missing-property check.
                    sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                            "sessionId", reader)

                }
                1 -> {
                    lastFailureMessage = nullableStringAdapter.fromJson(reader)
                    // mark 'lastFailureMessage' as present (mask is inverted)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    eventId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventId",
                            "eventId", reader)

                }
                3 -> {
                    isEncrypted = nullableBooleanAdapter.fromJson(reader)
                    // mark 'isEncrypted' as present (mask is inverted)
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff5 is -1 with bits 0x2 and 0x8 cleared. Example: if only lastFailureMessage
        // appears, the mask is 0xfffffffd, which fails this test, and bit 0x8 tells the
        // constructor to supply isEncrypted's default.
        if (mask0 == 0xfffffff5.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader)
            eventId ?: throw Util.missingProperty("eventId", "eventId", reader)
            return SendEventWorker.Params(
                    sessionId = sessionId,
                    lastFailureMessage = lastFailureMessage,
                    eventId = eventId,
                    isEncrypted = isEncrypted
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SendEventWorker.Params> = this.constructorRef ?:
                    SendEventWorker.Params::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask is passed unchanged, so any defaulted parameter whose bit is still set is
            // ignored as an argument and given its default.
            return localConstructor.newInstance(
                    sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
                    lastFailureMessage,
                    eventId ?: throw Util.missingProperty("eventId", "eventId", reader),
                    isEncrypted,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SendEventWorker.Params?) {
        // Writing null directly is refused; a nullSafe() wrapper handles that case before this
        // method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four keys are always emitted, using the same names fromJson matches.
        writer.beginObject()
        writer.name("sessionId")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("lastFailureMessage")
        nullableStringAdapter.toJson(writer, value_.lastFailureMessage)
        writer.name("eventId")
        stringAdapter.toJson(writer, value_.eventId)
        writer.name("isEncrypted")
        nullableBooleanAdapter.toJson(writer, value_.isEncrypted)
        writer.endObject()
    }
}
