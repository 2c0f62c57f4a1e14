/*
 * Supplies a fixed set of user reviews, each pairing an avatar image resource id with a name, a
 * channel label and the review text. The companion's list getter builds a new list of six entries
 * in a fixed order on every read.
 */
package com.rz.lib_user.entity

import com.rz.lib_user.R

/**
 * avatar holds a resource id from R.mipmap, not image data, while the three strings are literal
 * text rather than string resources.
 */
data class UserEvaluationEntity(val avatar: Int, val userName: String, val market: String, val evaluation: String) {
    companion object {
        /**
         * The getter has no backing field, so each access runs the body again: two reads give
         * separate lists, and edits to one never show up in the next.
         */
        val list: MutableList<UserEvaluationEntity>
            get() {
                val list = mutableListOf<UserEvaluationEntity>()
                // Callers see entries in this insertion order, with avatar_1 to avatar_6 matched
                // one to one.
                list.add(
                    UserEvaluationEntity(
                        R.mipmap.avatar_1,
                        "晨光用户",
                        "来自小米渠道",
                        "常用电工计算工具整理得很全，单相、三相和直流电流都能快速计算，单位切换后数值关系也不会乱。公式说明和输入提示放在一起，现场核算时比翻资料方便很多。"
                    )
                )
                list.add(
                    UserEvaluationEntity(
                        R.mipmap.avatar_2,
                        "蓝天用户",
                        "来自vivo渠道",
                        "资料库和接线图支持搜索，遇到记不准的符号、公式或接线方式可以马上查询。内容分类清楚，搜索结果能直接进入详情，对刚入行学习和日常复习都很实用。"
                    )
                )
                list.add(
                    UserEvaluationEntity(
                        R.mipmap.avatar_3,
                        "星河用户",
                        "来自vivo渠道",
                        "电路仿真是最惊喜的功能，可以添加、拖动、旋转元件并连接端口，接错导致短路时也会给出状态。先在手机上理解线路再动手操作，学习过程直观很多。"
                    )
                )
                list.add(
                    UserEvaluationEntity(
                        R.mipmap.avatar_4,
                        "青山用户",
                        "来自oppo渠道",
                        "题库既有随机练习也有专项练习，答完马上显示正误和解析，做错的题还能集中重练。复习不再只是看资料，能通过实际答题检查自己哪些知识点没有掌握。"
                    )
                )
                list.add(
                    UserEvaluationEntity(
                        R.mipmap.avatar_5,
                        "海风用户",
                        "来自华为渠道",
                        "工具、资料、题库和仿真放在一款应用里，工作时查数据，空闲时练题都能用。最近使用和本地作品会保留下来，下次打开可以直接接着处理，效率很高。"
                    )
                )
                list.add(
                    UserEvaluationEntity(
                        R.mipmap.avatar_6,
                        "白云用户",
                        "来自荣耀渠道",
                        "界面清爽，关键结果字号醒目，安全提醒也不会被藏在角落。很多能力离线就能使用，在地下室、工地等信号不稳定的环境里照样能查资料和做计算，是很靠谱的随身手册。"
                    )
                )
                // The caller owns the returned list and may change it freely.
                return list
            }
    }
}
