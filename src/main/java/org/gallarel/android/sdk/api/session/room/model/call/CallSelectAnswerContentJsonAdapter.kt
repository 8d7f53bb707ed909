/*
 * Reads and writes CallSelectAnswerContent as a JSON object with the keys call_id, party_id,
 * selected_party_id and version, each mapped to one constructor argument. fromJson collects values
 * into locals and clears one bit of mask0 for each defaulted argument it finds. It then either
 * calls the constructor directly or, when a defaulted key was absent, calls Kotlin's
 * default-argument constructor by reflection, cached in constructorRef. toJson writes the four
 * properties back in the same key order.
 */
package org.gallarel.android.sdk.api.session.room.model.call

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/* ktlint-disable */
// @formatter:off
class CallSelectAnswerContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CallSelectAnswerContent>() {
    /**
     * The position of each name is the case number that selectName returns in fromJson, so
     * reordering this list means reordering the when branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("call_id",
            "party_id",
            "selected_party_id",
            "version")

    /**
     * Only callId is read through the non-null adapter; toJson uses the same adapter to write it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "callId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "partyId")

    /**
     * The default-argument constructor is looked up once and then reused; Volatile lets other
     * threads see the cached value, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CallSelectAnswerContent>? = null

    public override fun toString(): String {
        // 45 is the exact length of the finished text, so the builder never has to grow.
        val result = StringBuilder(45)
        result.append("GeneratedJsonAdapter(").append("CallSelectAnswerContent").append(')')
        return result.toString()
    }

    public override fun fromJson(reader: JsonReader): CallSelectAnswerContent? {
        // -1 has every bit set; bits are cleared by parameter position, bit 1 for partyId and bit
        // 2 for selectedPartyId.
        var mask0 = -1
        var callId: String? = null
        var partyId: String? = null

        var selectedPartyId: String? = null
        var version: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    callId = this.stringAdapter.fromJson(reader)
                    // This rejects an explicit JSON null for call_id; an absent call_id is caught
                    // after the loop by missingProperty.
                    if (callId == null) {
                        throw Util.unexpectedNull("callId", "call_id", reader)
                    }
                }
                1 -> {
                    partyId = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit null is
                    // kept and does not fall back to the default.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    selectedPartyId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    // version clears no bit, so when the key is absent the constructor simply
                    // receives null.
                    version = this.nullableStringAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF9 is -1 with bits 1 and 2 cleared, meaning both party_id and selected_party_id
        // were present. For example, JSON with only call_id leaves mask0 at -1, and the reflective
        // path below runs.
        if (mask0 == 0xFFFFFFF9.toInt()) {
            // All parameters with defaults are set, we can call the constructor
            return CallSelectAnswerContent(
                    callId = callId ?: throw Util.missingProperty("callId", "call_id", reader),
                    partyId = partyId,

                    selectedPartyId = selectedPartyId,
                    version = version)
        }
        // The still-set mask bits tell the default-argument constructor which parameters should
        // take their defaults; the trailing null fills its marker parameter.
        var localConstructor: Constructor<CallSelectAnswerContent>? = this.constructorRef
        if (localConstructor == null) {
            val constructor = CallSelectAnswerContent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
            localConstructor = constructor
        }
        return localConstructor.newInstance(
                callId ?: throw Util.missingProperty("callId", "call_id", reader),
                partyId,
                selectedPartyId,
                version,
                mask0, // here are mask bits for the arguments with default values
                null)
    }

    public override fun toJson(writer: JsonWriter, value_: CallSelectAnswerContent?) {
        // This adapter only writes objects; a nullable value must go through nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("call_id")
        this.stringAdapter.toJson(writer, value_.callId)
        writer.name("party_id")
        this.nullableStringAdapter.toJson(writer, value_.partyId)

        writer.name("selected_party_id")
        this.nullableStringAdapter.toJson(writer, value_.selectedPartyId)
        writer.name("version")
        this.nullableStringAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
