/*
 * Converts Matrix error bodies between JSON and MatrixError with Moshi, mapping wire names such as
 * errcode, error and retry_after_ms onto Kotlin properties. errcode and error are required and
 * must not be null. The other ten keys are optional: each one read clears a bit in a mask. When
 * all ten arrive, the normal constructor is used; otherwise the mask goes to Kotlin's
 * default-argument constructor, which is found by reflection and cached in constructorRef. toJson
 * writes all twelve keys in the same order as the options list.
 */
package org.gallarel.android.sdk.api.failure

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.gallarel.android.sdk.api.session.uia.InteractiveAuthenticationFlow

class MatrixErrorJsonAdapter(moshi: Moshi) : JsonAdapter<MatrixError>() {
    /**
     * Each name's index is the branch number in fromJson; the pairs that differ are errcode to
     * code, error to message, admin_contact to adminUri, lookup_pepper to newLookupPepper and
     * completed to completedStages.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("errcode",
            "error", "consent_uri", "limit_type", "admin_contact", "retry_after_ms", "soft_logout", "lookup_pepper", "session", "completed", "flows", "params")

    /**
     * Used for the two required strings; a JSON null for either is turned into an exception in
     * fromJson rather than stored.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "code")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "consentUri")

    /**
     * javaObjectType asks for the boxed Long and Boolean adapters, so JSON null becomes a Kotlin
     * null instead of failing as a primitive would.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "retryAfterMillis")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
            emptySet(), "isSoftLogout")

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "completedStages")

    private val nullableListOfInteractiveAuthenticationFlowAdapter: JsonAdapter<List<InteractiveAuthenticationFlow>?> = moshi.adapter(Types.newParameterizedType(List::class.java, InteractiveAuthenticationFlow::class.java), emptySet(), "flows")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "params")

    /**
     * Set lazily on the first decode that lacks an optional key; volatile so every thread sees a
     * complete reference, and a racing second lookup just stores the same constructor again.
     */
    @Volatile
    private var constructorRef: Constructor<MatrixError>? = null

    /**
     * The capacity 33 is the exact result length: 21 characters of prefix, 11 of class name and 1
     * closing bracket.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("MatrixError").append(')')
    }

    override fun fromJson(reader: JsonReader): MatrixError? {
        var code: String? = null
        var message: String? = null
        var consentUri: String? = null
        var limitType: String? = null
        var adminUri: String? = null
        var retryAfterMillis: Long? = null
        var isSoftLogout: Boolean? = null
        var newLookupPepper: String? = null
        var session: String? = null
        var completedStages: List<String>? = null
        var flows: List<InteractiveAuthenticationFlow>? = null
        var params: Map<String, Any?>? = null
        // Bits cleared for each optional property read from the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for errcode or error fails here at once via unexpectedNull,
                // naming both the property and the JSON key; an absent key is only detected after
                // the object ends.
                0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "errcode", reader)
                1 -> message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "error", reader)
                // Optional keys use bits 2 to 11 (0x4 to 0x800); bits 0 and 1 belong to code and
                // message and are never cleared, because those two have no default and are checked
                // separately.
                2 -> {
                    consentUri = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    limitType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    adminUri = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    retryAfterMillis = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    isSoftLogout = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    newLookupPepper = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    session = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
                9 -> {
                    completedStages = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x200.inv()
                }
                10 -> {
                    flows = nullableListOfInteractiveAuthenticationFlowAdapter.fromJson(reader)
                    mask0 = mask0 and 0x400.inv()
                }
                11 -> {
                    params = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x800.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped, name and value, so unrelated fields in a server
                    // error do not stop decoding.
                    reader.skipValue()
                }
            }
        }
        // A repeated key just overwrites its variable, so the last occurrence wins.
        reader.endObject()
        // With all ten optional bits cleared, -1 keeps only bits 0 and 1 of the low twelve, giving
        // -4093, since 0xFFC is 4092. Example: if retry_after_ms is absent, bit 0x20 stays set,
        // the mask is -4061, and the default constructor supplies retryAfterMillis.
        if (mask0 == -4093) {
            return MatrixError(
                    code = code ?: throw Util.missingProperty("code", "errcode", reader),
                    message = message ?: throw Util.missingProperty("message", "error", reader),
                    consentUri = consentUri,
                    limitType = limitType,
                    adminUri = adminUri,
                    retryAfterMillis = retryAfterMillis,
                    isSoftLogout = isSoftLogout,
                    newLookupPepper = newLookupPepper,
                    session = session,
                    completedStages = completedStages,
                    flows = flows,
                    params = params
            )
        }
        // Some optional properties are missing: use the synthetic constructor so their default values apply
        val localConstructor: Constructor<MatrixError> = this.constructorRef
                ?: MatrixError::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Long::class.javaObjectType,
                        Boolean::class.javaObjectType,
                        String::class.java,
                        String::class.java,
                        List::class.java,
                        List::class.java,
                        Map::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
        // Code and message are checked again here because this path also runs when a required key
        // was absent; code is checked first, so a body missing both reports code.
        return localConstructor.newInstance(
                code ?: throw Util.missingProperty("code", "errcode", reader),
                message ?: throw Util.missingProperty("message", "error", reader),
                consentUri,
                limitType,
                adminUri,
                retryAfterMillis,
                isSoftLogout,
                newLookupPepper,
                session,
                completedStages,
                flows,
                params,
                mask0,
                null
        )
    }

    /**
     * Null values must go through nullSafe(). Every property is named even when null, and the
     * writer's serializeNulls setting decides whether such pairs are emitted.
     */
    override fun toJson(writer: JsonWriter, value_: MatrixError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written in options order, and required strings go through the non-null
        // stringAdapter, matching how fromJson reads them back.
        writer.name("errcode")
        stringAdapter.toJson(writer, value_.code)
        writer.name("error")
        stringAdapter.toJson(writer, value_.message)
        writer.name("consent_uri")
        nullableStringAdapter.toJson(writer, value_.consentUri)
        writer.name("limit_type")
        nullableStringAdapter.toJson(writer, value_.limitType)
        writer.name("admin_contact")
        nullableStringAdapter.toJson(writer, value_.adminUri)
        writer.name("retry_after_ms")
        nullableLongAdapter.toJson(writer, value_.retryAfterMillis)
        writer.name("soft_logout")
        nullableBooleanAdapter.toJson(writer, value_.isSoftLogout)
        writer.name("lookup_pepper")
        nullableStringAdapter.toJson(writer, value_.newLookupPepper)
        writer.name("session")
        nullableStringAdapter.toJson(writer, value_.session)
        writer.name("completed")
        nullableListOfStringAdapter.toJson(writer, value_.completedStages)
        writer.name("flows")
        nullableListOfInteractiveAuthenticationFlowAdapter.toJson(writer, value_.flows)
        writer.name("params")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.params)
        writer.endObject()
    }
}
