/*
 * Handles the reply to one IM token request, tagged with the login generation that issued it:
 * failures and replies without a token end that attempt through finishLoginAttempt, while a usable
 * token is passed to loginWithToken for the same generation.
 */
package im.token

import android.util.Log
import modules.base.lib.core.http.callback.ResponseCallback
import com.androidx.lv.base.http.BaseRes
import com.miveza.mh.im.ImSdkManager
import com.lzy.okgo.model.Response

internal class ImTokenCallback(
    private val generation: Int,
    private val url: String
) : ResponseCallback<Any?>("imToken") {
    override fun onError(response: Response<Any?>) {
        Log.w("ImSdkManager", "get IM token request failed: generation=$generation, userId=${ImSdkManager.currentUserId()}, url=$url", response.exception)
        ImSdkManager.finishLoginAttempt(generation)
        super.onError(response)
    }

    override fun onLvSuccess(response: Any?) {
        val res = response as BaseRes<*>?
        if (ImSdkManager.generation != generation) {
            Log.i("ImSdkManager", "ignore stale IM token response: generation=$generation")
            return
        }
        if (res == null || res.code != 200) {
            Log.w("ImSdkManager", "get IM token failed: generation=$generation, userId=${ImSdkManager.currentUserId()}, code=${res?.code}, msg=${res?.msg}")
            ImSdkManager.finishLoginAttempt(generation)
            return
        }

        val data = res.data
        // The payload may be a String, map or JsonElement; the token comes from chat_token, token
        // or imToken, or from a nested data object.
        val chatToken = TokenExtractor.extractTokenFromAny(data)
        val apiImUserId = TokenExtractor.extractUserIdFromAny(data)
        if (chatToken.isNullOrBlank()) {
            Log.w("ImSdkManager", "get IM token failed: empty chat_token, generation=$generation, userId=${ImSdkManager.currentUserId()}, dataType=${data?.javaClass?.name ?: "null"}")
            ImSdkManager.finishLoginAttempt(generation)
            return
        }

        Log.i("ImSdkManager", "get IM token success: generation=$generation, userId=${ImSdkManager.currentUserId()}, imUserId=${apiImUserId.orEmpty()}, tokenLength=${chatToken.length}")
        ImSdkManager.loginWithToken(generation, chatToken)
    }
}
