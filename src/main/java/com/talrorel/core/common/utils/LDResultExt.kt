/*
 * Runs suspend requests concurrently inside coroutineScope, each wrapped by toSafeResult so that
 * its exception becomes a failed Result instead of cancelling its siblings. The mergeResults
 * overloads return the first failure in argument order, or a success holding every value. The
 * mergeResultsOrNull overloads turn each failure into null. Every call returns only after all
 * started requests finish, because coroutineScope waits for its children.
 */
package com.talrorel.core.common.utils

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// ============================================
// Result 类型扩展
// ============================================

/**
 * 将可能抛出异常的方法包装成 Result
 */
suspend fun <T> toSafeResult(block: suspend () -> T): Result<T> = runCatching { block() }

// ============================================
// 合并 Result - 协程并发版本
// ============================================

/**
 * 合并两个 Result，如果都成功则返回 Pair，任一失败则返回失败的 Result
 */
suspend fun <T1, T2> mergeResults(
    request1: suspend () -> T1,
    request2: suspend () -> T2
): Result<Pair<T1, T2>> = coroutineScope {
    // Both requests start before either is awaited, so they run at the same time.
    val deferred1 = async { toSafeResult(request1) }
    val deferred2 = async { toSafeResult(request2) }

    val result1 = deferred1.await()
    // Even on this early return, coroutineScope still waits for request2 to finish, since its
    // exception is caught and never cancels the scope.
    result1.onFailure { return@coroutineScope Result.failure(it) }

    val result2 = deferred2.await()
    result2.onFailure { return@coroutineScope Result.failure(it) }

    // Both results are known successes here, so getOrThrow cannot throw.
    Result.success(result1.getOrThrow() to result2.getOrThrow())
}

/**
 * 合并三个 Result
 */
suspend fun <T1, T2, T3> mergeResults(
    request1: suspend () -> T1,
    request2: suspend () -> T2,
    request3: suspend () -> T3
): Result<Triple<T1, T2, T3>> = coroutineScope {
    val deferred1 = async { toSafeResult(request1) }
    val deferred2 = async { toSafeResult(request2) }
    val deferred3 = async { toSafeResult(request3) }

    val result1 = deferred1.await()
    result1.onFailure { return@coroutineScope Result.failure(it) }

    val result2 = deferred2.await()
    result2.onFailure { return@coroutineScope Result.failure(it) }

    val result3 = deferred3.await()
    result3.onFailure { return@coroutineScope Result.failure(it) }

    Result.success(Triple(result1.getOrThrow(), result2.getOrThrow(), result3.getOrThrow()))
}

/**
 * 合并多个相同类型的 Result（从列表）
 */
suspend fun <T> mergeResults(requests: Iterable<suspend () -> T>): Result<List<T>> = coroutineScope {
    // map starts every request before any await. An empty iterable gives a success holding an
    // empty list.
    val deferredResults = requests.map { request -> async { toSafeResult(request) } }
    val results = ArrayList<T>(deferredResults.size)
    for (deferred in deferredResults) {
        val result = deferred.await()
        // Failures are chosen by position, not by time: if requests 0 and 2 both fail, request 0's
        // error is returned even if request 2 failed first.
        result.onFailure { return@coroutineScope Result.failure(it) }
        results.add(result.getOrThrow())
    }
    Result.success(results)
}

// ============================================
// 带默认值的合并版本
// ============================================

/**
 * 合并两个 Result，失败的一项为 null
 */
suspend fun <T1, T2> mergeResultsOrNull(
    request1: suspend () -> T1,
    request2: suspend () -> T2
): Pair<T1?, T2?> = coroutineScope {
    val deferred1 = async { toSafeResult(request1) }
    val deferred2 = async { toSafeResult(request2) }
    
    // A request that succeeds with a null value looks the same here as one that failed.
    deferred1.await().getOrNull() to deferred2.await().getOrNull()
}

/**
 * 合并三个 Result，失败的一项为 null
 */
suspend fun <T1, T2, T3> mergeResultsOrNull(
    request1: suspend () -> T1,
    request2: suspend () -> T2,
    request3: suspend () -> T3
): Triple<T1?, T2?, T3?> = coroutineScope {
    val deferred1 = async { toSafeResult(request1) }
    val deferred2 = async { toSafeResult(request2) }
    val deferred3 = async { toSafeResult(request3) }
    
    Triple(
        deferred1.await().getOrNull(),
        deferred2.await().getOrNull(),
        deferred3.await().getOrNull()
    )
}

/**
 * 合并多个相同类型的 Result，失败时返回 null
 */
suspend fun <T> mergeResultsOrNull(requests: Iterable<suspend () -> T>): List<T?> = coroutineScope {
    val deferredResults = requests.map { request -> async { toSafeResult(request) } }
    // The output keeps input order, with one entry per request.
    deferredResults.map { it.await().getOrNull() }
}
