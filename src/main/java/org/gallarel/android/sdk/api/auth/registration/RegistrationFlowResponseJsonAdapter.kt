/*
 * Converts Matrix registration flow responses between JSON and RegistrationFlowResponse with
 * Moshi, mapping the JSON keys flows, completed, session and params onto its four properties.
 * fromJson accepts the keys in any order and hands each value to a sub-adapter built once from the
 * Moshi instance. It records in a bit mask which keys it saw. If all four appeared it calls the
 * normal constructor; otherwise it passes the mask to Kotlin's default-argument constructor, which
 * is looked up by reflection and cached in constructorRef. toJson always writes the four keys in a
 * fixed order.
 */
package org.gallarel.android.sdk.api.auth.registration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.gallarel.android.sdk.api.session.uia.InteractiveAuthenticationFlow

class RegistrationFlowResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RegistrationFlowResponse>() {
    /**
     * The position of each name is the index that selectName returns, so the branch numbers in
     * fromJson must follow this order; the key completed is stored in completedStages.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("flows", "completed", "session", "params")

    private val nullableListOfInteractiveAuthenticationFlowAdapter: JsonAdapter<List<InteractiveAuthenticationFlow>?>

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?>

    private val nullableStringAdapter: JsonAdapter<String?>

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?>

    /**
     * Filled on the first fromJson that lacks a key; concurrent first calls may each look it up,
     * and because the field is volatile any thread then sees a complete reference to the same
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<RegistrationFlowResponse>? = null

    init {
        // The last argument of each moshi.adapter call names the property, so Moshi can report
        // which property a failing adapter belonged to.
        this.nullableListOfInteractiveAuthenticationFlowAdapter = moshi.adapter(Types.newParameterizedType(List::class.java, InteractiveAuthenticationFlow::class.java), emptySet(), "flows")
        this.nullableListOfStringAdapter = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "completedStages")
        this.nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "session")
        this.nullableMapOfStringAnyAdapter = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "params")
    }

    /**
     * The capacity 46 is the exact result length: 21 characters of prefix, 24 of class name and 1
     * closing bracket.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("RegistrationFlowResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): RegistrationFlowResponse? {
        var flows: List<InteractiveAuthenticationFlow>? = null
        var completedStages: List<String>? = null
        var session: String? = null
        var params: Map<String, Any?>? = null
        // Bits cleared for each property read from the JSON
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is simply read again, so the later value replaces the earlier one
            // while its mask bit stays cleared.
            when (reader.selectName(options)) {
                0 -> {
                    flows = nullableListOfInteractiveAuthenticationFlowAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    completedStages = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    session = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    params = nullableMapOfStringAnyAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be skipped so the reader is positioned at
                    // the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reading all four keys clears bits 0 to 3 of -1, leaving -16. Example: if only flows and
        // session arrive, the mask is -1 with bits 0 and 2 cleared, which is -6. Bits 1 and 3 stay
        // set, so the default constructor supplies completedStages and params.
        if (mask0 == -16) {
            return RegistrationFlowResponse(
                    flows = flows,
                    completedStages = completedStages,
                    session = session,
                    params = params
            )
        }
        // Some properties are missing: use the synthetic constructor so their default values apply
        val localConstructor: Constructor<RegistrationFlowResponse> = this.constructorRef
                ?: RegistrationFlowResponse::class.java.getDeclaredConstructor(
                        List::class.java,
                        List::class.java,
                        String::class.java,
                        Map::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
        // Arguments are the four values, then the mask whose set bits mean "use the default", then
        // null in the marker slot that only distinguishes this synthetic signature.
        return localConstructor.newInstance(
                flows,
                completedStages,
                session,
                params,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value_: RegistrationFlowResponse?) {
        // Callers that may hold null must wrap the adapter with nullSafe(). Null properties are
        // still named, and the writer's serializeNulls setting decides whether they reach the
        // output.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("flows")
        nullableListOfInteractiveAuthenticationFlowAdapter.toJson(writer, value_.flows)
        writer.name("completed")
        nullableListOfStringAdapter.toJson(writer, value_.completedStages)
        writer.name("session")
        nullableStringAdapter.toJson(writer, value_.session)
        writer.name("params")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.params)
        writer.endObject()
    }
}
