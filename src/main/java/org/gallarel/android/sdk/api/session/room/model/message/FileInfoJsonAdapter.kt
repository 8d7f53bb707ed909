/*
 * Reads and writes FileInfo as a JSON object with the keys mimetype, size, thumbnail_info,
 * thumbnail_url and thumbnail_file. fromJson gathers the values, rejects a JSON null for the
 * required size, and clears a mask bit for each defaulted argument seen: bits 1 to 4, for size
 * through thumbnailFile. mimeType has no bit, so an absent mimetype becomes null. When all
 * defaulted keys are present, the constructor is called directly; otherwise the reflective
 * default-argument constructor cached in constructorRef receives the mask. toJson writes all five
 * properties in options order.
 */
package org.gallarel.android.sdk.api.session.room.model.message

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.gallarel.android.sdk.api.session.crypto.model.EncryptedFileInfo

/* ktlint-disable */
// @formatter:off
class FileInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FileInfo>() {
    /**
     * The index of each name here is the branch number in the when of fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mimetype", "size",
            "thumbnail_info", "thumbnail_url",
            "thumbnail_file")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "mimeType")

    // Long::class.java is the primitive long class
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "size")

    /**
     * The nested thumbnail_info object is handled by the ThumbnailInfo adapter.
     */
    private val nullableThumbnailInfoAdapter: JsonAdapter<ThumbnailInfo?> =
            moshi.adapter(ThumbnailInfo::class.java, emptySet(), "thumbnailInfo")

    /**
     * The thumbnail_file value is parsed as an EncryptedFileInfo object, not as a plain string.
     */
    private val nullableEncryptedFileInfoAdapter: JsonAdapter<EncryptedFileInfo?> =
            moshi.adapter(EncryptedFileInfo::class.java, emptySet(), "thumbnailFile")

    /**
     * The constructor is looked up lazily and shared; Volatile publishes it across threads.
     */
    @Volatile
    private var constructorRef: Constructor<FileInfo>? = null

    public override fun toString(): String {
        // 30 is exactly the length of the finished text.
        val result = StringBuilder(30)
        result.append("GeneratedJsonAdapter(").append("FileInfo").append(')')
        return result.toString()
    }

    public override fun fromJson(reader: JsonReader): FileInfo? {
        var mask0 = -1
        var mimeType: String? = null
        // Starting at 0 rather than null means the primitive long slot of the reflective call
        // receives 0 when size is absent; bit 1 stays set, so the constructor ignores that 0 and
        // applies its default.
        var size: Long? = 0
        var thumbnailInfo: ThumbnailInfo? = null
        var thumbnailUrl: String? = null
        var thumbnailFile: EncryptedFileInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // An unknown key is skipped together with its value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // No mask bit is cleared, since mimeType is not a defaulted argument.
                    mimeType = this.nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    size = this.longAdapter.fromJson(reader)
                    // A JSON null for size fails here; an absent size is handled by the default
                    // instead.
                    if (size == null) {
                        throw Util.unexpectedNull("size", "size", reader)
                    }
                    // Clearing bit 1 happens only after the null check, so a cleared bit
                    // guarantees size is non-null.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    thumbnailInfo = this.nullableThumbnailInfoAdapter.fromJson(reader)
                    // The bit is cleared even for an explicit null, keeping the null instead of
                    // the default.
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    thumbnailUrl = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    thumbnailFile = this.nullableEncryptedFileInfoAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFE1 is -1 with bits 1 to 4 cleared. The !! below cannot fail, because bit 1 is
        // cleared only after a non-null size was read. For example, JSON with only mimetype and
        // size gives 0xFFFFFFFD, which sends the call down the reflective path.
        if (mask0 == 0xFFFFFFE1.toInt()) {
            // All parameters with defaults are set, we can call the constructor
            return FileInfo(
                    mimeType = mimeType,
                    size = size!!,
                    thumbnailInfo = thumbnailInfo,
                    thumbnailUrl = thumbnailUrl,
                    thumbnailFile = thumbnailFile)
        }
        var localConstructor: Constructor<FileInfo>? = this.constructorRef
        if (localConstructor == null) {
            // The parameter types must match the default-argument constructor, with the primitive
            // long for size, followed by the int mask and the marker.
            val constructor = FileInfo::class.java.getDeclaredConstructor(String::class.java,
                    Long::class.javaPrimitiveType, ThumbnailInfo::class.java, String::class.java,
                    EncryptedFileInfo::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructor
            localConstructor = constructor
        }
        // A trailing null fills the marker parameter.
        return localConstructor.newInstance(mimeType,
                size,
                thumbnailInfo,
                thumbnailUrl,
                thumbnailFile,
                mask0, // here are mask bits for the arguments with default values
                null)
    }

    public override fun toJson(writer: JsonWriter, value_: FileInfo?) {
        // A nullable FileInfo must be written through nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mimetype")
        this.nullableStringAdapter.toJson(writer, value_.mimeType)
        writer.name("size")
        // size is always written as a number, since it cannot be null.
        this.longAdapter.toJson(writer, value_.size)
        writer.name("thumbnail_info")
        this.nullableThumbnailInfoAdapter.toJson(writer, value_.thumbnailInfo)
        writer.name("thumbnail_url")
        this.nullableStringAdapter.toJson(writer, value_.thumbnailUrl)
        writer.name("thumbnail_file")
        this.nullableEncryptedFileInfoAdapter.toJson(writer, value_.thumbnailFile)
        writer.endObject()
    }
}
