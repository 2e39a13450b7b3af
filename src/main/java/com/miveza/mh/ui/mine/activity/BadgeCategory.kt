package com.miveza.mh.ui.mine.activity

/** The badge display tabs: all badges, then one tab per medal category. */
enum class BadgeCategory { ALL, VIP, EVENT, HONOR_CONSUMPTION, CONTENT_ACHIEVEMENT }
