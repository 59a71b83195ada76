/*
 * Supplies the Cast framework's options, naming the receiver application to launch, and adds no
 * extra session providers.
 */
package com.valbelor.player.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Google Cast OptionsProvider that tells the Cast SDK which receiver
 * application to use.
 */
class TitoCastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()
    }

    /**
     * Returning null adds no session providers beyond the Cast framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
