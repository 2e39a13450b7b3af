/*
 * Lets the user choose which owned medals to display. A tab sets selectedCategory and refreshList
 * redraws that category's medals; tapping a medal that has not expired toggles its code in
 * selectedCodes, and refreshBadges then redraws the chosen row. The owned medal codes are fetched
 * first and stored in BadgeViewModel, and only then is the catalogue requested through
 * BadgeConfigCallback, which is given this activity. Both lists are drawn from medals, so they
 * stay empty until medals is filled.
 */
package com.miveza.mh.ui.mine.activity

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.mine.badge.display.BadgeConfigCallback
import app.mine.badge.display.BadgeItem
import app.mine.badge.display.BadgeOrderComparator
import app.mine.badge.display.MedalBadge
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.ui.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.miveza.mh.R
import com.miveza.mh.databinding.ActivityBadgeDisplaySettingBinding
import com.miveza.mh.utils.apiPost
import modules.base.lib.core.http.callback.ResponseCallback

/** Which owned medals the user shows, chosen from the catalogue by category tab, in the order picked. */
class BadgeDisplaySettingActivity : BaseActivity<ActivityBadgeDisplaySettingBinding>() {
    class BadgeViewModel : ViewModel() {
        /**
         * This is null until the owned-medals request succeeds. Because it lives in the ViewModel,
         * it survives a configuration change.
         */
        var ownedMedalCodes: Collection<String>? = null
    }

    var imgDomain: String = ""
    val medals: MutableList<MedalBadge> = mutableListOf()
    /** The chosen medal codes, in the order they were chosen. */
    val selectedCodes: MutableCollection<String> = LinkedHashSet()
    var selectedCategory: BadgeCategory = BadgeCategory.ALL
    lateinit var badgeList: LinearLayout
    lateinit var selectedList: LinearLayout

    override fun getLayoutId(): Int = R.layout.activity_badge_display_setting

    /**
     * ViewModelProvider hands back the same instance for this activity on every call, so one call
     * can read what another call stored.
     */
    fun viewModel(): BadgeViewModel = ViewModelProvider(this)[BadgeViewModel::class.java]

    fun hasBadges(category: BadgeCategory): Boolean = medals.any { categoryOf(it) == category }

    /**
     * The medal's category string is matched to an enum name without regard to case. A name that
     * matches nothing gives null, so that medal is listed only under ALL.
     */
    private fun categoryOf(medal: MedalBadge) = BadgeCategory.values().firstOrNull { it.name.equals(medal.category, true) }

    override fun initView() {
        badgeList = findViewById(R.id.ll_badges)
        selectedList = findViewById(R.id.ll_selected_badges)
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Every tab must carry its BadgeCategory as its tag, because any other tag,
                // including null, makes this cast throw.
                selectedCategory = tab.tag as BadgeCategory
                refreshList()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        apiPost("/api/user/ownedMedals", emptyMap(), object : ResponseCallback<BaseRes<List<String>>>("ownedMedals") {
            override fun onLvSuccess(response: BaseRes<List<String>>) {
                viewModel().ownedMedalCodes = response.data
                // This request starts only after the owned codes are stored, so they are already
                // in the view model when the catalogue answer arrives.
                apiPost("/api/sys/catalogConfig", emptyMap(), BadgeConfigCallback(this@BadgeDisplaySettingActivity))
            }
        })
    }

    /** The medals of the selected tab; tapping an owned one adds it to (or takes it from) the shown badges. */
    fun refreshList() {
        badgeList.removeAllViews()
        medals.filter { selectedCategory == BadgeCategory.ALL || categoryOf(it) == selectedCategory }.forEach { medal ->
            badgeList.addView(TextView(this).apply {
                // An expired medal is shown in grey, with obtainDesc in full-width parentheses
                // after its name.
                text = if (medal.expired) "${medal.medalName}（${medal.obtainDesc}）" else medal.medalName
                setTextColor(getColor(if (medal.expired) R.color.color_666666 else R.color.white))
                setOnClickListener {
                    if (medal.expired) return@setOnClickListener
                    // This line toggles the code: remove returns true if the code was already
                    // chosen, so a second tap deselects it. A new code goes to the end of the
                    // LinkedHashSet, which keeps the order of picking.
                    if (!selectedCodes.remove(medal.medalCode)) selectedCodes.add(medal.medalCode)
                    refreshBadges()
                }
            })
        }
    }

    /** The shown badges, in the order chosen. */
    fun refreshBadges() {
        selectedList.removeAllViews()
        // Each index is the code's place in the pick order, counted before codes without a medal
        // are dropped. For example, with [a, x, b] and no medal for x, the items are a with 0 and
        // b with 2.
        selectedCodes.mapIndexedNotNull { index, code -> medals.firstOrNull { it.medalCode == code }?.let { BadgeItem(it, index) } }
            .sortedWith(BadgeOrderComparator<BadgeItem>())
            .forEach { item -> selectedList.addView(TextView(this).apply { text = item.badge.medalName; setTextColor(getColor(R.color.white)) }) }
    }
}
