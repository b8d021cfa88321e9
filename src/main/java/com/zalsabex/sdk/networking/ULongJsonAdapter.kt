package com.zalsabex.sdk.networking

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * One unsigned 64-bit number kept as text, as ULongListJsonAdapter does for a list of them.
 */
class ULongJsonAdapter : JsonDeserializer<String>, JsonSerializer<String> {

    // A value that is not a number becomes an empty string.
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): String =
        try {
            json.asBigInteger.toString()
        } catch (e: Exception) {
            ""
        }

    // Text that is not a number is written as 0.
    override fun serialize(src: String, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toBigIntegerOrNull() ?: 0)
}
