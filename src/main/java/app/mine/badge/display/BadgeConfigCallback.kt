/*
 * Handles the catalog config response for the badge display settings screen. On a 200 code with
 * data, it rebuilds the activity's medal list and marks each medal missing from the view model's
 * owned codes as expired. It then prunes selected codes to medals still present and rebuilds the
 * category tabs from categories that have badges. It writes straight into the activity's shared
 * state (imgDomain, medals, selectedCodes, selectedCategory) and ends with refreshBadges.
 */
package app.mine.badge.display

import android.view.View
import modules.base.lib.core.http.callback.ResponseCallback
import com.androidx.lv.base.bean.DisplayConfigBean
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.utils.SpUtils
import com.androidx.lv.base.utils.ToastUtils
import com.miveza.mh.databinding.ActivityBadgeDisplaySettingBinding
import com.miveza.mh.ui.mine.activity.BadgeCategory
import com.miveza.mh.ui.mine.activity.BadgeDisplaySettingActivity

class BadgeConfigCallback(
    private val activity: BadgeDisplaySettingActivity,
) : ResponseCallback<BaseRes<DisplayConfigBean>>("catalogConfig") {

    override fun onLvSuccess(res: BaseRes<DisplayConfigBean>?) {
        val response = res
        // A null response fails this check too, because null != 200, so it shows the fallback
        // toast and leaves state untouched.
        if (response?.code != 200) {
            ToastUtils.getInstance().showWrong(response?.msg ?: "徽章数据加载失败")
            return
        }
        val payload: DisplayConfigBean? = response.data
        // A 200 with no data returns silently and keeps any medals loaded earlier.
        if (payload == null) return
        // An empty or missing imgDomain in the payload falls back to the domain stored in SpUtils.
        activity.imgDomain = payload.imgDomain.orEmpty().ifEmpty {
            SpUtils.getInstance().getString("domain").orEmpty()
        }
        val ownedMedalCodes = activity.viewModel().ownedMedalCodes.orEmpty()
        activity.medals.clear()
        activity.medals.addAll(
            payload.config?.medals.orEmpty().mapNotNull { medal ->
                val medalCode = medal.medalCode.orEmpty()
                // Medals without a code are dropped, because the code is what ownership and
                // selection are matched on.
                if (medalCode.isEmpty()) {
                    null
                } else {
                    MedalBadge(
                        medalCode = medalCode,
                        medalName = medal.medalName.orEmpty(),
                        medalIcon = medal.medalIcon.orEmpty(),
                        category = medal.category,
                        obtainDesc = medal.obtainDesc.orEmpty(),
                        expired = medalCode !in ownedMedalCodes
                    )
                }
            }
        )
        // Drops selections whose medal is no longer in the reloaded list.
        activity.selectedCodes.retainAll(activity.medals.map { it.medalCode }.toSet())
        val entries = when {
            activity.medals.isEmpty() -> emptyList()
            else -> buildList {
                add(BadgeEntry("全部", BadgeCategory.ALL))
                if (activity.hasBadges(BadgeCategory.VIP)) add(BadgeEntry("会员特权", BadgeCategory.VIP))
                if (activity.hasBadges(BadgeCategory.EVENT)) add(BadgeEntry("活动限定", BadgeCategory.EVENT))
                if (activity.hasBadges(BadgeCategory.HONOR_CONSUMPTION)) add(BadgeEntry("荣耀成就消费", BadgeCategory.HONOR_CONSUMPTION))
                if (activity.hasBadges(BadgeCategory.CONTENT_ACHIEVEMENT)) add(BadgeEntry("内容成就", BadgeCategory.CONTENT_ACHIEVEMENT))
            }
        }
        val binding = activity.binding as ActivityBadgeDisplaySettingBinding
        binding.tabLayout.removeAllTabs()
        if (entries.isNotEmpty()) {
            binding.tabLayout.visibility = View.VISIBLE
            // Only the first tab added is marked selected, because tabCount is still 0 at that
            // point.
            entries.forEach { entry ->
                binding.tabLayout.addTab(binding.tabLayout.newTab().apply {
                    text = entry.name
                    tag = entry.category
                }, binding.tabLayout.tabCount == 0)
            }
            // Keep the previously selected category when it is still present, else fall back to the first tab
            val index = entries.indexOfFirst { it.category == activity.selectedCategory }.let { if (it < 0) 0 else it }
            activity.selectedCategory = entries[index].category
            binding.tabLayout.getTabAt(index)?.select()
        } else {
            binding.tabLayout.visibility = View.GONE
            activity.selectedCategory = BadgeCategory.ALL
            // With no tabs, this branch calls refreshList directly.
            activity.refreshList()
        }
        activity.refreshBadges()
    }
}
