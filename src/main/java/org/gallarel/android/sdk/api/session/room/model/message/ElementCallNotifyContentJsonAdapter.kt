/*
 * Reads and writes ElementCallNotifyContent as a JSON object with the keys application, call_id,
 * m.mentions and notify_type. The key m.mentions maps to the mentions property. All four
 * parameters have defaults, tracked by bits 0 to 3 of mask0, which fromJson clears as the keys
 * arrive. When every key is present, the constructor is called directly; otherwise the Kotlin
 * default-argument constructor is fetched once by reflection, kept in constructorRef and given the
 * mask. toJson writes the properties in the same order as options.
 */
package org.gallarel.android.sdk.api.session.room.model.message

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/* ktlint-disable */
// @formatter:off
class ElementCallNotifyContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ElementCallNotifyContent>() {
    /**
     * The order of the names fixes the branch indexes used in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("application",
            "call_id", "m.mentions",
            "notify_type")

    /**
     * This adapter is shared by application, call_id and notify_type.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "application")

    private val nullableMentionsAdapter: JsonAdapter<Mentions?> = moshi.adapter(Mentions::class.java,
            emptySet(), "mentions")

    /**
     * A cached reflective constructor; a race between threads only causes a repeated lookup of the
     * same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<ElementCallNotifyContent>? = null

    public override fun toString(): String {
        // 46 is the exact length of the resulting text.
        val result = StringBuilder(46)
        result.append("GeneratedJsonAdapter(").append("ElementCallNotifyContent").append(')')
        return result.toString()
    }

    public override fun fromJson(reader: JsonReader): ElementCallNotifyContent? {
        // Starting from all bits set means that, until a key is seen, its argument is marked to
        // take the default.
        var mask0 = -1
        var application: String? = null
        var callId: String? = null
        var mentions: Mentions? = null
        var notifyType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    application = this.nullableStringAdapter.fromJson(reader)
                    // Clearing the bit even when application is null keeps an explicit null
                    // instead of the default.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    callId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    // The nested m.mentions object is parsed by the Mentions adapter from the same
                    // Moshi instance.
                    mentions = this.nullableMentionsAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    notifyType = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF0 is -1 with bits 0 to 3 cleared, so all four keys were present. For example,
        // JSON with only call_id gives -1 & ~2 = 0xFFFFFFFD, and the defaults for application,
        // mentions and notify_type apply via reflection.
        if (mask0 == 0xFFFFFFF0.toInt()) {
            // All parameters with defaults are set, we can call the constructor
            return ElementCallNotifyContent(
                    application = application,
                    callId = callId,
                    mentions = mentions,
                    notifyType = notifyType)
        }
        var localConstructor: Constructor<ElementCallNotifyContent>? = this.constructorRef
        if (localConstructor == null) {
            // The lookup lists the four property types followed by the int mask and the marker
            // class that the default-argument constructor takes.
            val constructor = ElementCallNotifyContent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, Mentions::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
            localConstructor = constructor
        }
        // The final null is passed for the marker parameter.
        return localConstructor.newInstance(application,
                callId,
                mentions,
                notifyType,
                mask0, // here are mask bits for the arguments with default values
                null)
    }

    public override fun toJson(writer: JsonWriter, value_: ElementCallNotifyContent?) {
        // Null values must be handled by wrapping with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("application")
        this.nullableStringAdapter.toJson(writer, value_.application)
        writer.name("call_id")
        this.nullableStringAdapter.toJson(writer, value_.callId)
        writer.name("m.mentions")
        this.nullableMentionsAdapter.toJson(writer, value_.mentions)
        writer.name("notify_type")
        this.nullableStringAdapter.toJson(writer, value_.notifyType)
        writer.endObject()
    }
}
