package app.event

import com.androidx.lv.base.bean.CanWatchBean

/** Posted when the server has said whether video [videoId] may be watched. */
class CanWatchEvent(val canWatch: CanWatchBean, val videoId: Int)
