/*
 * Reads and writes RoomCreateContent as a JSON object with the keys creator, room_version,
 * predecessor, type and additional_creators. Every constructor parameter has a default, so
 * fromJson clears one bit of mask0 per key it meets, by parameter position, bits 0 to 4. If all
 * five keys appeared, it calls the constructor directly; otherwise it calls the reflective
 * default-argument constructor cached in constructorRef. toJson writes all five properties in the
 * order of options.
 */
package org.gallarel.android.sdk.api.session.room.model.create

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/* ktlint-disable */
// @formatter:off
class RoomCreateContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RoomCreateContent>() {
    /**
     * The index of each name is the branch number in fromJson, so the list and the when cases must
     * stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("creator",
            "room_version", "predecessor", "type",
            "additional_creators")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "creator")

    /**
     * Nested predecessor objects are delegated to whatever adapter the Moshi instance provides for
     * Predecessor.
     */
    private val nullablePredecessorAdapter: JsonAdapter<Predecessor?> =
            moshi.adapter(Predecessor::class.java, emptySet(), "predecessor")

    /**
     * The parameterized type keeps the String element type; asking for List::class.java alone
     * would lose it to erasure.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "additionalCreators")

    @Volatile
    private var constructorRef: Constructor<RoomCreateContent>? = null

    public override fun toString(): String {
        // 39 is exactly the length of the resulting text.
        val result = StringBuilder(39)
        result.append("GeneratedJsonAdapter(").append("RoomCreateContent").append(')')
        return result.toString()
    }

    public override fun fromJson(reader: JsonReader): RoomCreateContent? {
        // All bits start set, which would mean every argument takes its default.
        var mask0 = -1
        var creator: String? = null
        var roomVersion: String? = null
        var predecessor: Predecessor? = null
        var type: String? = null
        var additionalCreators: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    creator = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even for an explicit null, so null wins over the default
                    // value.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    roomVersion = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    predecessor = this.nullablePredecessorAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    type = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    // A JSON null here yields a null list rather than the default.
                    additionalCreators = this.nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFE0 is -1 with its lowest five bits cleared, so every key was present. For
        // example, JSON with only creator and type gives -1 & ~1 & ~8 = 0xFFFFFFF6, and the
        // reflective path fills room_version, predecessor and additional_creators with their
        // defaults.
        if (mask0 == 0xFFFFFFE0.toInt()) {
            // All parameters with defaults are set, we can call the constructor
            return RoomCreateContent(
                    creator = creator,
                    roomVersion = roomVersion,
                    predecessor = predecessor,
                    type = type,
                    additionalCreators = additionalCreators)
        }
        var localConstructor: Constructor<RoomCreateContent>? = this.constructorRef
        if (localConstructor == null) {
            // The parameter types must match the default-argument constructor exactly: five
            // properties with List erased, then the int mask and the marker class.
            val constructor = RoomCreateContent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, Predecessor::class.java, String::class.java,
                    List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
            localConstructor = constructor
        }
        // The trailing null fills the marker parameter; mask0 selects which arguments are replaced
        // by defaults.
        return localConstructor.newInstance(creator,
                roomVersion,
                predecessor,
                type,
                additionalCreators,
                mask0, // here are mask bits for the arguments with default values
                null)
    }

    public override fun toJson(writer: JsonWriter, value_: RoomCreateContent?) {
        // Writing a null value requires wrapping this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Whether null properties appear in the output depends on the writer's serializeNulls
        // setting.
        writer.beginObject()
        writer.name("creator")
        this.nullableStringAdapter.toJson(writer, value_.creator)
        writer.name("room_version")
        this.nullableStringAdapter.toJson(writer, value_.roomVersion)
        writer.name("predecessor")
        this.nullablePredecessorAdapter.toJson(writer, value_.predecessor)
        writer.name("type")
        this.nullableStringAdapter.toJson(writer, value_.type)
        writer.name("additional_creators")
        this.nullableListOfStringAdapter.toJson(writer, value_.additionalCreators)
        writer.endObject()
    }
}
