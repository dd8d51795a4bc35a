/*
 * Turns a run request that holds a slug or a workspace id into a player input for a mini-app.
 * loadEitriAppInput builds an open intent and passes it to one of two builders.
 * buildWorkspaceInput loads the workspace state through the remote loader. buildPublishedInput
 * looks the app up in the host's fetched environment and may pick a split-test version by weight.
 * Both builders add api_level and hl query parameters, and envKey in some cases, to a bootstrap
 * URL and wrap it in an EitriAppContext. The workspace path can replace superApp.context with a
 * copy that holds a dev environment key and an enabled multi-workspace context, and the published
 * path reads multiWorkspaceContext from currentContext() to choose its open type and trace id.
 */
package norveren

import android.net.Uri
import android.util.Base64
import android.util.Log
import urlutils.QueryParam
import urlutils.UrlBuilder
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import playerengine.SuperAppHost
import random.RandomRange
import random.RandomSeed
import tech.calindra.eitri.android.models.EitriAppContext
import tech.calindra.eitri.android.models.EitriAppOpenType
import tech.calindra.eitri.android.models.EitriAppPlayerInput
import tech.calindra.eitri.android.models.InternalRunInput
import tech.calindra.eitri.android.models.MultiWorkspaceContext
import tech.calindra.eitri.android.models.OpenEitriAppIntent
import tech.calindra.eitri.android.service.model.AppGroupModel
import tech.calindra.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.calindra.eitri.android.service.model.EitriAppOnConfigure
import tech.calindra.eitri.android.service.model.EitriAppWorkspaceResponseDTO
import tech.calindra.eitri.android.service.model.SplitVersion
import tech.calindra.eitri.android.utils.InitParamsConverter
import tech.calindra.eitri.android.utils.JsonUtils

/**
 * Holds the host for its whole life, and the remote loader is built from that same host.
 */
internal class EitriAppPlayerService(val superApp: SuperAppHost) {

    /**
     * Only buildWorkspaceInput uses this loader; the published path gets its data from
     * superApp.fetchEnvironment instead.
     */
    private val remoteLoader = WorkspaceApi(this.superApp)

    fun selectSplitVersion(appData: EitriAppOnConfigure): SplitVersion? {

        // With no split test the caller falls back to appData.url and appData.version.
        val splitTestConfig = appData.splitTest ?: return null

        val listaDeVersoes: List<SplitVersion> = splitTestConfig.versions

        // Each call draws a fresh number, so the same app can open a different version on each
        // launch.
        val totalWeigth: Int = listaDeVersoes.fold(0) { acc, version -> acc + version.weight }

        // Weights are summed into totalWeigth and the draw runs from 1 to totalWeigth. With
        // weights 30 and 70, it is 1 to 100. An empty version list, or weights summing to zero,
        // draws 1, and find then returns null.
        val generatedNumber = RandomRange.nextInt(RandomSeed.current(), totalWeigth.coerceAtLeast(1)) + 1
        Log.d("EitriAppPlayerService", "split generatedNumber($generatedNumber)")

        // This is a running total of weights. find checks versions in list order and stops at the
        // first match, so each version claims the next slice of the range. With 30 and 70, any
        // number up to 30 picks the first version and 31 to 100 picks the second. A zero weight
        // claims no number.
        var cumulativeWeight = 0
        val selectedVersion = listaDeVersoes.find {
            cumulativeWeight += it.weight
            generatedNumber <= cumulativeWeight
        }

        // Only a match is logged; when no version matches, the caller uses the app's own URL and
        // version.
        if(selectedVersion != null) {
            Log.d("EitriAppPlayerService", "split opening.version(${selectedVersion.version})")
            return selectedVersion
        }

        return null
    }

    /**
     * Never actually returns null: it returns a builder's result or throws. Any exception,
     * including a builder's own rethrown one, is logged and replaced here by
     * "invalid.mini-app.url", so callers see only that one message.
     */
    suspend fun loadEitriAppInput(input: InternalRunInput): EitriAppPlayerInput? {
        try {
            var intent: OpenEitriAppIntent? = null

            val slug = input.slug
            if(slug != null) {
                intent = OpenEitriAppIntent(
                    type = EitriAppOpenType.RUN,
                    action = slug
                )
            }

            // A workspace id takes precedence over a slug
            val workspaceId = input.workspaceId
            if(workspaceId != null) {
                // The workspace id goes into context, which buildWorkspaceInput dereferences with
                // !!, so this type must always carry it.
                intent = OpenEitriAppIntent(
                    type = EitriAppOpenType.WORKSPACE,
                    action = "share",
                    context = workspaceId
                )
            }

            // Reached when the input has neither a slug nor a workspace id.
            if(intent == null) {
                throw Exception("invalid.mini-app.url")
            }

            // Init params are attached whichever branch built the intent.
            intent.initParams = input.initParams

            if(intent.type == EitriAppOpenType.WORKSPACE) {
                return buildWorkspaceInput(intent)
            } else if(intent.type == EitriAppOpenType.RUN) {
                return buildPublishedInput(intent)
            }

            throw Exception("error.to.create.mini.app.input")
        } catch (exception: Exception) {
            Log.e("EitriAppPlayerService", "loadEitriAppInput.error", exception)
            throw Exception("invalid.mini-app.url")
        }
    }


    private suspend fun buildWorkspaceInput(
        intent: OpenEitriAppIntent
    ): EitriAppPlayerInput {

        try {
            // intent.context is non-null here because loadEitriAppInput sets it whenever the type
            // is WORKSPACE.
            val response = remoteLoader.loadWorkspace(
                intent.context!!
            )

            // The response data is turned back into a JSON string and parsed again with Gson into
            // the workspace DTO.
            val workspaceInfo = JsonUtils.baseGson.fromJson(
                response.data.toString(),
                EitriAppWorkspaceResponseDTO::class.java
            )

            val cid = workspaceInfo.state.extras?.cid

            // A missing or empty cid gives no cookie. Otherwise it is URL-decoded, then
            // Base64-decoded, then read as UTF-8; a malformed value throws and ends in the catch
            // below.
            val albCookie: String? = if(cid.isNullOrEmpty()) {
                null
            } else {
                val base64UrlEncodedCookie = URLDecoder.decode(cid, "UTF-8")
                val base64Decoded = Base64.decode(base64UrlEncodedCookie, Base64.DEFAULT)
                String(base64Decoded, StandardCharsets.UTF_8)
            }

            // The host context is rewritten only when the workspace reports both a dev environment
            // key and a focused app. If superApp.context is null, the safe-call copy leaves it
            // null.
            if (workspaceInfo.state.devEnvKey != null &&
                workspaceInfo.state.focusedEitriApp != null) {

                val devEnvKey = workspaceInfo.state.devEnvKey

                superApp.context = superApp.context?.copy(
                    environmentKey = devEnvKey,
                    multiWorkspaceContext = MultiWorkspaceContext(
                        enabled = true,
                        albCookie = albCookie,
                    )
                )
            }


            val targetLanguage = this.superApp.context?.forceLanguage

            val globalQueryParams = mutableListOf(
                QueryParam("api_level", "28"),
                QueryParam("hl", targetLanguage ?: Locale.getDefault().toLanguageTag()),
            )

            // Read after the possible rewrite above, so a workspace devEnvKey is the key sent
            // here.
            val envKey = this.superApp.context?.environmentKey

            if(envKey != null) {
                globalQueryParams.add(QueryParam("envKey", envKey))
            }

            val url = workspaceInfo.state.miniAppBootstrapUrl

            // Each parameter rebuilds the Uri through buildUpon, and they are appended in order:
            // api_level, hl, then envKey. appendQueryParameter does not replace a parameter that
            // is already present.
            val uri = Uri.parse(url).let { uri ->
                var builder = uri
                globalQueryParams.forEach { param ->
                    builder = builder.buildUpon()
                        .appendQueryParameter(param.name, param.value)
                        .build()
                }
                builder
            }

            var miniAppBootstrapUrl = uri.toString()

            var initParams = intent.initParams

            // Workspace initializationParams are used only when the caller passed no init params
            // or an empty object.
            if(initParams == null || initParams.size() == 0) {
                initParams = InitParamsConverter.toJsonObject(workspaceInfo.state.initializationParams)
            }

            // The version is the fixed label "WORKSPACE", and an app group is set only when the
            // workspace has an appGroupId.
            val appContext = EitriAppContext(
                slug = workspaceInfo.state.slug,
                url = miniAppBootstrapUrl,
                version = "WORKSPACE",
                type = EitriAppOpenType.WORKSPACE,
                initParams = initParams,
                appGroup = workspaceInfo.state.appGroupId?.let { AppGroupModel(pkg = it) }
            )


            // The decoded cookie doubles as the trace id, so it is null when the workspace has no
            // cid.
            return EitriAppPlayerInput(
                type = EitriAppOpenType.WORKSPACE,
                url = miniAppBootstrapUrl,
                traceId = albCookie,
                context = appContext,
                bottomTabViewSimulation = workspaceInfo.state.bottomTabViewSimulation
            )

        } catch (exception: Exception) {
            Log.e("EitriAppPlayerService", "cannot.get.workspace.mini.app.data", exception )
            // loadEitriAppInput replaces this message again with its own.
            throw Exception("cannot.get.workspace.mini.app.data")
        }
    }

    private suspend fun buildPublishedInput(
        intent: OpenEitriAppIntent
    ): EitriAppPlayerInput {

        try {
            val action = intent.action
            // The environment is fetched on each call, and a null response leads to the throw
            // below.
            val enviromentConfig: ConfigureEitriEnvironmentResponse? = this.superApp.fetchEnvironment()
            // Matches the action against the slug or any alias, and the first app in list order
            // wins.
            val appData: EitriAppOnConfigure = enviromentConfig?.apps?.firstOrNull({
                it.slug == action || it.slugAlias?.contains(action) == true
            }) ?: throw Exception("invalid.mini-app.slug:$action")
            val selectedSplitVersion = selectSplitVersion(appData)
            val targetLanguage = this.superApp.currentContext()?.forceLanguage

            val globalQueryParams = mutableListOf(
                QueryParam("api_level", "28"),
                QueryParam("hl", targetLanguage ?: Locale.getDefault().toLanguageTag()),
            )

            // Unlike the workspace path, envKey is added here only for apps flagged as
            // development.
            if(appData.development == true) {
                val envKey = this.superApp.currentContext()?.environmentKey

                if(envKey != null) {
                    globalQueryParams.add(QueryParam("envKey", envKey))
                }
            }
            // A chosen split version with no URL of its own still opens the app's base URL.
            val miniAppUrl = if(selectedSplitVersion == null) {
                appData.url
            } else {
                selectedSplitVersion.url ?: appData.url
            }

            var miniAppBootstrapUrl = UrlBuilder.appendQueryParams(miniAppUrl, globalQueryParams)

            var eitriAppOpenType = EitriAppOpenType.RUN
            val multiContext = superApp.currentContext()?.multiWorkspaceContext

            // An enabled multi-workspace context, for example one set by an earlier workspace
            // load, opens even a slug-based app as WORKSPACE.
            if(multiContext?.enabled == true) {
                eitriAppOpenType = EitriAppOpenType.WORKSPACE
            }

            val traceId = multiContext?.albCookie
            val theme = superApp.currentContext()?.theme

            // The version comes from the split version first, then the app's own version, then
            // "0.0.0".
            val context = EitriAppContext(
                slug = appData.slug,
                url = miniAppBootstrapUrl,
                version = selectedSplitVersion?.version ?: appData.version?: "0.0.0",
                type = eitriAppOpenType,
                initParams = intent.initParams,
                appGroup = appData.appGroup
            )

            // Only the published path passes a theme.
            return EitriAppPlayerInput(
                type = eitriAppOpenType,
                url = miniAppBootstrapUrl,
                traceId = traceId,
                context = context,
                theme = theme
            )
        } catch (exception: Exception) {
            Log.e("EitriAppPlayerService", "cannot.get.published.mini.app.data", exception )
            throw Exception("cannot.get.published.mini.app.data")
        }

    }

}
