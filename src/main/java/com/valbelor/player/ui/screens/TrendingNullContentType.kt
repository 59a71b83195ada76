/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.valbelor.player.ui.screens

internal val TrendingNullContentType: (Any) -> Nothing? = { null }
