/*
 * Four consecutive compile-time result codes, 6001 through 6004.
 */
package com.britezo.sdk.business

// 结果码常量
object ResultCodes {
    const val RESULT_CODE_FIRST = 6001

    const val RESULT_CODE_SECOND = 6002

    const val RESULT_CODE_THIRD = 6003

    const val RESULT_CODE_FOURTH = 6004
}
