/*
 * DisposableEffect result that, when the effect leaves composition or restarts, unregisters the
 * given observer from the owner's lifecycle.
 */
package com.valbelor.player.ui.screens

class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
