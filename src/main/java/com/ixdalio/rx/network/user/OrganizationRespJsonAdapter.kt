/*
 * Moshi adapter that turns OrganizationResp into a JSON object with keys data, message and status,
 * and back. fromJson collects each known field into a local and skips unknown names. It then
 * builds the object through the synthetic defaults constructor, whose bit mask marks which
 * parameters take their declared default. message and status are not constructor parameters, so
 * they are assigned onto the result afterwards. The constructor is looked up by reflection once
 * and cached for later calls, and toJson writes all three keys in a fixed order.
 */
package com.ixdalio.rx.network.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class OrganizationRespJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OrganizationResp>() {
    /**
     * The index of each name here must match the branches in fromJson: 0 is data, 1 is message, 2
     * is status, and any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "message", "status")

    private val nullableListOfOrganizationModelAdapter:
            JsonAdapter<List<OrganizationModel>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            OrganizationModel::class.java), emptySet(), "data")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "message")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "status")

    @Volatile
    private var constructorRef: Constructor<OrganizationResp>? = null

    override fun toString(): String = "GeneratedJsonAdapter(" + "OrganizationResp" + ")"

    override fun fromJson(reader: JsonReader): OrganizationResp {
        // All bits start set, so every parameter uses its default; reading data clears bit 0,
        // taking mask0 from -1 to -2.
        var mask0 = -1
        var data: List<OrganizationModel>? = null
        var message: String? = null
        var status: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    data = nullableListOfOrganizationModelAdapter.fromJson(reader)
                    // Clear the default-value bit for "data"
                    mask0 = mask0 and (0x1).inv()
                }
                // A JSON null for message or status throws instead of falling back to the
                // inherited value.
                1 -> message = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("message", "message", reader)
                2 -> status = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Later calls reuse the cached constructor; a concurrent first call may only repeat the
        // same lookup.
        val localConstructor: Constructor<OrganizationResp> = this.constructorRef
            ?: OrganizationResp::class.java.getDeclaredConstructor(List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
        val result = localConstructor.newInstance(data, mask0, null)
        // A key absent from the JSON keeps the value the new object already holds.
        result.message = message ?: result.message
        result.status = status ?: result.status
        return result
    }

    override fun toJson(writer: JsonWriter, value: OrganizationResp?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        nullableListOfOrganizationModelAdapter.toJson(writer, value.data)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
