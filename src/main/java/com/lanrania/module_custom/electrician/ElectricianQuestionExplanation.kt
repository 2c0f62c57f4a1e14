/*
 * Builds the explanation text shown for a quiz question. It picks one Chinese review note from
 * keywords found in the question, or else from the category, and joins it with the correct option
 * in a fixed template.
 */
package com.lanrania.module_custom.electrician

internal object ElectricianQuestionExplanation {
    fun build(
        question: String,
        correctOption: String,
        category: String
    ): String {
        // Branches are tried top to bottom and the first keyword hit wins, so a question
        // mentioning both 验电 and 接地 gets the outage note; the category is used only when no
        // keyword matches.
        val focus = when {
            question.containsAny("验电", "停电", "送电", "挂牌", "触电", "跨步电压") ->
                "停电作业应核对隔离、防反送电、验电、接地和标识，不能只凭开关位置或指示灯判断无电。"
            question.containsAny("接地", "接零", "保护线", "PE") ->
                "保护接地、保护接零和工作零线作用不同，应结合供电系统接地方式判断，保护线不得作为工作电流回路。"
            question.containsAny("三相", "功率", "功率因数") ->
                "三相有功功率通常按 √3×U×I×cosφ 核对，并区分线电压、相电压及负载连接方式。"
            question.containsAny("接触器", "继电器", "自锁", "互锁") ->
                "控制回路应区分线圈、主触点和辅助触点；自锁使用常开辅助触点，互锁需阻止相冲突线圈同时吸合。"
            question.containsAny("电动机", "电机", "星形", "三角形") ->
                "应结合铭牌电压、接法、启动方式和过载保护判断，改变接法前必须确认绕组额定电压。"
            question.containsAny("导线", "线径", "截面", "载流") ->
                "载流能力同时受导体材料、截面积、绝缘耐温、敷设方式、环境温度和并列根数影响。"
            question.containsAny("熔断器", "断路器", "空气开关", "漏电") ->
                "保护器件要同时核对额定电流、分断能力、动作特性和被保护线路条件，不能只比较额定电流。"
            question.containsAny("电容", "电感", "感抗", "容抗") ->
                "交流参数与频率相关；检修含电容的设备前还要执行放电并复核残余电压。"
            question.containsAny("欧姆", "电阻", "电流", "电压") ->
                "先确认题目给定量、单位和适用电路，再选择对应关系式；只有符合欧姆定律条件时才可使用 U＝IR。"
            category == "安全操作" ->
                "优先选择能建立明确安全边界、可验证且符合停送电程序的做法。"
            else ->
                "根据题干限定条件逐项排除，并与资料库中的同类知识点交叉核对。"
        }
        // A blank option, including one that is whitespace only, is replaced by the fixed
        // placeholder.
        val answer = correctOption.ifBlank { "以题库标注为准" }
        return "正确答案：$answer。复核要点：$focus 原历史题库未附逐题出处，现场应用请以现行规范和设备资料为准。"
    }

    private fun String.containsAny(vararg keywords: String): Boolean = keywords.any { contains(it) }
}
