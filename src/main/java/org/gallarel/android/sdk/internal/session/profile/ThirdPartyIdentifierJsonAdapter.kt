/*
 * Converts ThirdPartyIdentifier to and from a JSON object with the keys medium, address,
 * validated_at and added_at. fromJson reads the keys in any order, skips unknown ones and records
 * in a bitmask which keys appeared. When a key is missing, a constructor is found by reflection
 * and cached, and the class's own default values fill the gaps. toJson writes the four names in a
 * fixed order. The two value adapters are fetched once and used in both directions.
 */
package org.gallarel.android.sdk.internal.session.profile

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ThirdPartyIdentifierJsonAdapter(moshi: Moshi) : JsonAdapter<ThirdPartyIdentifier>() {
    /**
     * The index of each name here is the branch number in fromJson: 0 medium, 1 address, 2
     * validated_at, 3 added_at.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("medium", "address", "validated_at", "added_at")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "medium")
    /**
     * The timestamps are read untyped, so any JSON number, string or object passes through as
     * Moshi's default value for that type.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(), "validatedAt")
    /**
     * Set by the first fromJson call that needs defaults, and Volatile so other threads see it; if
     * two threads race, both only repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ThirdPartyIdentifier>? = null

    override fun toString(): String {
        val sb = StringBuilder(42)
        sb.append("GeneratedJsonAdapter(").append("ThirdPartyIdentifier").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): ThirdPartyIdentifier {
        var medium: String? = null
        var address: String? = null
        var validatedAt: Any? = null
        var addedAt: Any? = null
        // Starts with every bit set, and each key that is read clears its own bit (1, 2, 4, 8). A
        // bit that is still set tells the defaults constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped together with their values, so extra fields do not
                    // stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    medium = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    address = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    validatedAt = nullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    addedAt = nullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // All four fields present: use the primary constructor; otherwise the synthetic defaults constructor
        return if (mask0 == 0xfffffff0.toInt()) {
            ThirdPartyIdentifier(
                    medium = medium,
                    address = address,
                    validatedAt = validatedAt,
                    addedAt = addedAt)
        } else {
            // For example, if only medium and address are present, mask0 ends as 0xfffffffc. Bits
            // 4 and 8 are still set, so validatedAt and addedAt get their declared defaults.
            val localConstructor = this.constructorRef ?: ThirdPartyIdentifier::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java,
                    Any::class.java,
                    Any::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(medium,
                    address,
                    validatedAt,
                    addedAt,
                    mask0,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ThirdPartyIdentifier?) {
        if (value_ == null) {
            // Null is rejected here, so callers that may pass null must wrap the adapter outside
            // this class.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Names follow the same order as the options, and whether a null value is actually written
        // depends on the writer's null setting.
        writer.name("medium")
        nullableStringAdapter.toJson(writer, value_.medium)
        writer.name("address")
        nullableStringAdapter.toJson(writer, value_.address)
        writer.name("validated_at")
        nullableAnyAdapter.toJson(writer, value_.validatedAt)
        writer.name("added_at")
        nullableAnyAdapter.toJson(writer, value_.addedAt)
        writer.endObject()
    }
}
