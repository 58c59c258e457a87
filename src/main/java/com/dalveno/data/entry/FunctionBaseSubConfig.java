/*
 * Serves as the common base for per-feature sub-configs, each of which handles its own binary form
 * through Externalizable. It also supplies two static tables that map feature names to integer
 * values. Each call builds a new HashMap, so a caller may change what it gets without affecting
 * later calls.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.util.HashMap;

public abstract class FunctionBaseSubConfig implements Externalizable {

    /**
     * These ten keys are exactly the names for which FunctionConfigEntry.readExternal and
     * parseSubConfig build a sub-config; a name added here needs matching branches there before it
     * can carry one.
     */
    public static HashMap<String, Integer> getDefaultSwitches() {
        HashMap<String, Integer> defaults = new HashMap<>();
        defaults.put("keywords_emoji", 1);
        defaults.put("ycup", 0);
        defaults.put("yc_howling", 1);
        defaults.put("yc_dailytrending", 1);
        defaults.put("yc_rate", 1);
        defaults.put("yc_guide_ycteam_local_msg", 1);
        defaults.put("yc_guide_local_notification", 1);
        defaults.put("yc_guide_in_callend", 1);
        defaults.put("yc_guide_discover_dialog", 1);
        defaults.put("yc_guide_discover_dialog_new_v1", 1);
        return defaults;
    }

    /**
     * Holds thirty-one names, each mapped to 0 or 1; none of them has a parsing branch in
     * FunctionConfigEntry.
     */
    public static HashMap<String, Integer> getRuleSwitches() {
        HashMap<String, Integer> ruleSwitches = new HashMap<>();
        ruleSwitches.put("yc_chatfun_callend_rule", 1);
        ruleSwitches.put("yc_snapfun_review_video_rule", 1);
        ruleSwitches.put("chat_room_config", 1);
        ruleSwitches.put("rule_richfun", 0);
        ruleSwitches.put("main_banner_new",0);
        ruleSwitches.put("yc_discovery_materiel_new",0);
        ruleSwitches.put("yc_tab_discovery_materiel",0);
        ruleSwitches.put("yc_rich_fun_main_tab_order",0);
        ruleSwitches.put("yc_huaweigame_rule",0);
        ruleSwitches.put("yc_thirdparty_urls",0);
        ruleSwitches.put("yc_yeecallteam_menu_rule_android",0);
        ruleSwitches.put("yc_duobao",0);
        ruleSwitches.put("yc_android_share_friend_settings",0);
        ruleSwitches.put("yc_friendguess",1);
        ruleSwitches.put("yc_tbh",1);
        ruleSwitches.put("yc_call_exception",0);
        ruleSwitches.put("yc_call_log",1);
        ruleSwitches.put("yc_wallet_transactions_activities",1);
        ruleSwitches.put("symbol_detail_banner_android",1);
        ruleSwitches.put("yc_rnnoise",1);
        ruleSwitches.put("yc_webcfg",0);
        ruleSwitches.put("yee_wallet",1);
        ruleSwitches.put("yc_callcfg",1);
        ruleSwitches.put("yc_wallet_sign_up",1);
        ruleSwitches.put("yc_group_discovery",0);
        ruleSwitches.put("yc_qr_code_domain_filter",0);
        ruleSwitches.put("yc_main_tab_order",1);
        ruleSwitches.put("yc_otc_invite",1);
        ruleSwitches.put("yc_otc",1);
        ruleSwitches.put("yc_add_token",0);
        ruleSwitches.put("yc_dreame",1);
        return ruleSwitches;
    }
}
