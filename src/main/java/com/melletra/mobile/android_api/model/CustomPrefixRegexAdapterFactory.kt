/*
 * Turns a JSON object into a CustomPrefixes.Regex by reading its fields by hand, while writing is
 * passed to the adapter Gson would otherwise use. The factory does not inspect the requested type:
 * it pairs Gson's next adapter for that type with the Regex reader. Reading treats a JSON null as
 * null, skips unknown keys and uses defaults for absent fields.
 */
package com.melletra.mobile.android_api.model

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.melletra.mobile.android_api.model.common.CustomPrefixes
import java.io.IOException

class CustomPrefixRegexAdapterFactory : TypeAdapterFactory {
    override fun <T : Any> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        // getDelegateAdapter skips this factory, so write reaches the next adapter in Gson's chain
        // rather than coming back here.
        val delegate = gson.getDelegateAdapter(this, type)

        return CustomPrefixRegexAdapter(delegate) as TypeAdapter<T>
    }

    class CustomPrefixRegexAdapter<T>(private val delegateAdapter: TypeAdapter<T>) :
        TypeAdapter<CustomPrefixes.Regex>() {

        @Throws(IOException::class)
        override fun read(reader: JsonReader): CustomPrefixes.Regex? {
            // Peeking does not consume the token, so a JSON null can still be taken with nextNull
            // before any object is opened.
            val jsonToken = reader.peek()

            if (jsonToken == JsonToken.NULL) {
                reader.nextNull()
                return null
            }

            // These are the defaults kept when a key is absent, for example idGroup 1 and
            // customKeyGroup -1.
            var pattern = ""
            var idGroup = 1
            var customKeyGroup = -1

            reader.beginObject()

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "pattern" -> {
                        pattern = reader.nextString()
                    }
                    "id_group" -> {
                        idGroup = reader.nextInt()
                    }
                    "custom_key_group" -> {
                        customKeyGroup = reader.nextInt()
                    }
                    else -> {
                        // Skipping unknown keys keeps the reader positioned, so extra fields in
                        // the payload do not stop parsing.
                        reader.skipValue()
                    }
                }
            }

            reader.endObject()

            // Without a pattern the parsed groups are ignored and a default Regex is returned
            return CustomPrefixes.Regex().apply {
                if (pattern.isNotEmpty()) {
                    this.pattern = pattern
                    this.idGroup = idGroup
                    this.customKeyGroup = customKeyGroup
                }
            }
        }

        @Throws(IOException::class)
        override fun write(out: JsonWriter, value: CustomPrefixes.Regex) {
            delegateAdapter.write(out, value as T)
        }
    }
}
