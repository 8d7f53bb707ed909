/*
 * Reads and writes a room third-party invite as a JSON object through Moshi, with one delegate
 * adapter per field, each looked up once from the injected Moshi instance. fromJson collects the
 * fields in any order, then builds the object either directly or through the defaults constructor,
 * depending on which keys appeared. toJson always writes all four keys in a fixed order.
 */
package org.gallarel.android.sdk.internal.session.room.create

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.gallarel.android.sdk.api.session.identity.ThreePid
import org.gallarel.android.sdk.api.session.room.model.Membership

public class LocalRoomThirdPartyInviteContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LocalRoomThirdPartyInviteContent>() {
    /**
     * Positions in this list are the indices that selectName returns in fromJson, so reordering
     * these names means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("membership", "displayname",
        "is_direct", "third_party_invite")

    private val membershipAdapter: JsonAdapter<Membership> = moshi.adapter<Membership>(
        Membership::class.java, emptySet(), "membership")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "displayName")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "isDirect")

    private val nullableThreePidAdapter: JsonAdapter<ThreePid?> = moshi.adapter<ThreePid?>(
        ThreePid::class.java, emptySet(), "thirdPartyInvite")

    /**
     * Caches the reflective constructor lookup so it runs at most once per adapter; being
     * volatile, a concurrent first call can at worst repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LocalRoomThirdPartyInviteContent>? = null

    override fun toString(): String = buildString(54) {
        append("GeneratedJsonAdapter(").append("LocalRoomThirdPartyInviteContent").append(')') }

    override fun fromJson(reader: JsonReader): LocalRoomThirdPartyInviteContent {
        var membership: Membership? = null
        var displayName: String? = null
        // This value is never used on its own: when is_direct is absent its mask bit stays set,
        // and the constructor's own default applies instead.
        var isDirect: Boolean? = false
        var thirdPartyInvite: ThreePid? = null
        // Starts with every bit set; bit i is cleared when the i-th constructor parameter (1
        // displayname, 2 is_direct, 3 third_party_invite) is read, and a set bit tells the
        // defaults constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // membership has no mask bit because it has no default: a JSON null fails here,
                // and a missing key fails when the object is built.
                0 -> {
                    membership = membershipAdapter.fromJson(reader) ?: throw Util.unexpectedNull("membership",
                        "membership", reader)
                }
                1 -> {
                    displayName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    isDirect = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDirect",
                        "is_direct", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    thirdPartyInvite = nullableThreePidAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 means bits 1 to 3 were all cleared, so every defaulted field was present in
        // the JSON.
        if (mask0 == 0xfffffff1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return LocalRoomThirdPartyInviteContent(
                membership = membership ?: throw Util.missingProperty("membership", "membership", reader),
                displayName = displayName,
                isDirect = isDirect,
                thirdPartyInvite = thirdPartyInvite
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor (includes default-constructor
            // markers we must pass as null)
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LocalRoomThirdPartyInviteContent> = this.constructorRef ?: LocalRoomThirdPartyInviteContent::class.java.getDeclaredConstructor(Membership::class.java,
                    String::class.java, Boolean::class.java, ThreePid::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: JSON with only membership and is_direct clears bit 2 alone, so mask0 is
            // 0xfffffffb, and displayName and thirdPartyInvite take their declared defaults.
            return localConstructor.newInstance(
                membership ?: throw Util.missingProperty("membership", "membership", reader),
                displayName,
                isDirect,
                thirdPartyInvite,
                mask0,
                null
            )
        }
    }

    /**
     * Nullable fields are passed straight to their adapters, so null properties are handed to the
     * writer as nulls rather than having their keys skipped.
     */
    override fun toJson(writer: JsonWriter, value_: LocalRoomThirdPartyInviteContent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("membership")
        membershipAdapter.toJson(writer, value_.membership)
        writer.name("displayname")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.name("is_direct")
        booleanAdapter.toJson(writer, value_.isDirect)
        writer.name("third_party_invite")
        nullableThreePidAdapter.toJson(writer, value_.thirdPartyInvite)
        writer.endObject()
    }
}
