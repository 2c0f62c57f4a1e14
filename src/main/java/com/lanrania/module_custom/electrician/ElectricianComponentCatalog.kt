/*
 * Catalogs the components of an electrician simulator and answers lookups by symbol. Each entry
 * pairs a symbol and display name with an off image name, an on image name, an optional audio cue
 * name and three behaviour flags. Callers resolve a symbol through item(), or through the flag
 * helpers that wrap it, and then turn an image name into a mipmap id through imageResource(). The
 * object's properties are initialised in declaration order, so the symbol index is built from the
 * finished list.
 */
package com.lanrania.module_custom.electrician

import com.lanrania.module_custom.R
import java.util.Locale

/** Catalog of electrician simulator components, their state images and audio cues. */
object ElectricianComponentCatalog {
    /**
     * One catalog entry. imageOn defaults to imageOff, so single-image parts such as "L", "FU" or
     * "TR" look the same in both states. Omitted flags give a part that is not a load, cannot be
     * switched, and starts closed.
     */
    data class Item(
        val symbol: String,
        val name: String,
        val imageOff: String,
        val imageOn: String = imageOff,
        val audioCue: String? = null,
        val load: Boolean = false,
        val controllable: Boolean = false,
        val normallyClosed: Boolean = true
    )

    /**
     * Symbols in this list are the keys of bySymbol, so each must be unique. Every image name used
     * here needs an entry in imageResources for imageResource() to resolve it.
     */
    val items: List<Item> = listOf(
        Item("L", "火线电源", "comp_power_l"),
        Item("N", "零线", "comp_power_n"),
        Item("PE", "保护地线", "comp_power_pe"),
        Item("QF", "断路器", "comp_cb_0", "comp_cb_1", "comp_qj", controllable = true, normallyClosed = false),
        Item("FU", "熔断器", "comp_fuse_1p"),
        Item("RCD", "漏电保护器", "comp_rcd_2p_0", "comp_rcd_2p_1", "comp_qj", controllable = true, normallyClosed = false),
        Item("QS", "隔离开关", "comp_qs_3p_0", "comp_qs_3p_1", "comp_onoff_click", controllable = true, normallyClosed = false),
        Item("S", "开关", "comp_kk_1p_0", "comp_kk_1p_1", "comp_onoff_kk", controllable = true, normallyClosed = false),
        Item("SB", "按钮（教学保持）", "comp_sb_two_fh_0", "comp_sb_two_fh_1", "comp_onoff_click", controllable = true, normallyClosed = false),
        Item("KM", "交流接触器（教学手动）", "comp_km_cjx_0", "comp_km_cjx_1", "comp_km_va", controllable = true, normallyClosed = false),
        Item("KA", "中间继电器（教学手动）", "v2_comp_ka_8_points_0", "v2_comp_ka_8_points_1", "comp_krrj", controllable = true, normallyClosed = false),
        Item("KT", "时间继电器（教学手动）", "v2_comp_kt_power_on_delay_0", "v2_comp_kt_power_on_delay_1", "comp_dskg", controllable = true, normallyClosed = false),
        Item("FR", "热继电器", "v2_comp_fr_0", "v2_comp_fr_1", "comp_fr", controllable = true),
        Item("⊗", "照明灯", "comp_lamb_0", "comp_lamb_1", load = true),
        Item("LED", "绿色指示灯", "comp_led_green_0", "comp_led_green_1", load = true),
        Item("RLED", "红色指示灯", "comp_led_red_0", "comp_led_red_1", load = true),
        Item("M", "电动机", "comp_motor_dc", "comp_motor_turn1", "comp_motor_all", load = true),
        Item("BZ", "蜂鸣器", "comp_buzzer_0", "comp_buzzer_1", "comp_buzzer", load = true),
        Item("HEAT", "加热器", "comp_heating_off", "comp_heating_on", load = true),
        Item("SV", "电磁阀", "comp_solenoid_valve_1c_ac_off", "comp_solenoid_valve_1c_ac_on", "comp_zdz", load = true),
        Item("FLOAT", "浮球开关", "comp_float_switch_0", "comp_float_switch_1", "comp_ywjdq", controllable = true, normallyClosed = false),
        Item("MICRO", "行程开关", "comp_micro_switch_0", "comp_micro_switch_1", "comp_xckg", controllable = true, normallyClosed = false),
        Item("SSR", "固态继电器（教学手动）", "comp_ssr_0", "comp_ssr_1", controllable = true, normallyClosed = false),
        Item("TR", "变压器", "v3_comp_transformer")
    )

    /**
     * This must stay below items. Object properties initialise top to bottom, so moving it above
     * would index a list that is not yet set.
     */
    private val bySymbol = items.associateBy { it.symbol }

    /**
     * Returns null for any symbol not handled by the aliases below and not present in the list.
     */
    fun item(symbol: String): Item? {
        // "S1" and "S2" share the "S" entry, so the returned Item carries the symbol "S", not the
        // one asked for.
        if (symbol == "S1" || symbol == "S2") return bySymbol["S"]
        // L1 to L3 have no list entry. A fresh Item is built on every call, with default flags:
        // not a load, not controllable, closed.
        if (symbol == "L1" || symbol == "L2" || symbol == "L3") {
            // Locale.ROOT keeps the lowercasing the same under every device locale, so "L2" always
            // yields "l2".
            val normalized = symbol.lowercase(Locale.ROOT)
            // For example "L3" gives the image name "comp_power_l3", which imageResources maps.
            // Its off and on images are the same.
            return Item(symbol, "三相电源 $symbol", "comp_power_$normalized")
        }
        return bySymbol[symbol]
    }

    /**
     * Unknown symbols give null, and the == true comparison turns that into false.
     */
    fun isLoad(symbol: String): Boolean = item(symbol)?.load == true

    /**
     * Like isLoad, an unknown symbol reads as not controllable.
     */
    fun isControllable(symbol: String): Boolean = item(symbol)?.controllable == true

    /**
     * Only parts listed with normallyClosed = false start open. For example "QF" gives false,
     * while "FU", "TR", "L1" and unknown symbols give true.
     */
    fun defaultClosed(symbol: String): Boolean = item(symbol)?.normallyClosed ?: true

    /**
     * Recomputed on each read. It counts distinct off and on names across the list only, so an
     * entry whose two images share a name adds one. The synthesized L1 to L3 images are not
     * counted.
     */
    val mappedStateImageCount: Int get() = items.flatMap { listOf(it.imageOff, it.imageOn) }.distinct().size

    /** Returns the mipmap resource id for an image name, or null when the name is not mapped. */
    fun imageResource(name: String): Int? = imageResources[name]

    /**
     * Keys must match the image strings in items, and the ones item() builds for L1 to L3,
     * character for character. Audio cue names are not keys here, so passing one to
     * imageResource() returns null.
     */
    private val imageResources: Map<String, Int> = mapOf(
        "comp_power_l" to R.mipmap.eh_sim_comp_power_l,
        "comp_power_n" to R.mipmap.eh_sim_comp_power_n,
        "comp_power_pe" to R.mipmap.eh_sim_comp_power_pe,
        "comp_power_l1" to R.mipmap.eh_sim_comp_power_l1,
        "comp_power_l2" to R.mipmap.eh_sim_comp_power_l2,
        "comp_power_l3" to R.mipmap.eh_sim_comp_power_l3,
        "comp_cb_0" to R.mipmap.eh_sim_comp_cb_0,
        "comp_cb_1" to R.mipmap.eh_sim_comp_cb_1,
        "comp_fuse_1p" to R.mipmap.eh_sim_comp_fuse_1p,
        "comp_rcd_2p_0" to R.mipmap.eh_sim_comp_rcd_2p_0,
        "comp_rcd_2p_1" to R.mipmap.eh_sim_comp_rcd_2p_1,
        "comp_qs_3p_0" to R.mipmap.eh_sim_comp_qs_3p_0,
        "comp_qs_3p_1" to R.mipmap.eh_sim_comp_qs_3p_1,
        "comp_kk_1p_0" to R.mipmap.eh_sim_comp_kk_1p_0,
        "comp_kk_1p_1" to R.mipmap.eh_sim_comp_kk_1p_1,
        "comp_sb_two_fh_0" to R.mipmap.eh_sim_comp_sb_two_fh_0,
        "comp_sb_two_fh_1" to R.mipmap.eh_sim_comp_sb_two_fh_1,
        "comp_km_cjx_0" to R.mipmap.eh_sim_comp_km_cjx_0,
        "comp_km_cjx_1" to R.mipmap.eh_sim_comp_km_cjx_1,
        "v2_comp_ka_8_points_0" to R.mipmap.eh_sim_v2_comp_ka_8_points_0,
        "v2_comp_ka_8_points_1" to R.mipmap.eh_sim_v2_comp_ka_8_points_1,
        "v2_comp_kt_power_on_delay_0" to R.mipmap.eh_sim_v2_comp_kt_power_on_delay_0,
        "v2_comp_kt_power_on_delay_1" to R.mipmap.eh_sim_v2_comp_kt_power_on_delay_1,
        "v2_comp_fr_0" to R.mipmap.eh_sim_v2_comp_fr_0,
        "v2_comp_fr_1" to R.mipmap.eh_sim_v2_comp_fr_1,
        "comp_lamb_0" to R.mipmap.eh_sim_comp_lamb_0,
        "comp_lamb_1" to R.mipmap.eh_sim_comp_lamb_1,
        "comp_led_green_0" to R.mipmap.eh_sim_comp_led_green_0,
        "comp_led_green_1" to R.mipmap.eh_sim_comp_led_green_1,
        "comp_led_red_0" to R.mipmap.eh_sim_comp_led_red_0,
        "comp_led_red_1" to R.mipmap.eh_sim_comp_led_red_1,
        "comp_motor_dc" to R.mipmap.eh_sim_comp_motor_dc,
        "comp_motor_turn1" to R.mipmap.eh_sim_comp_motor_turn1,
        "comp_buzzer_0" to R.mipmap.eh_sim_comp_buzzer_0,
        "comp_buzzer_1" to R.mipmap.eh_sim_comp_buzzer_1,
        "comp_heating_off" to R.mipmap.eh_sim_comp_heating_off,
        "comp_heating_on" to R.mipmap.eh_sim_comp_heating_on,
        "comp_solenoid_valve_1c_ac_off" to R.mipmap.eh_sim_comp_solenoid_valve_1c_ac_off,
        "comp_solenoid_valve_1c_ac_on" to R.mipmap.eh_sim_comp_solenoid_valve_1c_ac_on,
        "comp_float_switch_0" to R.mipmap.eh_sim_comp_float_switch_0,
        "comp_float_switch_1" to R.mipmap.eh_sim_comp_float_switch_1,
        "comp_micro_switch_0" to R.mipmap.eh_sim_comp_micro_switch_0,
        "comp_micro_switch_1" to R.mipmap.eh_sim_comp_micro_switch_1,
        "comp_ssr_0" to R.mipmap.eh_sim_comp_ssr_0,
        "comp_ssr_1" to R.mipmap.eh_sim_comp_ssr_1,
        "v3_comp_transformer" to R.mipmap.eh_sim_v3_comp_transformer
    )
}
