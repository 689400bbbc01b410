/*
 * Reads JSON objects into maps whose keys are lowercased, and writes null or empty maps as JSON
 * null. The factory handles only parameterized types whose raw type is Map and returns null for
 * others, which lets Gson try other factories. Reading uses the adapter for the map's value type
 * on each entry. Writing gives non-empty maps to Gson's adapter for the whole map type.
 */
package com.melletra.mobile.android_api.model

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.ParameterizedType
import java.util.HashMap
import java.util.Locale

class LowercaseMapTypeAdapterFactory : TypeAdapterFactory {
    override fun <T : Any> create(gson: Gson, typeToken: TypeToken<T>): TypeAdapter<T>? {
        val type = typeToken.type

        // Only the Map interface itself matches, so a field declared as HashMap is left to other
        // adapters.
        if (typeToken.rawType != Map::class.java || type !is ParameterizedType)
            return null

        // Index 1 is the value type V of Map<K, V>.
        val elementAdapter = gson.getAdapter(TypeToken.get(type.actualTypeArguments[1]))
        val delegate = gson.getAdapter(typeToken)
        return LowercaseAdapter(delegate, elementAdapter) as TypeAdapter<T>
    }

    class LowercaseAdapter<E : Any, T : Any>(
        private val delegateAdapter: TypeAdapter<T>,
        private val elementAdapter: TypeAdapter<E>
    ) : TypeAdapter<Map<String, E?>?>() {

        override fun read(input: JsonReader): Map<String, E?>? {
            val jsonToken = input.peek()

            if (jsonToken == JsonToken.NULL) {
                input.nextNull()
                return null
            }

            val result = HashMap<String, E?>()
            input.beginObject()

            while (input.hasNext()) {
                // Locale.ROOT keeps lowercasing the same on every device locale. Keys that differ
                // only in case collide, so "Ab" then "aB" leaves one key "ab" holding the later
                // value.
                val name = input.nextName().toLowerCase(Locale.ROOT)
                val value = elementAdapter.read(input)
                result[name] = value
            }

            input.endObject()

            return result
        }

        override fun write(out: JsonWriter, value: Map<String, E?>?) {
            // An empty map is written as null, so reading it back yields null rather than an empty
            // map.
            if (value == null || value.isEmpty()) {
                out.nullValue()
            } else {
                delegateAdapter.write(out, value as T)
            }
        }
    }
}
