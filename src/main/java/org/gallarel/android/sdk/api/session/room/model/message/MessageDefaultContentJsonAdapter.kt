/*
 * Reads and writes MessageDefaultContent as a JSON object with the keys msgtype, body,
 * m.relates_to and m.new_content. fromJson matches each key against the options table and hands
 * its value to the sub-adapter for that type. For the two optional keys it also clears a bit in a
 * mask. After the object ends, it calls the primary constructor if both optional keys were seen,
 * and otherwise the reflective default-argument constructor with that mask. toJson always writes
 * all four names in a fixed order, and the sub-adapters come from the Moshi instance passed in.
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

public class MessageDefaultContentJsonAdapter(moshi: Moshi) : JsonAdapter<MessageDefaultContent>() {
    /**
     * The position in this list is the index selectName returns, so the when branches in fromJson
     * must keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("msgtype", "body", "m.relates_to",
            "m.new_content")

    /**
     * Shared by msgtype and body; fromJson turns a JSON null from it into an unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
            "msgType")

    private val nullableRelationDefaultContentAdapter: JsonAdapter<RelationDefaultContent?> =
            moshi.adapter<RelationDefaultContent?>(RelationDefaultContent::class.java, emptySet(), "relatesTo")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
            moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java, String::class.java,
            Any::class.java), emptySet(), "newContent")

    /**
     * Looked up on first need and then reused; if two threads race, each may look it up once and
     * either stored result works.
     */
    @Volatile
    private var constructorRef: Constructor<MessageDefaultContent>? = null

    /**
     * The capacity 43 is 21 characters of prefix, 21 of type name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("MessageDefaultContent").append(')')
        }

    override fun fromJson(reader: JsonReader): MessageDefaultContent {
        var msgType: String? = null
        var body: String? = null
        var relatesTo: RelationDefaultContent? = null
        var newContent: Map<String, Any>? = null
        // Starts with every bit set; bit 2 is cleared for m.relates_to and bit 3 for
        // m.new_content. Bits 0 and 1 are never cleared because msgType and body have no defaults.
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
                    // An explicit null fails here at once, while an absent key fails only after
                    // endObject.
                    msgType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("msgType",
                            "msgtype", reader)
                }
                1 -> {
                    body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
                            reader)
                }
                2 -> {
                    relatesTo = nullableRelationDefaultContentAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    newContent = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
            }
        }
        reader.endObject()
        // All optional properties were present, so the primary constructor can be used.
        if (mask0 == 0xfffffff3.toInt()) {
            return MessageDefaultContent(
                msgType = msgType ?: throw Util.missingProperty("msgType", "msgtype", reader),
                body = body ?: throw Util.missingProperty("body", "body", reader),
                relatesTo = relatesTo,
                newContent = newContent
            )
        } else {
            // Example: with only m.relates_to present, the mask is 0xfffffffb; bit 3 is still set,
            // so newContent takes its declared default.
            val localConstructor: Constructor<MessageDefaultContent> = this.constructorRef ?:
                    MessageDefaultContent::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, RelationDefaultContent::class.java, Map::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            // The mask fills the Int parameter, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                msgType ?: throw Util.missingProperty("msgType", "msgtype", reader),
                body ?: throw Util.missingProperty("body", "body", reader),
                relatesTo,
                newContent,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MessageDefaultContent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("msgtype")
        stringAdapter.toJson(writer, value_.msgType)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        // Nullable fields are passed on even when null; whether the name is kept then depends on
        // the writer's serializeNulls setting.
        writer.name("m.relates_to")
        nullableRelationDefaultContentAdapter.toJson(writer, value_.relatesTo)
        writer.name("m.new_content")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.newContent)
        writer.endObject()
    }
}
