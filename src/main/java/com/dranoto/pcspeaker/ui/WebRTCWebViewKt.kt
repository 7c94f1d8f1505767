package com.dranoto.pcspeaker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, statically created composable lambdas used by the WebRTC web view UI.
internal object `ComposableSingletons$WebRTCWebViewKt` {
    /**
     * Each lambda is built once and shared, so callers get the same instance on every
     * recomposition; each key is distinct, and false leaves the lambda untracked.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1624899031, false, WebRTCWebViewLambda1) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(444756940, false, WebRTCWebViewLambda2) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1602289230, false, WebRTCWebViewLambda3) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike the three above, this content takes no RowScope receiver.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1928226067, false, WebRTCWebViewLambda4) as Function2<Composer, Int, Unit>
}
