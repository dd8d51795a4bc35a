/*
 * Holds one shared Gson instance and turns a string map into a JsonObject.
 */
package tech.calindra.eitri.android.utils

import com.google.gson.Gson
import com.google.gson.JsonObject

object JsonUtils {
    val baseGson: Gson = Gson()
}

object InitParamsConverter {
    /**
     * A null map yields an empty object.
     */
    fun toJsonObject(params: Map<String, String>?): JsonObject =
        JsonObject().apply { params?.forEach { (name, value) -> addProperty(name, value) } }
}
