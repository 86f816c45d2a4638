/*
 * Declares the app's backend HTTP API for Retrofit. Retrofit builds a proxy whose suspend methods
 * send each request to the annotated path, relative to the client's base URL, and decode the reply
 * into ApiResponse using the converter the Retrofit instance was given. Callers pass the
 * Authorization header value already formatted, because the interface adds no prefix or token
 * handling of its own. Most request bodies are loose string-keyed maps, so field names are fixed
 * only by the call sites. Endpoints such as bootstrap, version check and the novel catalogue take
 * no header, and adGate takes a nullable one.
 */
package com.alnovik.transfer.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /** 游客登录（免注册） */
    @POST("api/app/auth/guest")
    suspend fun guestLogin(@Body req: GuestReq): ApiResponse<AuthData>

    /** 手机号注册 */
    @POST("api/app/auth/phone/register")
    suspend fun phoneRegister(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<AuthData>

    /** 手机号登录 */
    @POST("api/app/auth/phone/login")
    suspend fun phoneLogin(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<AuthData>

    /** 微信登录 */
    @POST("api/app/auth/wechat")
    suspend fun wechatLogin(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<AuthData>

    /** 更新用户资料 */
    @POST("api/app/auth/profile")
    suspend fun updateProfile(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<AuthData>

    /** 注销账户，需登录令牌 */
    @POST("api/app/account/delete")
    suspend fun deleteAccount(@Header("Authorization") authorization: String): ApiResponse<Any?>

    /** 积分账户 */
    @GET("api/app/coin/account")
    suspend fun coinAccount(@Header("Authorization") authorization: String): ApiResponse<CoinAccount>

    /** 积分流水 */
    @GET("api/app/coin/ledger")
    suspend fun coinLedger(@Header("Authorization") authorization: String): ApiResponse<List<Map<String, Any?>>>

    /** 广告奖励落账 */
    @POST("api/app/earn/ad")
    suspend fun earnAd(
        @Header("Authorization") authorization: String,
        @Body req: EarnReq
    ): ApiResponse<Map<String, Any?>>

    /** 开屏拆红包落账 */
    @POST("api/app/earn/splash")
    suspend fun earnSplash(
        @Header("Authorization") authorization: String,
        @Body req: SplashEarnReq
    ): ApiResponse<Map<String, Any?>>

    /** 小说阅读奖励领取 */
    @POST("api/app/earn/novel")
    suspend fun earnNovel(
        @Header("Authorization") authorization: String,
        @Body req: SplashEarnReq
    ): ApiResponse<Map<String, Any?>>

    /** 上报观看历史 */
    @POST("api/app/history/report")
    suspend fun historyReport(
        @Header("Authorization") authorization: String,
        @Body req: HistoryReq
    ): ApiResponse<Map<String, Any?>>

    /** 观看历史列表 */
    @GET("api/app/history/list")
    suspend fun historyList(@Header("Authorization") authorization: String): ApiResponse<List<Map<String, Any?>>>

    /** 清空观看历史 */
    @POST("api/app/history/clear")
    suspend fun historyClear(@Header("Authorization") authorization: String): ApiResponse<Map<String, Any?>>

    /** 观看时长上报 */
    @POST("api/app/watch/report")
    suspend fun watchReport(
        @Header("Authorization") authorization: String,
        @Body req: WatchReportReq
    ): ApiResponse<WatchTodayData>

    /** 今日观看数据 */
    @GET("api/app/watch/today")
    suspend fun watchToday(@Header("Authorization") authorization: String): ApiResponse<WatchTodayData>

    /** 我的收藏列表 */
    @GET("api/app/favorite/list")
    suspend fun favorites(@Header("Authorization") authorization: String): ApiResponse<List<Map<String, Any?>>>

    /** 加入收藏 */
    @POST("api/app/favorite/add")
    suspend fun favoriteAdd(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Any?>

    /** 取消收藏 */
    @POST("api/app/favorite/remove")
    suspend fun favoriteRemove(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Any?>

    /** 清空收藏 */
    @POST("api/app/favorite/clear")
    suspend fun favoriteClear(@Header("Authorization") authorization: String): ApiResponse<Map<String, Any?>>

    /** 广告投放参数（token 可空） */
    @GET("api/app/ad/gate")
    suspend fun adGate(
        @Header("Authorization") authorization: String?
    ): ApiResponse<Map<String, Any?>>

    /** 设备画像上报 */
    @POST("api/app/ad/portrait")
    suspend fun devicePortrait(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 游戏广告落账前置 hold */
    @POST("api/app/ad/game-hold")
    suspend fun gameHold(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 游戏广告入账 */
    @POST("api/app/game/ad/commit")
    suspend fun gameAdCommit(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 游戏计时上报 */
    @POST("api/app/game/tick")
    suspend fun gameTick(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 投放漏斗上报 */
    @POST("api/app/ad/funnel")
    suspend fun adFunnel(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /**
     * 全量门户配置。
     * @param flavor APK 变体名，默认 "v1_home"。
     */
    @GET("api/app/bootstrap")
    suspend fun bootstrap(@Query("flavor") flavor: String = "v1_home"): ApiResponse<BootstrapData>

    /** 版本检查（versionCode=客户端版本号；flavor=APK 变体） */
    @GET("api/app/version/check")
    suspend fun checkUpdate(
        @Query("versionCode") versionCode: Int,
        @Query("flavor") flavor: String = ""
    ): ApiResponse<Map<String, Any?>>

    /** 每日签到 */
    @POST("api/app/checkin")
    suspend fun checkin(
        @Header("Authorization") authorization: String,
        @Body body: CheckinReq
    ): ApiResponse<Map<String, Any?>>

    /** 邀请码绑定上级 */
    @POST("api/app/team/bind")
    suspend fun bindInvite(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 我的团队 */
    @GET("api/app/team/mine")
    suspend fun myTeam(@Header("Authorization") authorization: String): ApiResponse<Map<String, Any?>>

    // ── 答题闯关
    /** 关卡状态 */
    @GET("api/app/riddle/state")
    suspend fun riddleState(@Header("Authorization") authorization: String): ApiResponse<Map<String, Any?>>

    /** 解锁关卡 */
    @POST("api/app/riddle/unlock")
    suspend fun riddleUnlock(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 作答 */
    @POST("api/app/riddle/answer")
    suspend fun riddleAnswer(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 打开关卡 */
    @POST("api/app/riddle/open")
    suspend fun riddleOpen(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 关卡分页列表（page+size） */
    @GET("api/app/riddle/levels")
    suspend fun riddleLevels(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): ApiResponse<Map<String, Any?>>

    /** CSJ 解锁广告绑定参数 */
    @GET("api/app/csj/unlock-bind-params")
    suspend fun unlockBindParams(
        @Header("Authorization") authorization: String
    ): ApiResponse<Map<String, Any?>>

    /** CSJ 解锁已绑定上报 */
    @POST("api/app/csj/unlock-bound")
    suspend fun unlockBound(@Header("Authorization") authorization: String): ApiResponse<Any?>

    // ── 提现
    /** 提现申请 */
    @POST("api/app/withdraw/apply")
    suspend fun withdrawApply(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    /** 提现记录列表 */
    @GET("api/app/withdraw/list")
    suspend fun withdrawList(
        @Header("Authorization") authorization: String
    ): ApiResponse<List<Map<String, Any?>>>

    // ── 消息中心
    /** 收件箱列表 */
    @GET("api/app/inbox/list")
    suspend fun inbox(
        @Header("Authorization") authorization: String
    ): ApiResponse<List<Map<String, Any?>>>

    // ── 福利
    /** 福利首页 */
    @GET("api/app/welfare/home")
    suspend fun welfareHome(
        @Header("Authorization") authorization: String
    ): ApiResponse<Map<String, Any?>>

    /** 领红包 */
    @POST("api/app/welfare/red-packet/claim")
    suspend fun claimRedPacket(
        @Header("Authorization") authorization: String,
        @Body body: RedPacketClaimReq
    ): ApiResponse<Map<String, Any?>>

    // ── 修改密码
    /** 登录后修改密码 */
    @POST("api/app/auth/password")
    suspend fun changePassword(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiResponse<Map<String, Any?>>

    // ── ks 竞价
    @POST("api/app/ks/bid")
    suspend fun ksBid(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>
    /**
     * Uses the same header and body shape as ksBid but posts to the bid/win path. The map values
     * are declared as Any rather than Any?, so a caller with no value for a field must leave the
     * key out of the map instead of putting a null in it.
     */
    @POST("api/app/ks/bid/win")
    suspend fun ksBidWin(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>
    /**
     * Counterpart of ksBidWin for the bid/loss path, with the same non-null map body and map
     * reply. The caller chooses the outcome by choosing which method to call.
     */
    @POST("api/app/ks/bid/loss")
    suspend fun ksBidLoss(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>
    /**
     * Posts to the ks reward bind path. The reply is declared as ApiResponse<Map<String, Any>>,
     * but callers reading a key must still handle its absence, because a map lookup returns null
     * for a missing key whatever the declared value type.
     */
    @POST("api/app/ks/reward/bind")
    suspend fun ksBind(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>

    // ── 站长
    @GET("api/app/leader/status")
    suspend fun leaderStatus(@Header("Authorization") auth: String): ApiResponse<Map<String, Any?>>

    /**
     * Takes only the token and sends no body, so the request carries no fields beyond the
     * Authorization header. leaderStatus is the matching read from the status path.
     */
    @POST("api/app/leader/apply")
    suspend fun leaderApply(@Header("Authorization") auth: String): ApiResponse<Map<String, Any?>>

    /** ylh 竞价 */
    @POST("api/app/ylh/bid")
    suspend fun ylhBid(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>

    /** ylh 竞价结果通知 */
    @POST("api/app/ylh/bid/notice")
    suspend fun ylhBidNotice(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>

    /** sig 奖励绑定 */
    @POST("api/app/sig/reward/bind")
    suspend fun sigBind(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any>>

    // ── 小说频道
    /** 阅读配置下发（无 token） */
    @GET("api/app/novel/edge")
    suspend fun novelEdge(): ApiResponse<Map<String, Any?>>

    /** 书源列表（无 token） */
    @GET("api/app/novel/sources")
    suspend fun novelSources(): ApiResponse<List<Map<String, Any?>>>

    /** 发音人列表（无 token） */
    @GET("api/app/novel/voices")
    suspend fun novelVoices(): ApiResponse<List<Map<String, Any?>>>

    /** 默认发音人（无 token） */
    @GET("api/app/novel/voice/default")
    suspend fun novelVoiceDefault(): ApiResponse<Map<String, Any?>>

    /** 小说收藏列表 */
    @GET("api/app/novel/favorite/list")
    suspend fun novelFavorites(@Header("Authorization") auth: String): ApiResponse<List<Map<String, Any?>>>

    /**
     * The body is a non-null map and the reply is typed ApiResponse<Any?>. The caller therefore
     * gets no typed data back and can rely only on what ApiResponse itself carries.
     */
    @POST("api/app/novel/favorite/add")
    suspend fun novelFavoriteAdd(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * Mirror of novelFavoriteAdd at the remove path, with the same body and reply types. Which
     * entry is targeted depends only on the map the caller builds.
     */
    @POST("api/app/novel/favorite/remove")
    suspend fun novelFavoriteRemove(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * Sends only the Authorization header and no body. Unlike the add and remove calls, it
     * declares a map as its reply data.
     */
    @POST("api/app/novel/favorite/clear")
    suspend fun novelFavoriteClear(@Header("Authorization") auth: String): ApiResponse<Map<String, Any?>>

    /** 阅读进度上报 */
    @POST("api/app/novel/history/report")
    suspend fun novelHistoryReport(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Any?>

    /**
     * Returns the novel reading history as a list of loose maps. novelHistoryReport writes
     * entries, and novelHistoryRemove and novelHistoryClear delete them, all authorized with the
     * same header value.
     */
    @GET("api/app/novel/history/list")
    suspend fun novelHistory(@Header("Authorization") auth: String): ApiResponse<List<Map<String, Any?>>>

    /**
     * Identifies the entries to drop by the non-null map body. Its reply is a map, unlike
     * novelFavoriteRemove, which returns ApiResponse<Any?>.
     */
    @POST("api/app/novel/history/remove")
    suspend fun novelHistoryRemove(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<Map<String, Any?>>

    /**
     * Sends no body, only the Authorization header, matching novelFavoriteClear in shape.
     */
    @POST("api/app/novel/history/clear")
    suspend fun novelHistoryClear(@Header("Authorization") auth: String): ApiResponse<Map<String, Any?>>

    // ── 意见反馈
    /** 提交意见 */
    @POST("api/app/suggestion")
    suspend fun submitSuggestion(@Header("Authorization") auth: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Map<String, Any?>>

    /** 我的意见 */
    @GET("api/app/suggestion/mine")
    suspend fun mySuggestions(@Header("Authorization") auth: String): ApiResponse<List<Map<String, Any?>>>
}
