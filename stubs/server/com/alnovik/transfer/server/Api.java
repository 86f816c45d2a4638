/*
 * The replacement backend's API: every endpoint of data/ApiService.kt except the novel catalogue ones
 * (ContentRoutes), over in-memory state. Users and tokens, coins with a ledger row per credit and
 * freeze, transaction ids credited once, daily check-in and red packets, withdrawals, team, inbox,
 * suggestions, leader, riddles, ad bids and notices, game holds, the ad gate, bootstrap config,
 * version check, drama and novel history and favorites. Handlers run one at a time under this lock.
 */
package com.alnovik.transfer.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class Api {
    interface Fn { Object call(User u, JsonObject b, Map<String, String> q); }

    static final class Refuse extends RuntimeException {
        final int code;
        Refuse(int code, String message) { super(message); this.code = code; }
    }

    static final class User {
        final long id;
        final String inviteCode;
        int type = 1;
        String token, guestId, phone, password, nickname, payoutName, payoutAccount, openid, leader;
        long deviceId, available, frozen, totalEarned;
        User inviter;
        boolean unlockBound;
        final List<Map<String, Object>> ledger = new ArrayList<>(), inbox = new ArrayList<>(),
                suggestions = new ArrayList<>(), withdrawals = new ArrayList<>();
        final Map<String, JsonObject> history = new LinkedHashMap<>(), favorites = new LinkedHashMap<>(),
                novelHistory = new LinkedHashMap<>(), novelFavorites = new LinkedHashMap<>();
        final Map<String, JsonObject> records = new HashMap<>(); // portrait, ks bind
        final Map<String, long[]> funnel = new HashMap<>();
        // daily counters, reset when the day changes
        LocalDate day;
        boolean checkedIn;
        final Set<Integer> packets = new HashSet<>();
        int adCredits, watchSeconds, episodes, gameSeconds;
        // riddles: cleared levels, highest open level, level in play
        final Set<Integer> cleared = new TreeSet<>();
        int unlocked = 1, level = 1;
        String holdToken, holdNetwork;

        User(long id, String inviteCode) { this.id = id; this.inviteCode = inviteCode; }
    }

    static final class Bid {
        final String no, net, kind, token;
        final long userId;
        final int price;
        String state = "open";
        final List<JsonObject> notices = new ArrayList<>();
        Bid(String no, String net, String kind, String token, long userId, int price) {
            this.no = no; this.net = net; this.kind = kind; this.token = token; this.userId = userId; this.price = price;
        }
    }

    // coins per credit
    static final int CHECKIN = 100, RED_PACKET = 30, SPLASH = 20, NOVEL = 10, AD = 50, PACKET_SLOTS = 5;
    static final long RATE_W = 10000; // coins per yuan
    static final BigDecimal MIN_YUAN = new BigDecimal("0.3"), FEE_RATE = BigDecimal.ZERO, FEE_WAIVE = BigDecimal.ZERO;
    static final String[][] RIDDLES = {
        {"麻屋子，红帐子，里面住着个白胖子。（打一食物）", "花生", "花生", "大蒜", "核桃", "栗子"},
        {"千条线，万条线，掉到水里看不见。（打一自然现象）", "雨", "雪", "雨", "风", "雾"},
        {"身穿绿衣裳，肚里水汪汪，生的子儿多，个个黑脸膛。（打一水果）", "西瓜", "葡萄", "黄瓜", "西瓜", "南瓜"},
        {"虽有四只脚，自己不会走，有面没有口。（打一家具）", "桌子", "椅子", "床", "柜子", "桌子"},
        {"一物生来真奇怪，肚皮底下长口袋。（打一动物）", "袋鼠", "熊猫", "袋鼠", "考拉", "松鼠"},
    };

    private final ReplacementServer server;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>(), guests = new HashMap<>(), phones = new HashMap<>(),
            invites = new HashMap<>(), openids = new HashMap<>();
    private final Map<String, Long> devices = new HashMap<>();
    private final Map<String, Bid> bids = new HashMap<>();
    private final Map<String, Long> sigTokens = new HashMap<>();
    private final Set<String> credited = new HashSet<>();
    private long seq = 10000;

    Api(ReplacementServer server) { this.server = server; }

    void install(HttpServer http) {
        // auth and account
        route(http, "POST", "api/app/auth/guest", false, this::guest);
        route(http, "POST", "api/app/auth/phone/register", false, this::register);
        route(http, "POST", "api/app/auth/phone/login", false, this::phoneLogin);
        route(http, "POST", "api/app/auth/wechat", false, this::wechat);
        route(http, "POST", "api/app/auth/profile", true, this::profile);
        route(http, "POST", "api/app/auth/password", true, this::password);
        route(http, "POST", "api/app/account/delete", true, this::deleteAccount);
        // coins, earning, welfare
        route(http, "GET", "api/app/coin/account", true, (u, b, q) -> account(u));
        route(http, "GET", "api/app/coin/ledger", true, (u, b, q) -> u.ledger);
        route(http, "POST", "api/app/earn/ad", true, this::earnAd);
        route(http, "POST", "api/app/game/ad/commit", true, this::earnAd);
        route(http, "POST", "api/app/earn/splash", true, this::earnSplash);
        route(http, "POST", "api/app/earn/novel", true, this::earnNovel);
        route(http, "POST", "api/app/checkin", true, this::checkin);
        route(http, "GET", "api/app/welfare/home", true, this::welfareHome);
        route(http, "POST", "api/app/welfare/red-packet/claim", true, this::redPacket);
        route(http, "POST", "api/app/withdraw/apply", true, this::withdraw);
        route(http, "GET", "api/app/withdraw/list", true, (u, b, q) -> u.withdrawals);
        route(http, "POST", "api/app/watch/report", true, this::watchReport);
        route(http, "GET", "api/app/watch/today", true, (u, b, q) -> watchToday(u));
        // drama history and favorites
        route(http, "POST", "api/app/history/report", true, (u, b, q) -> upsert(u.history, str(b, "dramaId"), b));
        route(http, "GET", "api/app/history/list", true, (u, b, q) -> rows(u.history));
        route(http, "POST", "api/app/history/clear", true, (u, b, q) -> cleared(u.history));
        route(http, "GET", "api/app/favorite/list", true, (u, b, q) -> rows(u.favorites));
        route(http, "POST", "api/app/favorite/add", true, (u, b, q) -> upsert(u.favorites, str(b, "dramaId"), b));
        route(http, "POST", "api/app/favorite/remove", true, (u, b, q) -> removed(u.favorites, str(b, "dramaId")));
        route(http, "POST", "api/app/favorite/clear", true, (u, b, q) -> cleared(u.favorites));
        // novel history and favorites, keyed by source and book
        route(http, "POST", "api/app/novel/history/report", true, (u, b, q) -> upsert(u.novelHistory, bookKey(b), b));
        route(http, "GET", "api/app/novel/history/list", true, (u, b, q) -> rows(u.novelHistory));
        route(http, "POST", "api/app/novel/history/remove", true, (u, b, q) -> removed(u.novelHistory, bookKey(b)));
        route(http, "POST", "api/app/novel/history/clear", true, (u, b, q) -> cleared(u.novelHistory));
        route(http, "GET", "api/app/novel/favorite/list", true, (u, b, q) -> rows(u.novelFavorites));
        route(http, "POST", "api/app/novel/favorite/add", true, (u, b, q) -> upsert(u.novelFavorites, bookKey(b), b));
        route(http, "POST", "api/app/novel/favorite/remove", true, (u, b, q) -> removed(u.novelFavorites, bookKey(b)));
        route(http, "POST", "api/app/novel/favorite/clear", true, (u, b, q) -> cleared(u.novelFavorites));
        // ads
        route(http, "GET", "api/app/ad/gate", true, (u, b, q) -> gate(u));
        route(http, "POST", "api/app/ad/portrait", true, (u, b, q) -> record(u, "portrait", b));
        route(http, "POST", "api/app/ad/game-hold", true, this::gameHold);
        route(http, "POST", "api/app/game/tick", true, this::gameTick);
        route(http, "POST", "api/app/ad/funnel", true, this::funnel);
        route(http, "POST", "api/app/ks/bid", true, this::ksBid);
        route(http, "POST", "api/app/ks/bid/win", true, (u, b, q) -> ksResult(u, b, "win"));
        route(http, "POST", "api/app/ks/bid/loss", true, (u, b, q) -> ksResult(u, b, "loss"));
        route(http, "POST", "api/app/ks/reward/bind", true, (u, b, q) -> record(u, "ksBind", b));
        route(http, "POST", "api/app/ylh/bid", true, this::ylhBid);
        route(http, "POST", "api/app/ylh/bid/notice", true, this::ylhNotice);
        route(http, "POST", "api/app/sig/reward/bind", true, this::sigBind);
        route(http, "GET", "api/app/csj/unlock-bind-params", true, (u, b, q) ->
                map("configured", true, "params", "uid=" + u.id + "&nonce=" + hex(8)));
        route(http, "POST", "api/app/csj/unlock-bound", true, (u, b, q) -> { u.unlockBound = true; return map("ok", true); });
        // config and update
        route(http, "GET", "api/app/bootstrap", false, (u, b, q) -> bootstrap());
        route(http, "GET", "api/app/version/check", false, this::version);
        http.createContext("/download/", this::apk);
        // team, leader, inbox, suggestions
        route(http, "POST", "api/app/team/bind", true, this::bindInvite);
        route(http, "GET", "api/app/team/mine", true, this::team);
        route(http, "GET", "api/app/leader/status", true, (u, b, q) -> leader(u));
        route(http, "POST", "api/app/leader/apply", true, this::leaderApply);
        route(http, "GET", "api/app/inbox/list", true, (u, b, q) -> u.inbox);
        route(http, "POST", "api/app/suggestion", true, this::suggest);
        route(http, "GET", "api/app/suggestion/mine", true, (u, b, q) -> u.suggestions);
        // riddles
        route(http, "GET", "api/app/riddle/state", true, (u, b, q) -> riddleState(u));
        route(http, "POST", "api/app/riddle/open", true, this::riddleOpen);
        route(http, "POST", "api/app/riddle/answer", true, this::riddleAnswer);
        route(http, "POST", "api/app/riddle/unlock", true, this::riddleUnlock);
        route(http, "GET", "api/app/riddle/levels", true, this::riddleLevels);
    }

    private void route(HttpServer http, String method, String path, boolean auth, Fn fn) {
        http.createContext("/" + path, ex -> {
            try {
                if (!ex.getRequestURI().getPath().equals("/" + path)) { ReplacementServer.send(ex, 404, null, new byte[0]); return; }
                if (!ex.getRequestMethod().equals(method)) { ReplacementServer.send(ex, 405, null, new byte[0]); return; }
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement el = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw);
                JsonObject body = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
                if (el.isJsonPrimitive()) body.add("value", el); // a bare string body (team bind)
                Object data;
                synchronized (this) {
                    String token = ex.getRequestHeaders().getFirst("Authorization");
                    User u = auth || tokens.containsKey(bare(token)) ? user(token) : null; // register reads the guest's token
                    data = fn.call(u, body, ReplacementServer.query(ex));
                }
                ReplacementServer.json(ex, data);
            } catch (Refuse r) {
                ReplacementServer.envelope(ex, r.code, r.getMessage(), null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ReplacementServer.envelope(ex, 500, "服务异常：" + e, null);
            }
        });
    }

    // ---- users and auth

    private static String bare(String authorization) {
        return authorization == null ? "" : authorization.replaceFirst("^Bearer\\s*", "").trim();
    }

    private User user(String authorization) {
        User u = tokens.get(bare(authorization));
        if (u == null) throw new Refuse(401, "请先登录");
        LocalDate today = LocalDate.now(server.clock);
        if (!today.equals(u.day)) {
            u.day = today;
            u.checkedIn = false;
            u.packets.clear();
            u.adCredits = u.watchSeconds = u.episodes = u.gameSeconds = 0;
        }
        return u;
    }

    private User create() {
        String code;
        do code = hex(3).toUpperCase(); while (invites.containsKey(code));
        User u = new User(++seq, code);
        u.nickname = "游客" + u.id;
        users.put(u.id, u);
        invites.put(code, u);
        u.inbox.add(map("id", u.id, "title", "欢迎", "content", "欢迎来到观香，看短剧、读小说都能领金币。", "createdAt", now()));
        return u;
    }

    private Object login(User u, String deviceCode) {
        if (deviceCode != null) u.deviceId = devices.computeIfAbsent(deviceCode, k -> (long) devices.size() + 1);
        if (u.token == null) { u.token = hex(16); tokens.put(u.token, u); }
        return auth(u);
    }

    private Map<String, Object> auth(User u) {
        return map("token", u.token, "userId", u.id, "userType", u.type, "inviteCode", u.inviteCode,
                "guestId", u.guestId, "coin", account(u), "deviceId", u.deviceId > 0 ? u.deviceId : null,
                "nickname", u.nickname, "phone", u.phone, "payoutName", u.payoutName, "payoutAccount", u.payoutAccount);
    }

    private Object guest(User none, JsonObject b, Map<String, String> q) {
        String deviceCode = str(b, "deviceCode");
        String key = blank(str(b, "guestId")) ? deviceCode : str(b, "guestId");
        User u = key == null ? null : guests.get(key);
        if (u == null) {
            u = create();
            u.guestId = blank(key) ? hex(16) : key;
            guests.put(u.guestId, u);
        }
        return login(u, blank(deviceCode) ? u.guestId : deviceCode);
    }

    private Object register(User u, JsonObject b, Map<String, String> q) {
        String phone = need(b, "phone", "请输入手机号"), pw = need(b, "password", "请输入密码");
        if (!phone.matches("1\\d{10}")) throw new Refuse(1, "手机号格式不对");
        if (pw.length() < 6) throw new Refuse(1, "密码至少 6 位");
        if (phones.containsKey(phone)) throw new Refuse(1, "该手机号已注册，请直接登录");
        if (u == null || u.type != 1) u = create();
        else guests.remove(u.guestId); // the guest becomes this phone user; a later guest login starts afresh
        u.type = 2;
        u.phone = phone;
        u.password = pw;
        if (!blank(str(b, "nickname"))) u.nickname = str(b, "nickname");
        phones.put(phone, u);
        return login(u, str(b, "deviceCode"));
    }

    private Object phoneLogin(User none, JsonObject b, Map<String, String> q) {
        User u = phones.get(need(b, "phone", "请输入手机号"));
        if (u == null || !u.password.equals(str(b, "password"))) throw new Refuse(1, "手机号或密码不对");
        tokens.remove(u.token);
        u.token = null;
        return login(u, str(b, "deviceCode"));
    }

    private Object wechat(User none, JsonObject b, Map<String, String> q) {
        String id = blank(str(b, "unionid")) ? need(b, "openid", "缺少 openid") : str(b, "unionid");
        User u = openids.get(id);
        if (u == null) {
            u = create();
            u.type = 2;
            u.openid = id;
            if (!blank(str(b, "nickname"))) u.nickname = str(b, "nickname");
            User inviter = invites.get(str(b, "inviteCode"));
            if (inviter != null && inviter != u) u.inviter = inviter;
            openids.put(id, u);
        }
        return login(u, str(b, "deviceCode"));
    }

    private Object profile(User u, JsonObject b, Map<String, String> q) {
        if (b.has("nickname")) {
            String n = str(b, "nickname");
            if (blank(n) || n.length() > 20) throw new Refuse(1, "昵称需 1-20 个字");
            u.nickname = n;
        }
        if (b.has("payoutName")) u.payoutName = str(b, "payoutName");
        if (b.has("payoutAccount")) u.payoutAccount = str(b, "payoutAccount");
        return auth(u);
    }

    private Object password(User u, JsonObject b, Map<String, String> q) {
        if (u.password == null) throw new Refuse(1, "请先用手机号登录");
        if (!u.password.equals(str(b, "oldPassword"))) throw new Refuse(1, "当前密码不对");
        String next = need(b, "newPassword", "请输入新密码");
        if (next.length() < 6) throw new Refuse(1, "新密码至少 6 位");
        u.password = next;
        return map("ok", true);
    }

    private Object deleteAccount(User u, JsonObject b, Map<String, String> q) {
        users.remove(u.id);
        tokens.remove(u.token);
        guests.remove(u.guestId);
        if (u.phone != null) phones.remove(u.phone);
        if (u.openid != null) openids.remove(u.openid);
        invites.remove(u.inviteCode);
        return null;
    }

    // ---- coins

    private Map<String, Object> account(User u) {
        return map("available", u.available, "frozen", u.frozen, "totalEarned", u.totalEarned);
    }

    /** The list screens print amounts as received, so they go out as strings (a number reads 50.0 there). */
    private void ledger(User u, int direction, String biz, long amount) {
        u.ledger.add(0, map("id", u.ledger.size() + 1, "direction", direction, "bizType", biz, "amount", String.valueOf(amount),
                "availableAfter", String.valueOf(u.available), "frozenAfter", u.frozen, "createdAt", now()));
    }

    /** Credits once per id; a repeat is refused. Answers the gain with the new balance. */
    private Map<String, Object> credit(User u, String id, String biz, long coins) {
        if (blank(id)) throw new Refuse(1, "缺少交易号");
        if (!credited.add(id)) throw new Refuse(2, "该奖励已发放，请勿重复领取");
        u.available += coins;
        u.totalEarned += coins;
        ledger(u, 1, biz, coins);
        return map("ok", true, "userCoin", coins, "account", account(u));
    }

    private Map<String, Object> adCredit(User u, String id, String biz, long coins) {
        if (!adsOpen(u)) throw new Refuse(3, "今日广告奖励已达上限，明天再来");
        Map<String, Object> r = credit(u, id, biz, coins);
        u.adCredits++;
        r.putAll(gate(u));
        return r;
    }

    private Object earnAd(User u, JsonObject b, Map<String, String> q) {
        String type = blank(str(b, "adType")) ? "game_reward" : str(b, "adType"); // game/ad/commit sends none
        Map<String, Object> r = adCredit(u, str(b, "transId"), "ad_" + type, AD);
        if ("true".equals(str(b, "gameCommit"))) dropHold(u); // the game reward consumes its hold
        return r;
    }

    private Object earnSplash(User u, JsonObject b, Map<String, String> q) {
        String id = blank(str(b, "impressionId")) ? str(b, "bidNo") : str(b, "impressionId");
        return adCredit(u, id, "ad_splash", SPLASH);
    }

    private Object earnNovel(User u, JsonObject b, Map<String, String> q) {
        return novelCredit(u, str(b, "impressionId"));
    }

    /** The novel feed reads {ok:false} as a final no, so a repeat answers that instead of a code. */
    private Object novelCredit(User u, String id) {
        if (!blank(id) && credited.contains(id)) return map("ok", false, "reason", "该奖励已发放");
        Map<String, Object> r = adCredit(u, id, "ad_novel", NOVEL);
        r.put("eventNo", "N" + hex(8));
        return r;
    }

    private Object checkin(User u, JsonObject b, Map<String, String> q) {
        if (u.checkedIn) throw new Refuse(1, "今日已签到");
        Map<String, Object> r = credit(u, str(b, "transId"), "checkin", CHECKIN); // the served config requires the ad
        u.checkedIn = true;
        r.put("checkedInToday", true);
        return r;
    }

    private Object welfareHome(User u, JsonObject b, Map<String, String> q) {
        List<Map<String, Object>> messages = new ArrayList<>();
        messages.add(map("id", "welcome", "type", "text", "from", "观香小助手",
                "content", u.checkedIn ? "今天已签到，记得来拆红包。" : "看一段广告就能签到领金币。"));
        for (int slot = 1; slot <= PACKET_SLOTS; slot++) {
            boolean claimed = u.packets.contains(slot);
            messages.add(map("id", "rp" + slot, "type", "red_packet", "from", "观香小助手", "title", "金币红包",
                    "content", "第 " + slot + " 个红包", "slotNo", slot, "claimed", claimed, "coin", claimed ? RED_PACKET : null));
        }
        return map("groupName", "观香福利群", "checkedInToday", u.checkedIn, "redPacketRemaining", PACKET_SLOTS - u.packets.size(),
                "redPacketVisible", PACKET_SLOTS, "redPacketDailyMax", PACKET_SLOTS, "checkinRequireAd", true,
                "account", account(u), "messages", messages);
    }

    private Object redPacket(User u, JsonObject b, Map<String, String> q) {
        int slot = (int) num(b, "slotNo", 0);
        if (slot < 1 || slot > PACKET_SLOTS) throw new Refuse(1, "没有这个红包");
        if (u.packets.contains(slot)) throw new Refuse(1, "这个红包已领过");
        Map<String, Object> r = credit(u, str(b, "transId"), "red_packet", RED_PACKET);
        u.packets.add(slot);
        r.put("redPacketRemaining", PACKET_SLOTS - u.packets.size());
        r.put("tip", "红包已存入金币");
        return r;
    }

    private Object withdraw(User u, JsonObject b, Map<String, String> q) {
        long coins = num(b, "coinAmount", 0);
        BigDecimal yuan = BigDecimal.valueOf(coins).divide(BigDecimal.valueOf(RATE_W), 4, RoundingMode.DOWN);
        if (coins <= 0 || yuan.compareTo(MIN_YUAN) < 0) throw new Refuse(1, "最低提现 " + MIN_YUAN + " 元（" + MIN_YUAN.multiply(BigDecimal.valueOf(RATE_W)).intValue() + " 金币）");
        if (coins > u.available) throw new Refuse(1, "金币不足");
        BigDecimal fee = yuan.multiply(FEE_RATE).setScale(4, RoundingMode.HALF_UP);
        if (fee.compareTo(FEE_WAIVE) < 0) fee = BigDecimal.ZERO;
        u.available -= coins;
        u.frozen += coins;
        ledger(u, 3, "withdraw_freeze", coins);
        String orderNo = "W" + System.currentTimeMillis() + hex(2);
        u.withdrawals.add(0, map("orderNo", orderNo, "status", 0, "coinAmount", String.valueOf(coins),
                "netYuan", yuan.subtract(fee).setScale(2, RoundingMode.DOWN).toPlainString(), "createdAt", now()));
        u.inbox.add(0, map("id", orderNo, "title", "提现申请已提交", "content", "申请 " + coins + " 金币提现，审核后打款。", "createdAt", now()));
        return map("ok", true, "orderNo", orderNo, "account", account(u));
    }

    private Map<String, Object> watchToday(User u) {
        Map<String, Object> r = map("watchSeconds", u.watchSeconds, "episodeCount", u.episodes, "statDate", u.day.toString(),
                "gameSeconds", u.gameSeconds, "usedSeconds", u.watchSeconds + u.gameSeconds);
        r.putAll(gate(u));
        return r;
    }

    private Object watchReport(User u, JsonObject b, Map<String, String> q) {
        u.watchSeconds += (int) Math.max(0, Math.min(600, num(b, "seconds", 0)));
        u.episodes += (int) Math.max(0, Math.min(20, num(b, "episodes", 0)));
        return watchToday(u);
    }

    // ---- history and favorites

    private Object upsert(Map<String, JsonObject> rows, String key, JsonObject b) {
        if (blank(key)) throw new Refuse(1, "缺少编号");
        JsonObject row = rows.remove(key);
        if (row == null) row = new JsonObject();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) row.add(e.getKey(), e.getValue());
        if (b.has("dramaId")) row.addProperty("dramaId", key); // a string, as the app prints it
        row.addProperty("updatedAt", now());
        rows.put(key, row); // newest last in the map, first in the list
        return map("ok", true);
    }

    private static List<JsonObject> rows(Map<String, JsonObject> rows) {
        List<JsonObject> list = new ArrayList<>(rows.values());
        Collections.reverse(list);
        return list;
    }

    private static Object removed(Map<String, JsonObject> rows, String key) {
        return map("ok", true, "removed", rows.remove(key) != null);
    }

    private static Object cleared(Map<String, JsonObject> rows) {
        int n = rows.size();
        rows.clear();
        return map("ok", true, "removed", n);
    }

    private static String bookKey(JsonObject b) {
        return blank(str(b, "bookId")) ? null : num(b, "sourceId", 0) + ":" + str(b, "bookId");
    }

    // ---- ads

    private boolean adsOpen(User u) { return u.adCredits < server.dailyAdCap; }

    private Map<String, Object> gate(User u) {
        boolean open = adsOpen(u);
        return map("adsOpen", open, "reason", open ? null : "今日广告奖励已达上限，明天再来",
                "gameAdsOpen", open && u.gameSeconds >= server.gameAdsAfterSeconds);
    }

    private Object record(User u, String kind, JsonObject b) {
        u.records.put(kind, b);
        return map("ok", true);
    }

    private Object gameHold(User u, JsonObject b, Map<String, String> q) {
        String net = need(b, "network", "缺少广告平台");
        if ("true".equals(str(b, "clear"))) {
            boolean mine = net.equals(u.holdNetwork) && (blank(str(b, "token")) || str(b, "token").equals(u.holdToken));
            if (mine) dropHold(u);
            return map("ok", true, "cleared", mine);
        }
        if (!(Boolean) gate(u).get("gameAdsOpen")) throw new Refuse(3, "游戏广告暂未开放");
        u.holdNetwork = net;
        u.holdToken = "hold_" + hex(8);
        return map("ok", true, "token", u.holdToken);
    }

    private static void dropHold(User u) { u.holdNetwork = u.holdToken = null; }

    private Object gameTick(User u, JsonObject b, Map<String, String> q) {
        u.gameSeconds += (int) Math.max(0, Math.min(60, num(b, "seconds", 0)));
        return gate(u);
    }

    private Object funnel(User u, JsonObject b, Map<String, String> q) {
        int n = 0;
        if (b.has("items") && b.get("items").isJsonArray()) for (JsonElement e : b.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            long[] c = u.funnel.computeIfAbsent(String.valueOf(str(it, "network")), k -> new long[3]);
            c[0] += num(it, "request", 0);
            c[1] += num(it, "preload", 0);
            c[2] += num(it, "watch", 0);
            n++;
        }
        return map("ok", true, "received", n);
    }

    private Bid bid(User u, String net, String kind, int lowFen, int highFen) {
        Bid bid = new Bid(net.toUpperCase() + System.currentTimeMillis() + hex(3), net, kind,
                net + "_tok_" + hex(12), u.id, lowFen + rnd.nextInt(highFen - lowFen + 1));
        bids.put(bid.no, bid);
        return bid;
    }

    private Object ksBid(User u, JsonObject b, Map<String, String> q) {
        if (blank(str(b, "sdkToken")) || !adsOpen(u)) return map("ok", false);
        Bid bid = bid(u, "ks", "reward", 1200, 2400);
        return map("ok", true, "bidNo", bid.no, "bidResponse", bid.token, "price", bid.price, "reportFen", bid.price, "payFen", bid.price);
    }

    private Object ksResult(User u, JsonObject b, String state) {
        Bid bid = bids.get(str(b, "bidNo"));
        if (bid == null || bid.userId != u.id) throw new Refuse(1, "竞价不存在");
        bid.state = state;
        bid.notices.add(b);
        return map("ok", true, "bidResponse", bid.token, "reportFen", bid.price, "payFen", bid.price);
    }

    private Object ylhBid(User u, JsonObject b, Map<String, String> q) {
        if (blank(str(b, "buyerId")) || !adsOpen(u)) return map("ok", false);
        String kind = blank(str(b, "kind")) ? "reward" : str(b, "kind");
        Bid bid = "splash".equals(kind) ? bid(u, "ylh", kind, 600, 1200)
                : "native".equals(kind) ? bid(u, "ylh", kind, 200, 600) : bid(u, "ylh", kind, 1000, 2500);
        return map("ok", true, "token", bid.token, "bidNo", bid.no, "price", bid.price);
    }

    /** Records the notice; the win of a novel-feed (native) bid books the novel reward. */
    private Object ylhNotice(User u, JsonObject b, Map<String, String> q) {
        Bid bid = bids.get(str(b, "bidNo"));
        if (bid == null || bid.userId != u.id) throw new Refuse(1, "竞价不存在");
        bid.notices.add(b);
        bid.state = "true".equals(str(b, "win")) ? "win" : "loss";
        if ("win".equals(bid.state) && "native".equals(bid.kind)) return novelCredit(u, bid.no);
        return map("ok", true);
    }

    private Object sigBind(User u, JsonObject b, Map<String, String> q) {
        String token = need(b, "token", "缺少 token");
        if (!token.startsWith("sig_")) throw new Refuse(1, "token 格式不对");
        Long owner = sigTokens.putIfAbsent(token, u.id);
        if (owner != null && owner != u.id) throw new Refuse(1, "token 已被占用");
        return map("ok", true);
    }

    // ---- config and update

    private static Object bootstrap() {
        return map(
            "profileCode", "full",
            "flagsJson", "{\"coin\":true,\"checkin\":true,\"task\":true,\"invite\":true}",
            "feature", map("teen_mode", "false", "protocol_url", "", "privacy_url", ""),
            "withdraw", map("min_yuan", MIN_YUAN.toPlainString(), "fee_rate", FEE_RATE.toPlainString(), "fee_waive_under", FEE_WAIVE.toPlainString()),
            "coin", map("withdraw_rate_w", String.valueOf(RATE_W)),
            "csj", map("app_id", "csj-app-1", "free_episodes", "5", "unlock_episodes_min", "2", "unlock_episodes_max", "4",
                    "reward_security_configured", "false", "reward_callback_path", "/api/app/csj/reward/callback"),
            "welfare", map("red_packet_daily_max", String.valueOf(PACKET_SLOTS)),
            "checkin", map("require_ad", "true"),
            "adPrompt", map("skip_sec", "3", "preload", "true", "soft_enabled", "true", "soft_silent", "false",
                    "soft_every_min", "3", "soft_every_max", "5", "require_complete", "true", "force_auto_ms", "450",
                    "title", "解锁下一集", "watch_text", "看广告解锁", "skip_text", "以后再说",
                    "message", "看一段广告可解锁约 {n} 集。看完后继续下一集。", "force_prefix", "本次需要观看广告后继续。",
                    "soft_title", "稍候", "soft_message", "即将继续播放。"),
            "copy", map("inviteHint", "好友填写你的邀请码后，会出现在我的团队里。", "inviteEmpty", "邀请码获取中，稍后再看。",
                    "withdrawBrief", "1 万金币约 1 元，满 " + MIN_YUAN + " 元可提现。", "withdrawRule", "提交后冻结金币，审核通过后打款到微信。",
                    "withdrawNeedLogin", "提现前请先用手机号登录。", "withdrawPayout", "填写收款的微信实名和账号。",
                    "deleteGuide", "注销后金币、历史与收藏都会清除，且无法恢复。"),
            "tabs", map("theater", "true", "game", "true", "riddle", "true", "novel", "true", "welfare", "true", "history", "true", "mine", "true"),
            "ads", List.of(
                map("code", "csj", "name", "穿山甲", "enabled", true, "weight", 40, "appId", "csj-app-1", "rewardCodeId", "csj-reward-1",
                        "splashEnabled", true, "splashWeight", 50, "splashCodeId", "csj-splash-1",
                        "novelEnabled", true, "novelWeight", 50, "novelCodeId", "csj-novel-1"),
                map("code", "ylh", "name", "优量汇", "enabled", true, "weight", 30, "appId", "ylh-app-1", "rewardCodeId", "ylh-reward-1",
                        "splashEnabled", true, "splashWeight", 50, "splashCodeId", "ylh-splash-1",
                        "novelEnabled", true, "novelWeight", 50, "novelCodeId", "ylh-novel-1"),
                map("code", "ks", "name", "快手", "enabled", true, "weight", 15, "appId", "ks-app-1", "rewardCodeId", "9001"),
                map("code", "sig", "name", "Sigmob", "enabled", true, "weight", 15, "appId", "sig-app-1", "rewardCodeId", "sig-reward-1")),
            "splash", map("enabled", "true", "timeout_ms", "3500", "daily_max", "8", "cold_only", "true"),
            "novel", map("enabled", "true", "mode", "page", "min", "3", "max", "6", "countdown", "5", "skip_first", "true", "daily_max", "30"));
    }

    private Object version(User none, JsonObject b, Map<String, String> q) {
        int code;
        try { code = Integer.parseInt(q.getOrDefault("versionCode", "")); } catch (NumberFormatException e) { throw new Refuse(1, "缺少 versionCode"); }
        int latest = server.latestVersionCode;
        boolean has = latest > code;
        return map("hasUpdate", has, "latestVersionCode", latest, "latestVersionName", server.latestVersionName,
                "forceUpdate", has && server.forceUpdate, "changelog", has ? "新版本 " + server.latestVersionName : "",
                "apkUrl", has ? server.base() + "download/app-" + latest + ".apk" : "");
    }

    private void apk(HttpExchange ex) throws IOException {
        byte[] apk = server.updateApk;
        boolean ok = apk != null && ex.getRequestURI().getPath().equals("/download/app-" + server.latestVersionCode + ".apk");
        ReplacementServer.send(ex, ok ? 200 : 404, "application/vnd.android.package-archive", ok ? apk : new byte[0]);
    }

    // ---- team, leader, inbox, suggestions

    private Object bindInvite(User u, JsonObject b, Map<String, String> q) {
        String code = blank(str(b, "inviteCode")) ? str(b, "value") : str(b, "inviteCode");
        User inviter = code == null ? null : invites.get(code.trim().toUpperCase());
        if (inviter == null) throw new Refuse(1, "邀请码不存在");
        if (inviter == u) throw new Refuse(1, "不能填写自己的邀请码");
        if (u.inviter != null) throw new Refuse(1, "已绑定过邀请人");
        for (User up = inviter; up != null; up = up.inviter) if (up == u) throw new Refuse(1, "不能绑定自己的下级");
        u.inviter = inviter;
        inviter.inbox.add(0, map("id", "team" + u.id, "title", "新成员", "content", u.nickname + " 填写了你的邀请码。", "createdAt", now()));
        return map("ok", true, "inviterNickname", inviter.nickname);
    }

    private Object team(User u, JsonObject b, Map<String, String> q) {
        List<Map<String, Object>> members = new ArrayList<>();
        for (User m : users.values()) if (m.inviter == u) members.add(map("nickname", m.nickname, "userNo", "U" + m.id, "userType", m.type));
        return map("inviteCode", u.inviteCode, "memberCount", String.valueOf(members.size()), "members", members);
    }

    private Map<String, Object> leader(User u) {
        return map("statusText", u.leader == null ? "未申请" : u.leader, "reason", "", "isLeader", "已通过".equals(u.leader));
    }

    private Object leaderApply(User u, JsonObject b, Map<String, String> q) {
        if (u.leader == null) {
            u.leader = "审核中";
            u.inbox.add(0, map("id", "leader" + u.id, "title", "团长申请", "content", "你的团长申请已提交，等待审核。", "createdAt", now()));
        }
        return leader(u);
    }

    private Object suggest(User u, JsonObject b, Map<String, String> q) {
        String content = need(b, "content", "请填写建议").trim();
        if (content.length() < 2) throw new Refuse(1, "建议太短了");
        if (content.length() > 500) throw new Refuse(1, "建议请在 500 字以内");
        u.suggestions.add(0, map("id", u.suggestions.size() + 1, "content", content, "createdAt", now()));
        return map("ok", true);
    }

    // ---- riddles: level n is RIDDLES[n-1]; level 1 is open, a right answer opens the next, an ad unlocks one

    private Map<String, Object> riddle(User u, int level) {
        String[] r = RIDDLES[level - 1];
        return map("level", level, "question", r[0], "options", List.of(r[2], r[3], r[4], r[5]),
                "cleared", u.cleared.contains(level), "unlocked", level <= u.unlocked);
    }

    private Map<String, Object> riddleState(User u) {
        return map("level", u.level, "total", RIDDLES.length, "clearedCount", u.cleared.size(), "unlockedLevel", u.unlocked,
                "allCleared", u.cleared.size() == RIDDLES.length, "riddle", riddle(u, u.level));
    }

    private int level(JsonObject b, User u) {
        int level = (int) num(b, "level", u.level);
        if (level < 1 || level > RIDDLES.length) throw new Refuse(1, "没有这一关");
        return level;
    }

    private Object riddleOpen(User u, JsonObject b, Map<String, String> q) {
        int level = level(b, u);
        if (level > u.unlocked) throw new Refuse(1, "这一关还没解锁");
        u.level = level;
        return riddleState(u);
    }

    private Object riddleAnswer(User u, JsonObject b, Map<String, String> q) {
        int level = level(b, u);
        if (level > u.unlocked) throw new Refuse(1, "这一关还没解锁");
        String[] r = RIDDLES[level - 1];
        String answer = str(b, "answer");
        long option = num(b, "option", -1);
        boolean right = r[1].equals(answer) || (option >= 0 && option < 4 && r[1].equals(r[2 + (int) option]));
        if (right) {
            u.cleared.add(level);
            u.unlocked = Math.max(u.unlocked, Math.min(level + 1, RIDDLES.length));
            u.level = u.unlocked;
        }
        Map<String, Object> s = map("correct", right, "answer", right ? r[1] : null);
        s.putAll(riddleState(u));
        return s;
    }

    private Object riddleUnlock(User u, JsonObject b, Map<String, String> q) {
        if (u.unlocked >= RIDDLES.length) throw new Refuse(1, "已全部解锁");
        String id = need(b, "transId", "请先看完广告");
        if (!credited.add("riddle:" + id)) throw new Refuse(2, "这次广告已用过"); // unlocks, pays no coins
        u.unlocked++;
        u.level = u.unlocked;
        return riddleState(u);
    }

    private Object riddleLevels(User u, JsonObject b, Map<String, String> q) {
        int page = Math.max(1, parse(q.get("page"), 1)), size = Math.max(1, Math.min(50, parse(q.get("size"), 20)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int lv = (page - 1) * size + 1; lv <= Math.min(RIDDLES.length, page * size); lv++)
            items.add(map("level", lv, "title", "第 " + lv + " 关", "cleared", u.cleared.contains(lv), "unlocked", lv <= u.unlocked));
        return map("page", page, "size", size, "total", RIDDLES.length, "items", items);
    }

    // ---- small helpers

    private String now() {
        return LocalDateTime.now(server.clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject b, String k, long def) {
        try {
            String v = str(b, k);
            return v == null ? def : new BigDecimal(v).longValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int parse(String v, int def) {
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return def; }
    }

    static boolean blank(String s) { return s == null || s.isBlank(); }

    static String need(JsonObject b, String k, String message) {
        String v = str(b, k);
        if (blank(v)) throw new Refuse(1, message);
        return v;
    }
}
