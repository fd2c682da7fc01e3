/*
 * Shows the about screen; the toolbar's back arrow closes it, and one text line shows the app's
 * version name and package name.
 */
package com.belnofen.office.android

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Any lookup failure or a null version name falls back to 1.0.0.
        val version = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "1.0.0"

        findViewById<TextView>(R.id.version).text =
            getString(R.string.about_version, version, packageName)
    }
}
