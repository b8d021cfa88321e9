/*
 * Lowercase region code constants plus a case-insensitive extension that checks a string against
 * any listed codes, returning false when none are passed.
 */
package com.zalsabex.sdk.networking.model

/**
 * Supported region codes.
 */
object LocaleRegion {
  const val US = "us"
  const val BR = "br"
  const val TR = "tr"
  const val KR = "kr"
  const val CN = "cn"
  const val VN = "vn"

  /**
   * Whether this string equals any of the given regions, ignoring case.
   */
  fun String.matchesAnyRegion(vararg regions: String): Boolean = regions.any { this.equals(it, ignoreCase = true) }
}
