/*
 * Lets Gson turn JSON arrays of integers into lists of decimal strings and back, so numbers too
 * large for a signed long survive as text. Reading walks the array one element at a time, and
 * writing builds a fresh array from the strings.
 */
package com.zalsabex.sdk.networking

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ULongListJsonAdapter : JsonDeserializer<List<String>>,
    JsonSerializer<List<String>> {

    override fun deserialize(
        json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
    ): List<String> = with(json.asJsonArray) {
        mutableListOf<String>().apply {
            this@with.forEach {
                add(
                    try {
                        // An element that can't be read as a BigInteger becomes an empty string,
                        // so the list keeps the array's length and order.
                        it.asBigInteger.toString()
                    } catch (e: Exception) {
                        ""
                    }
                )
            }
        }
    }

    // Entries that are not numbers are written as 0.
    override fun serialize(
        src: List<String>, typeOfSrc: Type, context: JsonSerializationContext
    ): JsonElement = with(src) {
        JsonArray().apply {
            this@with.forEach {
                add(
                    it.toBigIntegerOrNull() ?: 0
                )
            }
        }
    }
}
