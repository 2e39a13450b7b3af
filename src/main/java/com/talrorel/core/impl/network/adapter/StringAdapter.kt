package com.talrorel.core.impl.network.adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Lenient String: numbers and booleans arrive as their text; null stays null. */
object StringAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter, value: String?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> reader.nextNull().let { null }
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> com.google.gson.JsonParser.parseReader(reader).toString()
        else -> reader.nextString()
    }
}
