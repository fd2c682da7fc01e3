package com.belnofen.office.android

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun appStarts() {
        assertTrue(RuntimeEnvironment.getApplication() is OneOfficeApp)
        assertTrue(RuntimeEnvironment.getApplication().getString(R.string.app_name) == "One Office")
    }
}
