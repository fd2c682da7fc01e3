package com.belnofen.office.android

import android.app.Application
import com.belnofen.office.android.ads.Ads
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * Each init is wrapped on its own, so a failure in PDFBox setup does not skip the ads warm-up.
 */
class OneOfficeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialise PDFBox resources; failures are ignored.
        runCatching { PDFBoxResourceLoader.init(applicationContext) }
        // Warm up ads; failures are ignored.
        runCatching { Ads.warmUp(applicationContext) }
    }
}
