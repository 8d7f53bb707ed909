/*
 * Converts KeyBackupData to and from a JSON object, mapping snake_case keys to the Kotlin
 * properties. Each property has its own delegate adapter, which is looked up once in the
 * constructor. is_verified uses an adapter qualified with ForceToBoolean. fromJson reads keys in
 * any order and skips unknown ones. It builds the object with the normal constructor, or with a
 * cached reflective constructor when the shared-history key is absent so that the class supplies
 * that default. toJson always writes all five keys.
 */
package org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.gallarel.android.sdk.internal.network.parsing.ForceToBoolean

internal class KeyBackupDataJsonAdapter(moshi: Moshi) : JsonAdapter<KeyBackupData>() {
  /**
   * The position of each name here is the case number that selectName returns in fromJson, so
   * reordering these strings would send values to the wrong property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("first_message_index",
      "forwarded_count", "is_verified", "session_data",
      "org.gallarel.msc3061.shared_history")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "firstMessageIndex")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "forwardedCount")

  /**
   * Looked up with the ForceToBoolean qualifier, so is_verified is read and written by the adapter
   * that annotation selects rather than by the plain boolean adapter used for shared history.
   */
  private val booleanAtForceToBooleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java,
      setOf(ForceToBoolean()), "isVerified")

  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "sessionData")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "sharedHistory")

  /**
   * Holds the reflective constructor after the first object that lacks the shared-history key.
   * Volatile makes the stored reference visible to other threads. If two threads race, both
   * perform the lookup, which only repeats the work.
   */
  @Volatile
  private var constructorRef: Constructor<KeyBackupData>? = null

  override fun toString(): kotlin.String {
    val sb = StringBuilder(35)
    sb.append("GeneratedJsonAdapter(").append("KeyBackupData").append(')')
    return sb.toString()
  }

  @Suppress("UNCHECKED_CAST")
  override fun fromJson(reader: JsonReader): KeyBackupData {
    var firstMessageIndex: Long? = null
    var forwardedCount: Int? = null
    var isVerified: Boolean? = null
    var sessionData: Map<String, Any>? = null
    // Marks which defaulted parameters are still missing. It starts with every bit set, and bit 4
    // stands for sharedHistory, the fifth parameter.
    var mask0 = -1
    // Placeholder only: when the key is absent, the mask tells the constructor to use the class
    // default instead of this false.
    var sharedHistory: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            firstMessageIndex = longAdapter.fromJson(reader)
            // An explicit JSON null is rejected right here, while an absent key is reported only
            // after the whole object has been read.
            if (firstMessageIndex == null) {
              throw Util.unexpectedNull("firstMessageIndex", "first_message_index", reader)
            }
          }
        1 -> {
            forwardedCount = intAdapter.fromJson(reader)
            if (forwardedCount == null) {
              throw Util.unexpectedNull("forwardedCount", "forwarded_count", reader)
            }
          }
        2 -> {
            isVerified = booleanAtForceToBooleanAdapter.fromJson(reader)
            if (isVerified == null) {
              throw Util.unexpectedNull("isVerified", "is_verified", reader)
            }
          }
        3 -> {
            sessionData = mapOfStringAnyAdapter.fromJson(reader)
            if (sessionData == null) {
              throw Util.unexpectedNull("sessionData", "session_data", reader)
            }
          }
        4 ->
            {
                sharedHistory = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sharedHistory", "org.gallarel.msc3061.shared_history",
                    reader)
                // Clears bit 4: -1 and the inverse of 0x10 gives 0xffffffef, the value tested
                // after the loop.
                mask0 = mask0 and (0x00000010).inv()
              }
        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            reader.skipValue()
          }
      }
    }
    reader.endObject()
    // True only when sharedHistory was read, since its bit is the only one ever cleared. Every
    // argument is then known, so no reflection is needed.
    if (mask0 == 0xffffffef.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return KeyBackupData(
          firstMessageIndex = firstMessageIndex ?: throw Util.missingProperty("firstMessageIndex",
              "first_message_index", reader),
          forwardedCount = forwardedCount ?: throw Util.missingProperty("forwardedCount",
              "forwarded_count", reader),
          isVerified = isVerified ?: throw Util.missingProperty("isVerified", "is_verified",
              reader),
          sessionData = sessionData ?: throw Util.missingProperty("sessionData", "session_data", reader),
          sharedHistory = sharedHistory
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor with just the present parameters
      @Suppress("DEPRECATION")
      val localConstructor: Constructor<KeyBackupData> = this.constructorRef ?:
          KeyBackupData::class.java.getDeclaredConstructor(Long::class.java, Int::class.java,
          Boolean::class.java, Map::class.java, Boolean::class.java, Int::class.java,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The arguments follow the looked-up signature: the five values, the mask telling which
      // defaults to apply, and null for the marker parameter. A missing required key still throws
      // before the call.
      return localConstructor.newInstance(
          firstMessageIndex ?: throw Util.missingProperty("firstMessageIndex",
              "first_message_index", reader),
          forwardedCount ?: throw Util.missingProperty("forwardedCount", "forwarded_count",
              reader),
          isVerified ?: throw Util.missingProperty("isVerified", "is_verified", reader),
          sessionData ?: throw Util.missingProperty("sessionData", "session_data", reader),
          sharedHistory,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: KeyBackupData?) {
    // A null cannot be written as an object, so callers that want null output must wrap this
    // adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("first_message_index")
    longAdapter.toJson(writer, value_.firstMessageIndex)
    writer.name("forwarded_count")
    intAdapter.toJson(writer, value_.forwardedCount)
    writer.name("is_verified")
    booleanAtForceToBooleanAdapter.toJson(writer, value_.isVerified)
    writer.name("session_data")
    mapOfStringAnyAdapter.toJson(writer, value_.sessionData)
    writer.name("org.gallarel.msc3061.shared_history")
    booleanAdapter.toJson(writer, value_.sharedHistory)
    writer.endObject()
  }
}
