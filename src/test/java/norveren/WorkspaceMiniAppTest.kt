/*
 * Checks EitriAppPlayerService opening mini-apps by workspace id, against a local server that
 * serves an empty app list and a single workspace, ws-1. The tests expect the workspace state to
 * drive the url, envKey, traceId, bottom tab flag, app group and init params. They also expect the
 * host's SuperAppContext to be rewritten with the workspace's dev key and an enabled
 * multi-workspace context. Precedence is pinned too: caller init params win over the workspace's,
 * a workspace id wins over a slug, and an unknown or absent target fails with
 * invalid.mini-app.url.
 */
package norveren

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playerengine.SuperAppContext
import playerengine.SuperAppHost
import stubs.BackendApiStub
import tech.calindra.eitri.android.models.EitriAppOpenType
import tech.calindra.eitri.android.models.InternalRunInput
import tech.calindra.eitri.android.models.MultiWorkspaceContext

@RunWith(RobolectricTestRunner::class)
class WorkspaceMiniAppTest {

    /**
     * With the app list empty, any successful open here has to come from the workspace answer.
     */
    private val api = BackendApiStub(
        """{"apps":[]}""",
        mapOf(
            "ws-1" to """{"state":{"slug":"shop","miniAppBootstrapUrl":"https://apps.test/boot?x=1","devEnvKey":"dev-1","focusedEitriApp":"shop","appGroupId":"group.shop","bottomTabViewSimulation":true,"initializationParams":{"page":"home"},"extras":{"cid":"cm91dGU9YTE%3D"}}}"""
        )
    )

    @After
    fun stop() = api.close()

    private fun open(superApp: SuperAppHost, input: InternalRunInput) =
        runBlocking { EitriAppPlayerService(superApp).loadEitriAppInput(input)!! }

    @Test
    fun `a workspace id opens its mini-app in the dev environment`() {
        val superApp = SuperAppHost(api.url, SuperAppContext(environmentKey = "prod", forceLanguage = "pt-BR"))

        val input = open(superApp, InternalRunInput(workspaceId = "ws-1"))

        assertEquals(EitriAppOpenType.WORKSPACE, input.type)
        // envKey is the workspace's devEnvKey dev-1, not the context's prod, while hl still comes
        // from the context; the params join with & because the bootstrap url already has ?x=1.
        assertEquals("https://apps.test/boot?x=1&api_level=28&hl=pt-BR&envKey=dev-1", input.url)
        // For ws-1 the test expects route=a1 both as the traceId and as the cookie in the
        // rewritten context.
        assertEquals("route=a1", input.traceId)
        assertEquals(true, input.bottomTabViewSimulation)
        assertEquals("group.shop", input.context.appGroup?.pkg)
        assertEquals(JsonParser.parseString("""{"page":"home"}"""), input.context.initParams)
        // The call is expected to mutate the host's context: its environment key becomes dev-1 and
        // multi-workspace is enabled.
        assertEquals("dev-1", superApp.context?.environmentKey)
        assertEquals(MultiWorkspaceContext(true, "route=a1"), superApp.context?.multiWorkspaceContext)
    }

    @Test
    fun `caller params win over the workspace's, and a workspace id wins over a slug`() {
        val params = JsonObject().apply { addProperty("page", "cart") }
        val superApp = SuperAppHost(api.url)

        // Both a slug and a workspace id are given; the WORKSPACE type shows that the workspace
        // won, and the caller's page=cart replaces the workspace's page=home.
        val input = open(superApp, InternalRunInput(slug = "shop", workspaceId = "ws-1", initParams = params))
        assertEquals(EitriAppOpenType.WORKSPACE, input.type)
        assertEquals(params, input.context.initParams)
        // When the host starts with a null context, its context stays null, unlike in the first
        // test where it was rewritten.
        assertNull(superApp.context)

        // An empty JsonObject from the caller is expected to count as no params, so the
        // workspace's page=home is used.
        val empty = open(superApp, InternalRunInput(workspaceId = "ws-1", initParams = JsonObject()))
        assertEquals("home", empty.context.initParams?.get("page")?.asString)
    }

    @Test
    fun `an unknown workspace or an input with neither slug nor workspace ends in an invalid url`() {
        // An id that the server answers with 404 and an input with neither a slug nor a workspace
        // id are both expected to fail the same way.
        for (input in listOf(InternalRunInput(workspaceId = "missing"), InternalRunInput())) {
            val error = assertThrows(Exception::class.java) { open(SuperAppHost(api.url), input) }
            assertEquals("invalid.mini-app.url", error.message)
        }
    }
}
