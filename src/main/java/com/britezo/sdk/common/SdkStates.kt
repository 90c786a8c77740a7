/*
 * Process-wide atomic holders that ErrorReporter reads and writes; they start as null, null and
 * false until set.
 */
package com.britezo.sdk.common

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

// SDK 全局状态集中持有

internal val errorHandlerRef: AtomicRef<ErrorHandler?> = atomic(null)

internal val resolverRef: AtomicRef<((Int) -> String?)?> = atomic(null)

internal val debugFlag: AtomicBoolean = atomic(false)
