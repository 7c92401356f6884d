package com.tallanex.webgame.databinding

import android.widget.ImageView

/** View binding of res/layout/layout_normal_web_title.xml, included as include_title. */
class LayoutNormalWebTitleBinding(val ivBack: ImageView)
