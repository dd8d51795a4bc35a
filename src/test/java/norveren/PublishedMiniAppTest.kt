/*
 * Checks how EitriAppPlayerService turns a slug into player input, against a local BackendApiStub
 * server that serves a fixed environment. Each test builds a SuperAppHost on the server's url with
 * a SuperAppContext and calls loadEitriAppInput through open. It then checks the open type, the
 * final url with its appended query, the version, the app group and the traceId. Further cases
 * cover aliases, multi-workspace contexts, unknown slugs and split-version picking by weight.
 */
package norveren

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
import tech.calindra.eitri.android.service.model.EitriAppOnConfigure
import tech.calindra.eitri.android.service.model.SplitTest
import tech.calindra.eitri.android.service.model.SplitVersion

@RunWith(RobolectricTestRunner::class)
class PublishedMiniAppTest {

    /**
     * There are two apps. shop has an alias, is a development app and has a single split version
     * of weight 30. news has no split test and a url that already carries a query.
     */
    private val api = BackendApiStub(
        """{"apps":[{"slug":"shop","slugAlias":["store"],"url":"https://apps.test/shop/index.html","version":"1.4.0","development":true,"appGroup":{"pkg":"group.shop"},"splitTest":{"versions":[{"version":"2.0.0","url":"https://apps.test/shop-b/index.html","weight":30}]}},
            {"slug":"news","url":"https://apps.test/news/index.html?v=1","version":"3.1.0"}]}"""
    )

    @After
    fun stop() = api.close()

    /**
     * Runs the suspend call to completion on the test thread and asserts a non-null result; the
     * default context supplies the language and the environment key that the expected urls carry.
     */
    private fun open(slug: String, context: SuperAppContext = SuperAppContext(environmentKey = "env-1", forceLanguage = "pt-BR")) =
        runBlocking { EitriAppPlayerService(SuperAppHost(api.url, context)).loadEitriAppInput(InternalRunInput(slug = slug))!! }

    @Test
    fun `a slug opens the published app at its picked split version`() {
        val input = open("shop")

        assertEquals(EitriAppOpenType.RUN, input.type)
        // The split version's url replaces the app's own url, and the query is appended in the
        // order api_level, hl, envKey; the test relies on the single split version being picked
        // every time.
        assertEquals("https://apps.test/shop-b/index.html?api_level=28&hl=pt-BR&envKey=env-1", input.url)
        assertEquals("2.0.0", input.context.version)
        assertEquals("group.shop", input.context.appGroup?.pkg)
        assertNull(input.traceId)
    }

    @Test
    fun `an alias finds the app, and only development apps get the envKey`() {
        assertEquals("shop", open("store").context.slug)

        val news = open("news")
        // news already has ?v=1, so the params join with & instead of ?, and no envKey is added
        // because news is not a development app.
        assertEquals("https://apps.test/news/index.html?v=1&api_level=28&hl=pt-BR", news.url)
        assertEquals("3.1.0", news.context.version)
    }

    @Test
    fun `an enabled multi-workspace context opens as WORKSPACE with its cookie as the traceId`() {
        // This context has no environment key or language; being enabled is what switches the type
        // from RUN to WORKSPACE.
        val input = open("news", SuperAppContext(theme = "dark", multiWorkspaceContext = MultiWorkspaceContext(true, "node=7")))

        assertEquals(EitriAppOpenType.WORKSPACE, input.type)
        assertEquals(EitriAppOpenType.WORKSPACE, input.context.type)
        assertEquals("node=7", input.traceId)
        assertEquals("dark", input.theme)
    }

    @Test
    fun `an unknown slug ends in an invalid url`() {
        // A slug that matches no app and no alias is expected to throw with this message.
        assertEquals("invalid.mini-app.url", assertThrows(Exception::class.java) { open("missing") }.message)
    }

    @Test
    fun `no split test or no versions picks no version, and a zero-weight version is never picked`() {
        // selectSplitVersion is called directly, on a host with no context.
        val service = EitriAppPlayerService(SuperAppHost(api.url))
        val app = EitriAppOnConfigure(slug = "news", url = "https://apps.test/news/index.html")

        assertNull(service.selectSplitVersion(app))
        assertNull(service.selectSplitVersion(app.copy(splitTest = SplitTest(emptyList()))))
        val weighted = app.copy(splitTest = SplitTest(listOf(SplitVersion("off", null, 0), SplitVersion("on", null, 1))))
        // Repeating 64 times checks that the weight-0 version is never returned, not just on a
        // single draw.
        repeat(64) { assertEquals("on", service.selectSplitVersion(weighted)?.version) }
    }
}
