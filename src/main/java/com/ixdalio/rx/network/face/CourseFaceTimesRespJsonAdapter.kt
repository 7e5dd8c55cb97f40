/*
 * Reads and writes CourseFaceTimesResp as JSON with Moshi. fromJson matches each key against a
 * fixed option list and hands its value to a per-type adapter. It records in a bit mask which
 * constructor defaults to keep, then builds the object through a reflected constructor cached in a
 * volatile field. message and status are set after construction because they are not constructor
 * parameters. toJson writes data, message and status in that order.
 */
package com.ixdalio.rx.network.face

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class CourseFaceTimesRespJsonAdapter(moshi: Moshi) : JsonAdapter<CourseFaceTimesResp>() {

    /**
     * selectName returns the index in this list: 0 is data, 1 is message and 2 is status.
     * Reordering the list breaks the when branches below.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("data", "message", "status")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "data"
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "message")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "status")

    /**
     * Volatile makes a constructor looked up on one thread visible to the others. If two threads
     * race, both perform the lookup, which only repeats the work.
     */
    @Volatile
    private var constructorRef: Constructor<CourseFaceTimesResp>? = null

    override fun toString(): String =
        buildString(41) {
            append("GeneratedJsonAdapter(").append("CourseFaceTimesResp").append(')')
        }

    override fun fromJson(reader: JsonReader): CourseFaceTimesResp {
        var constructorRef = constructorRef
        // The value -1 sets every bit, meaning every default applies, and bit 0 stands for data.
        // For example, JSON containing data leaves the mask at -2, so the constructor uses the
        // parsed list. Without data the mask stays -1, null is passed for the list, and the empty
        // ArrayList default is used.
        var mask0 = -1
        var dataValue: List<String>? = null
        var messageValue: String? = null
        var statusValue: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> { // 'data'
                    // An explicit JSON null for data throws instead of falling back to the
                    // default. Only a missing key gets the default.
                    dataValue = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "data",
                        "data",
                        reader
                    )
                    // 'data' was given, so clear its default bit in the mask
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> { // 'message'
                    // A JSON null for message, or for status below, also throws. A missing key
                    // just leaves the variable null.
                    messageValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "message",
                        "message",
                        reader
                    )
                }
                2 -> { // 'status'
                    statusValue = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "status",
                        "status",
                        reader
                    )
                }
            }
        }
        reader.endObject()
        // The first call resolves the constructor taking the list, the mask int and the marker,
        // and stores it in the field. Later calls reuse it.
        return if (constructorRef == null) {
            // synthetic constructor that fills in defaults for the bits set in the mask
            constructorRef = CourseFaceTimesResp::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            this.constructorRef = constructorRef
            constructorRef.newInstance(
                dataValue,
                mask0,
                null
            ).apply {
                // When message or status is absent from the JSON, the value the constructed object
                // already holds is kept.
                this.message = messageValue ?: this.message
                this.status = statusValue ?: this.status
            }
        } else {
            constructorRef.newInstance(dataValue, mask0, null).apply {
                this.message = messageValue ?: this.message
                this.status = statusValue ?: this.status
            }
        }
    }

    /**
     * A null value throws here, so writing a nullable value needs a nullSafe() wrapper.
     */
    override fun toJson(writer: JsonWriter, value: CourseFaceTimesResp?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        listOfStringAdapter.toJson(writer, value.data)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("status")
        intAdapter.toJson(writer, value.status)
        writer.endObject()
    }
}
