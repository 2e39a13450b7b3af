/*
 * Request body listing numeric user ids for a scene type, with an optional scene id.
 */
package app.sdk.common.core.net.model.request

data class BatchStatusRequest(val sceneType: String, val sceneId: Long?, val userIds: List<Long>)
