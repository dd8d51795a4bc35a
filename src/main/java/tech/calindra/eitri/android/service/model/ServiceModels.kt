/*
 * Gson-mapped shapes of the backend's answers. The environment answer lists configurable apps with
 * their aliases, app groups and optional weighted split versions; a workspace answer carries its
 * state and extras.
 */
package tech.calindra.eitri.android.service.model

import com.google.gson.JsonElement

data class AppGroupModel(val pkg: String)

/**
 * A version with weight 0 is never picked, as the tests check, and url may be null.
 */
data class SplitVersion(val version: String, val url: String?, val weight: Int)

data class SplitTest(val versions: List<SplitVersion>)

data class EitriAppOnConfigure(
    val slug: String,
    val slugAlias: List<String>? = null,
    val url: String,
    val version: String? = null,
    val development: Boolean? = null,
    val appGroup: AppGroupModel? = null,
    val splitTest: SplitTest? = null,
)

data class ConfigureEitriEnvironmentResponse(val apps: List<EitriAppOnConfigure>?)

data class HttpResponseDTO(val data: JsonElement)

data class EitriAppWorkspaceResponseDTO(val state: WorkspaceState)

data class WorkspaceState(
    val slug: String?,
    val miniAppBootstrapUrl: String,
    val devEnvKey: String?,
    val focusedEitriApp: String?,
    val appGroupId: String?,
    val bottomTabViewSimulation: Boolean?,
    val initializationParams: Map<String, String>?,
    val extras: WorkspaceExtras?,
)

data class WorkspaceExtras(val cid: String?)
