/* Stand-in for the SDK's ForceToBoolean qualifier: reads a JSON boolean, number or string as a Boolean (is_verified of backed-up keys). */
package org.gallarel.android.sdk.internal.network.parsing

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ForceToBoolean

internal object ForceToBooleanJsonAdapter {
    @ToJson
    fun toJson(@ForceToBoolean b: Boolean): Boolean = b

    @FromJson
    @ForceToBoolean
    fun fromJson(reader: JsonReader): Boolean = when (reader.peek()) {
        JsonReader.Token.NUMBER -> reader.nextInt() != 0
        JsonReader.Token.STRING -> reader.nextString() == "true"
        else -> reader.nextBoolean()
    }
}
