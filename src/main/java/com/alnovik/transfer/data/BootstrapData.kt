/*
 * Startup config that FeatureStore.applyBootstrap reads: flags (a JSON text), string maps of
 * switches, copy and tabs, and the ad plan list shared by AdPlan, SplashPlan and NovelFeedPlan.
 */
package com.alnovik.transfer.data

data class BootstrapData(
    val profileCode: String? = null,
    val flagsJson: String? = null,
    val feature: Map<String, String>? = null,
    val withdraw: Map<String, String>? = null,
    val coin: Map<String, String>? = null,
    val csj: Map<String, String>? = null,
    val welfare: Map<String, String>? = null,
    val checkin: Map<String, String>? = null,
    val adPrompt: Map<String, String>? = null,
    val copy: Map<String, String>? = null,
    val tabs: Map<String, String>? = null,
    /** 广告渠道计划：code/weight/rewardCodeId，splash*、novel* 各项 */
    val ads: List<Map<String, Any>>? = null,
    val splash: Map<String, String>? = null,
    val novel: Map<String, String>? = null,
)
