package com.britezo.sdk.common

import java.util.Locale

/**
 * Platform name and default locale tag, e.g. "en-US", fixed when first loaded.
 */
object LocaleInfo {
/** platform身份 */
val platform = "android"

/** 当前语言 */
val localeTag = Locale.getDefault().run { "$language-$country" }
}
