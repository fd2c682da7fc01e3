// Part of the stand-in for the Pangle ad SDK (see TTAdSdk.kt): the mediation slot options that
// PangleProvider sets, which the stand-in accepts and ignores.
package com.bytedance.sdk.openadsdk.mediation.ad

class MediationAdSlot private constructor() {
    class Builder {
        fun setMuted(value: Boolean) = this
        fun setVolume(value: Float) = this
        fun setBidNotify(value: Boolean) = this
        fun setScenarioId(value: String) = this
        fun build() = MediationAdSlot()
    }
}
