/*
 * Finds private chats in the current scope's local conversation list that have no user profile,
 * and asks the profile manager to sync those users. It needs a ready scope from LDChatHelper and
 * returns the outcome as a Result instead of throwing, except on coroutine cancellation.
 */
package com.talrorel.core.impl.conversation

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.contact.LDUserProfileManagerImpl
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import core.chat.helper.LDChatHelper
import kotlin.coroutines.cancellation.CancellationException

/**
 * 会话资料补全服务。
 *
 * 这个服务只负责为本地会话中缺少资料的私聊对象请求资料同步。
 */
internal object LDConversationProfileService {
  /**
   * 基于当前本地会话列表补一次缺失资料。
   *
   * 这里只拉还没有资料的私聊对象。
   */
  suspend fun refreshMissingConversationProfiles(): Result<Unit> {
    // With no current scope no repository can be looked up, so the call fails early with
    // SDK_USER_SCOPE_NOT_READY.
    val scope = LDChatHelper.getCurrentScope()
      ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
    return try {
      val repository = LDChatHelper.getConversationRepository(scope) as LDConversationRepository
      // Example: two chats with "u1" and one with "" give ["u1"], since blanks are dropped and
      // duplicates merged.
      val missingUserIds = repository.getConversationModels()
        .asSequence()
        .filter { !it.isGroup }
        .filter { it.userProfile == null }
        .map(LDConversationModel::externalUserId)
        .filter(String::isNotBlank)
        .distinct()
        .toList()
      if (missingUserIds.isNotEmpty()) {
        // getOrThrow turns a failed sync into an exception, so the catch below returns it as this
        // call's failure.
        LDUserProfileManagerImpl.syncUserProfilesIfMissing(missingUserIds).getOrThrow()
      }
      Result.success(Unit)
    } catch (e: Throwable) {
      // 协程取消需要继续向上传递，不能包装成失败结果
      if (e is CancellationException) throw e
      Result.failure(e)
    }
  }
}
