/*
 * Binds the settings screen's views to stored preferences and to the screens and dialogs they
 * open. Two switches read their state from Prefs and write each toggle straight back. The
 * recent-files limit row opens a single-choice picker, and its label is rewritten after each pick.
 * Clearing recent files asks for confirmation first. The premium row's label is recomputed from
 * Premium.isActive when the view is created, on each resume, and after either premium dialog
 * reports back.
 */
package com.belnofen.office.android.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.materialswitch.MaterialSwitch
import com.belnofen.office.android.AboutActivity
import com.belnofen.office.android.Prefs
import com.belnofen.office.android.PrivacyActivity
import com.belnofen.office.android.R
import com.belnofen.office.android.RecentStore
import com.belnofen.office.android.billing.Premium
import com.belnofen.office.android.billing.PremiumDialog

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()

        val swNight = view.findViewById<MaterialSwitch>(R.id.swNight)
        val swGrid = view.findViewById<MaterialSwitch>(R.id.swGrid)
        // Checked states are set before the listeners are attached, so loading the stored values
        // does not write them back to Prefs.
        swNight.isChecked = Prefs.nightDefault(ctx)
        swGrid.isChecked = Prefs.isGrid(ctx)
        swNight.setOnCheckedChangeListener { _, on ->
            Prefs.setNightDefault(ctx, on)
        }
        swGrid.setOnCheckedChangeListener { _, on ->
            Prefs.setGrid(ctx, on)
        }

        val rowPremium = view.findViewById<TextView>(R.id.rowPremium)
        // The Premium row and the Membership section are hidden; their handlers stay attached.
        view.findViewById<View>(R.id.sectionMembership).visibility = View.GONE
        rowPremium.visibility = View.GONE
        updatePremiumLabel(rowPremium)
        rowPremium.setOnClickListener {
            updatePremiumLabel(rowPremium)
            // The callback re-reads premium state once the dialog reports back, so the label
            // reflects any change made inside it.
            PremiumDialog.show(requireActivity()) {
                updatePremiumLabel(rowPremium)
            }
        }
        rowPremium.setOnLongClickListener {
            PremiumDialog.showDevActivation(requireActivity()) {
                updatePremiumLabel(rowPremium)
            }
            // Returning true consumes the long press, so the ordinary click handler does not also
            // run.
            true
        }

        val rowLimit = view.findViewById<TextView>(R.id.rowLimit)
        updateLimitLabel(rowLimit)
        rowLimit.setOnClickListener { chooseLimit(rowLimit) }

        view.findViewById<TextView>(R.id.rowClear).setOnClickListener {
            // RecentStore.clear runs only from the positive button; the negative button has a null
            // listener and simply closes the dialog.
            DialogViews.builder(ctx)
                .setTitle(R.string.clear_recent)
                .setMessage(R.string.clear_recent_confirm)
                .setPositiveButton(R.string.clear) { _, _ ->
                    RecentStore.clear(ctx)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        view.findViewById<TextView>(R.id.rowPrivacy).setOnClickListener {
            startActivity(Intent(ctx, PrivacyActivity::class.java))
        }

        view.findViewById<TextView>(R.id.rowAbout).setOnClickListener {
            startActivity(Intent(ctx, AboutActivity::class.java))
        }
    }

    override fun onResume()
    {
        super.onResume()
        // view is null when no view exists, and the safe calls then skip the refresh; otherwise
        // the label is recomputed on each return to this screen.
        view?.findViewById<TextView>(R.id.rowPremium)?.let(::updatePremiumLabel)
    }

    private fun updatePremiumLabel(tv: TextView)
    {
        val ctx = requireContext()
        tv.text = if (Premium.isActive(ctx))
        {
            getString(R.string.premium_title_active)
        }
        else
        {
            getString(R.string.row_premium)
        }
    }

    private fun updateLimitLabel(tv: TextView)
    {
        val ctx = requireContext()
        tv.text = getString(R.string.pref_recent_limit_value, Prefs.recentLimit(ctx))
    }

    private fun chooseLimit(row: TextView)
    {
        val ctx = requireContext()
        val options = intArrayOf(10, 20, 30, 50)
        val items = options.map { getString(R.string.pref_recent_limit_value, it) }.toTypedArray()
        // A stored limit not in options makes indexOfFirst return -1, which is raised to 0; for
        // example, a stored 25 preselects the first item, 10.
        val checked = options.indexOfFirst { it == Prefs.recentLimit(ctx) }.coerceAtLeast(0)
        DialogViews.builder(ctx)
            .setTitle(R.string.pref_recent_limit)
            .setSingleChoiceItems(items, checked) { di, which ->
                Prefs.setRecentLimit(ctx, options[which])
                updateLimitLabel(row)
                // Each tap saves the value and refreshes the row; dismiss is called here because
                // picking an item does not close the dialog.
                di.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
