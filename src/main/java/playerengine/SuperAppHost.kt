package playerengine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.calindra.eitri.android.models.MultiWorkspaceContext
import tech.calindra.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.calindra.eitri.android.utils.JsonUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The super app that hosts the player: its backend API's base URL and its context. */
class SuperAppHost(private val apiUrl: String, var context: SuperAppContext? = null) {

    fun currentContext(): SuperAppContext? = context

    suspend fun fetchEnvironment(): ConfigureEitriEnvironmentResponse? =
        JsonUtils.baseGson.fromJson(get("/environment"), ConfigureEitriEnvironmentResponse::class.java)

    /** GETs [path] under the API's base URL; an answer other than 2xx throws. */
    internal suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        val connection = URL(apiUrl + path).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode !in 200..299) {
                throw IOException("GET $path: HTTP ${connection.responseCode}")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}

data class SuperAppContext(
    val environmentKey: String? = null,
    val forceLanguage: String? = null,
    val theme: String? = null,
    val multiWorkspaceContext: MultiWorkspaceContext? = null,
)
