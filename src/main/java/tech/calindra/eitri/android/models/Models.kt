/*
 * Plain data types that carry a mini-app open request from the caller's input, through its
 * resolved app context, to the player's input, with the RUN or WORKSPACE open type at each step.
 */
package tech.calindra.eitri.android.models

import com.google.gson.JsonObject
import tech.calindra.eitri.android.service.model.AppGroupModel

enum class EitriAppOpenType { RUN, WORKSPACE }

data class InternalRunInput(
    val slug: String? = null,
    val workspaceId: String? = null,
    val initParams: JsonObject? = null,
)

/**
 * initParams is the only mutable field, so it can be set after the intent is built.
 */
data class OpenEitriAppIntent(
    val type: EitriAppOpenType,
    val action: String,
    val context: String? = null,
    var initParams: JsonObject? = null,
)

data class EitriAppContext(
    val slug: String?,
    val url: String,
    val version: String,
    val type: EitriAppOpenType,
    val initParams: JsonObject?,
    val appGroup: AppGroupModel?,
)

data class EitriAppPlayerInput(
    val type: EitriAppOpenType,
    val url: String,
    val traceId: String?,
    val context: EitriAppContext,
    val bottomTabViewSimulation: Boolean? = null,
    val theme: String? = null,
)

data class MultiWorkspaceContext(
    val enabled: Boolean,
    val albCookie: String?,
)
