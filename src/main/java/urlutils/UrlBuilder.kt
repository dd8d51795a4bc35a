package urlutils

import java.net.URLEncoder

data class QueryParam(val name: String, val value: String)

object UrlBuilder {
    /** Appends each name=value, encoded, after `?`, or after `&` when the url already has a query. */
    fun appendQueryParams(url: String, params: List<QueryParam>): String =
        params.fold(url) { acc, param ->
            acc + (if (acc.contains('?')) "&" else "?") +
                URLEncoder.encode(param.name, "UTF-8") + "=" + URLEncoder.encode(param.value, "UTF-8")
        }
}
