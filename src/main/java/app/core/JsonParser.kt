/*
 * Wraps a Jackson ObjectMapper, exposing it for reading and serializing any object to a JSON
 * string.
 */
package app.core

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Used parsing JSONs.
 *
 */
class JsonParser(private val objectMapper: ObjectMapper) {

    // public API
    fun getObjectMapper(): ObjectMapper {
        return objectMapper
    }

    // public API
    fun toJson(any: Any): String {
        return objectMapper.writeValueAsString(any)
    }
}
