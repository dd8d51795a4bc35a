/*
 * Fetches /workspaces/{id} through the host's GET, which throws on a non-2xx answer, and wraps the
 * parsed JSON body in an HttpResponseDTO.
 */
package norveren

import com.google.gson.JsonParser
import playerengine.SuperAppHost
import tech.calindra.eitri.android.service.model.HttpResponseDTO

internal class WorkspaceApi(private val superApp: SuperAppHost) {

    suspend fun loadWorkspace(workspaceId: String): HttpResponseDTO =
        HttpResponseDTO(JsonParser.parseString(superApp.get("/workspaces/$workspaceId")))
}
