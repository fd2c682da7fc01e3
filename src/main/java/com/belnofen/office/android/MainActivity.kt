/*
 * Hosts the three bottom tabs in one fragment container and keeps the tab highlight, the toolbar
 * and the shown fragment in step. Every tab change goes through switchTab, which records the tab,
 * recolours the bar, replaces the fragment and rebuilds the toolbar. After recreation the same
 * state is read back from the fragment already in the container. View intents carrying data are
 * routed to the home fragment, and the home overflow menu forwards its actions to that same
 * fragment.
 */
package com.belnofen.office.android

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.belnofen.office.android.ads.Ads
import com.belnofen.office.android.ads.AdsConsent
import com.belnofen.office.android.billing.Billing
import com.belnofen.office.android.ui.CaretMenu
import com.belnofen.office.android.ui.HomeFragment
import com.belnofen.office.android.ui.SettingsFragment
import com.belnofen.office.android.ui.ToolsFragment

class MainActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private val caretMenu by lazy { CaretMenu(this) }
    /**
     * Holds an R.id tab value such as R.id.tab_home, not a position; 0 means no tab has been
     * recorded, which is also what remains after recreation with an unrecognised fragment.
     */
    private var currentTab = 0
    /**
     * Rebuilt by updateToolbar each time the home tab is shown; the more-action callback reads
     * this field only when the menu opens, so it always sees the latest labels.
     */
    private var homeMenuItems: List<CaretMenu.Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        setupBottomBar()
        // Only the extra value TAB_TOOLS (2) opens the tools tab; a missing extra defaults to 0
        // and any other value falls back to home, so settings cannot be chosen this way.
        val startTab = if (intent.getIntExtra(EXTRA_TAB, 0) == TAB_TOOLS) {
            R.id.tab_tools
        } else {
            R.id.tab_home
        }
        // On a fresh start the fragment is created here; after recreation the fragment manager has
        // already restored the container, so only the tab field, highlight and toolbar are rebuilt
        // from it rather than adding another fragment.
        if (savedInstanceState == null) {
            switchTab(startTab)
        } else {
            val current = supportFragmentManager.findFragmentById(R.id.container)
            val tab = fragmentTab(current)
            if (tab != 0) {
                currentTab = tab
                updateTabStyle(tab)
                updateToolbar(tab)
            }
        }

        // Refresh billing status.
        Billing.refresh(this)
        // Show the consent form if needed, then start ads.
        AdsConsent.maybeShow(this) { Ads.ensureInit(this) }

        // Runs after the tab state is set up, so handleIntent can tell whether home is already
        // showing.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Storing the new intent keeps getIntent in line with the latest delivery instead of the
        // one that first launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Only ACTION_VIEW intents with a data Uri are acted on; anything else leaves the current
        // tab untouched.
        if (intent != null && intent.data != null && intent.action == Intent.ACTION_VIEW) {
            if (currentTab != R.id.tab_home) {
                switchTab(R.id.tab_home)
            }
            val home = supportFragmentManager.findFragmentById(R.id.container) as? HomeFragment
            // The intent is forwarded only when the container holds a HomeFragment that is
            // attached and has its view, so home.handleIntent never runs without a layout.
            if (home?.isAdded == true && home.view != null) {
                home.handleIntent(intent)
            }
        }
    }

    private fun setupBottomBar() {
        findViewById<View>(R.id.tabHome).setOnClickListener { switchTab(R.id.tab_home) }
        findViewById<View>(R.id.tabTools).setOnClickListener { switchTab(R.id.tab_tools) }
        findViewById<View>(R.id.tabSettings).setOnClickListener { switchTab(R.id.tab_settings) }
    }

    private fun updateTabStyle(itemId: Int) {
        val primary = ContextCompat.getColor(this, R.color.primary)
        val muted = ContextCompat.getColor(this, R.color.text_secondary)

        // Colours one tab's icon and label: the primary colour when its id equals itemId, the
        // secondary text colour otherwise, so a known tab id highlights exactly one of the three
        // tabs.
        fun apply(tabId: Int, iconId: Int, labelId: Int) {
            val selected = itemId == tabId
            val color = if (selected) primary else muted
            findViewById<ImageView>(iconId).setColorFilter(color)
            findViewById<TextView>(labelId).setTextColor(color)
        }

        apply(R.id.tab_home, R.id.iconHome, R.id.labelHome)
        apply(R.id.tab_tools, R.id.iconTools, R.id.labelTools)
        apply(R.id.tab_settings, R.id.iconSettings, R.id.labelSettings)
    }

    /**
     * Maps the fragment type back to its tab id; null or any other fragment gives 0, which
     * onCreate treats as leaving the state unchanged.
     */
    private fun fragmentTab(fragment: Fragment?): Int = when (fragment) {
        is ToolsFragment -> R.id.tab_tools
        is SettingsFragment -> R.id.tab_settings
        is HomeFragment -> R.id.tab_home
        else -> 0
    }

    private fun switchTab(itemId: Int) {
        currentTab = itemId
        updateTabStyle(itemId)
        // A new fragment instance is built on every switch, even for the tab already shown; any id
        // other than tools or settings yields home.
        val fragment = when (itemId) {
            R.id.tab_tools -> ToolsFragment()
            R.id.tab_settings -> SettingsFragment()
            else -> HomeFragment()
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commit()
        updateToolbar(itemId)
    }

    private fun updateToolbar(itemId: Int) {
        // Clearing first keeps repeated calls from stacking actions; only the home tab adds a menu
        // entry, so tools and settings end up with an empty menu.
        toolbar.menu.clear()
        when (itemId) {
            R.id.tab_home -> {
                toolbar.title = getString(R.string.app_name)
                toolbar.subtitle = getString(R.string.app_subtitle)
                val grid = Prefs.isGrid(this)
                // The toggle label names the layout not in use: with grid on it offers list,
                // otherwise grid.
                homeMenuItems = listOf(
                    CaretMenu.Item(
                        MENU_TOGGLE_VIEW,
                        getString(if (grid) R.string.switch_to_list else R.string.switch_to_grid)
                    ),
                    CaretMenu.Item(R.id.action_clear_recent, getString(R.string.clear_recent))
                )
                CaretMenu.addMoreAction(toolbar, MENU_MORE) { anchor ->
                    caretMenu.show(anchor, homeMenuItems) { item -> handleHomeMenuAction(item) }
                }
            }
            R.id.tab_tools -> {
                toolbar.title = getString(R.string.pdf_tools)
                toolbar.subtitle = getString(R.string.tools_subtitle_unlock)
            }
            R.id.tab_settings -> {
                toolbar.title = getString(R.string.settings)
                toolbar.subtitle = getString(R.string.settings_subtitle)
            }
        }
    }

    private fun handleHomeMenuAction(item: Int) {
        when (item) {
            MENU_TOGGLE_VIEW -> {
                currentHome()?.toggleLayout()
                // Rebuilding the home toolbar reads Prefs.isGrid again so the toggle label follows
                // the layout just changed.
                updateToolbar(R.id.tab_home)
            }
            R.id.action_clear_recent -> currentHome()?.confirmClear()
        }
    }

    /**
     * Returns null when the container holds another tab's fragment, in which case the menu actions
     * do nothing.
     */
    private fun currentHome(): HomeFragment? =
        supportFragmentManager.findFragmentById(R.id.container) as? HomeFragment

    companion object {
        const val EXTRA_TAB = "extra_tab"
        const val TAB_TOOLS = 2
        private const val MENU_MORE = 1002
        private const val MENU_TOGGLE_VIEW = 1001
    }
}
