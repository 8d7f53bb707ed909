/*
 * Reads and writes MessageEmoteContent as a JSON object with msgtype, body, format,
 * formatted_body, m.relates_to and m.new_content. fromJson reads keys in any order, routes each
 * value through the options table to the adapter for its type, and records in a bit mask which of
 * the four optional keys appeared. Once the object is closed, the required strings are checked.
 * The object is then built through the primary constructor if every optional key was seen, or else
 * through the cached default-argument constructor. toJson writes every property in a fixed order,
 * and the sub-adapters are taken from the Moshi passed in.
 */
package org.gallarel.android.sdk.api.session.room.model.message

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import org.gallarel.android.sdk.api.session.room.model.relation.RelationDefaultContent
import java.lang.reflect.Constructor

public class MessageEmoteContentJsonAdapter(moshi: Moshi) : JsonAdapter<MessageEmoteContent>() {
    /**
     * selectName returns the index in this list, so the numbered branches in fromJson depend on
     * this exact order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("msgtype", "body", "format",
            "formatted_body", "m.relates_to", "m.new_content")

    /**
     * Used for msgtype and body, which must be non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
            "msgType")

    /**
     * Used by both format and formatted_body; a JSON null is accepted and kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
            emptySet(), "format")

    private val nullableRelationDefaultContentAdapter: JsonAdapter<RelationDefaultContent?> =
            moshi.adapter<RelationDefaultContent?>(RelationDefaultContent::class.java, emptySet(), "relatesTo")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "newContent")

    /**
     * Cached after the first reflective lookup so later parses skip getDeclaredConstructor; a race
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MessageEmoteContent>? = null

    /**
     * The capacity 41 is 21 characters of prefix, 19 of type name and 1 parenthesis.
     */
    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("MessageEmoteContent").append(')')
        }

    override fun fromJson(reader: JsonReader): MessageEmoteContent {
        var msgType: String? = null
        var body: String? = null
        var format: String? = null
        var formattedBody: String? = null
        var relatesTo: RelationDefaultContent? = null
        var newContent: Map<String, Any>? = null
        // Starts as -1. Bits 2 to 5 are cleared as format, formatted_body, m.relates_to and
        // m.new_content are read, and bits 0 and 1 stay set for the required fields.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped, and a repeated known key overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for msgtype throws here, while a missing msgtype throws only
                    // after the object is closed.
                    msgType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("msgType",
                            "msgtype", reader)
                }
                1 -> {
                    body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
                            reader)
                }
                2 -> {
                    format = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    formattedBody = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    relatesTo = nullableRelationDefaultContentAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    newContent = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
            }
        }
        reader.endObject()
        // All optional properties were present, so the primary constructor can be used.
        if (mask0 == 0xffffffc3.toInt()) {
            return MessageEmoteContent(
                msgType = msgType ?: throw Util.missingProperty("msgType", "msgtype", reader),
                body = body ?: throw Util.missingProperty("body", "body", reader),
                format = format,
                formattedBody = formattedBody,
                relatesTo = relatesTo,
                newContent = newContent
            )
        } else {
            // Example: a message with only format gives mask 0xfffffffb; bits 3, 4 and 5 stay set,
            // so formattedBody, relatesTo and newContent take their defaults.
            val localConstructor: Constructor<MessageEmoteContent> = this.constructorRef ?:
                    MessageEmoteContent::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java,
                    RelationDefaultContent::class.java, Map::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the declared parameter order; the mask goes in the Int slot and
            // null in the marker slot.
            return localConstructor.newInstance(
                msgType ?: throw Util.missingProperty("msgType", "msgtype", reader),
                body ?: throw Util.missingProperty("body", "body", reader),
                format,
                formattedBody,
                relatesTo,
                newContent,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MessageEmoteContent?) {
        // Writing a null object is rejected here; callers must use nullSafe to allow it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("msgtype")
        stringAdapter.toJson(writer, value_.msgType)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        // Optional strings are written even when null; the writer's serializeNulls setting decides
        // whether such a name stays in the output.
        writer.name("format")
        nullableStringAdapter.toJson(writer, value_.format)
        writer.name("formatted_body")
        nullableStringAdapter.toJson(writer, value_.formattedBody)
        writer.name("m.relates_to")
        nullableRelationDefaultContentAdapter.toJson(writer, value_.relatesTo)
        writer.name("m.new_content")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.newContent)
        writer.endObject()
    }
}
