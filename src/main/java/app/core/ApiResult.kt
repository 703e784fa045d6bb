package app.core

import org.json.JSONObject

/** One entitlement-server answer (ApiClient.execute2): HTTP status and the parsed JSON body, if any. */
class ApiResult(@JvmField val code: Int, @JvmField val body: JSONObject?)
