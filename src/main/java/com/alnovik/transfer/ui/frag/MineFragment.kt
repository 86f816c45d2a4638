/*
 * Shows the account page: a header with the user's name, invite code, ID, payout account,
 * teen-mode state and coin balance, plus a primary button, invite buttons and a menu of actions
 * built as plain TextViews. State lives in SessionManager and FeatureStore. render copies that
 * state into the views, and buildMenu rebuilds the action list; both run after login callbacks,
 * teen-mode toggles and every onResume. onResume first makes sure an invite code exists, then
 * refreshes the coin account, then redraws. Network actions run in coroutines and report their
 * results with Toasts, and because onDestroyView nulls the binding, the coroutines check _binding
 * before touching views.
 */
package com.alnovik.transfer.ui.frag

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.R
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.DeviceFlags
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.GuestReq
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.NovelSpeechCache
import com.alnovik.transfer.data.NovelTextCache
import com.alnovik.transfer.data.PhoneAuth
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.databinding.FragmentMineBinding
import com.alnovik.transfer.ui.DramaHomeActivity
import com.alnovik.transfer.ui.MainActivity
import com.alnovik.transfer.ui.NovelListen
import com.alnovik.transfer.ui.NovelVoicePicker
import com.alnovik.transfer.ui.NovelVoices
import com.alnovik.transfer.ui.PrivacyConsent
import com.alnovik.transfer.ui.SimpleListActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MineFragment : Fragment() {
    /**
     * Holds the binding only between onCreateView and onDestroyView; outside that window it is
     * null, and the async callbacks test that before redrawing.
     */
    internal var _binding: FragmentMineBinding? = null
    /**
     * Throws if read while no view exists, so it is only usable from code that runs while the view
     * is alive.
     */
    private val binding get() = _binding!!
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Draws once from stored state. The primary button opens withdraw for a type-2 user, which
     * render labels as a phone user. Otherwise it starts phone login, and when login completes
     * both the header and the menu are redrawn.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        buildMenu(); render()
        binding.primaryBtn.setOnClickListener {
            if (SessionManager.userType() == 2) {
                open("withdraw")
            } else {
                PhoneAuth.startLogin(requireActivity(), viewLifecycleOwner.lifecycleScope) {
                    this@MineFragment.render()
                    this@MineFragment.buildMenu()
                }
            }
        }
        binding.copyInviteBtn.setOnClickListener { copyInvite() }
        binding.shareInviteBtn.setOnClickListener { shareInvite() }
        binding.fillInviteBtn.setOnClickListener { fillInvite() }
    }

    override fun onResume() {
        super.onResume()
        // The coroutine below runs in the fragment's lifecycleScope rather than the view's, so it
        // can outlive the view and must recheck _binding after its suspending calls.
        if (_binding == null) return
        lifecycleScope.launch {
            ensureInviteCode()
            CoinHelper.refreshAccount()
            if (_binding != null) {
                render(); buildMenu()
            }
        }
    }

    /** Tabs switch by hide/show, which skips onResume, so a shown tab reloads the same way. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) onResume()
    }

    /**
     * Returns once an invite code is stored or a request has failed. Exceptions are swallowed, so
     * onResume still refreshes coins and redraws, showing the "获取中" placeholder if no code
     * arrived.
     */
    private suspend fun ensureInviteCode() {
        // Type-2 users with a token ask the team endpoint, but only when no code is stored yet;
        // they never fall through to guest login.
        if (SessionManager.userType() == 2 && !SessionManager.token().isNullOrBlank()) {
            if (!SessionManager.inviteCode().isNullOrBlank()) return
            try {
                // A missing inviteCode key passes null to updateInvite.
                val data = Net.api.myTeam(Net.bearer()).data
                SessionManager.updateInvite(data?.get("inviteCode")?.toString())
            } catch (_: Exception) {}
            return
        }
        // 游客：已有 token 和邀请码时不再请求，否则用 guest 登录换取邀请码
        if (!SessionManager.token().isNullOrBlank() && !SessionManager.inviteCode().isNullOrBlank()) return
        try {
            // The same device code is sent as both deviceCode and androidId.
            val req = GuestReq(
                guestId = SessionManager.guestId(),
                deviceCode = SessionManager.deviceCode(),
                androidId = SessionManager.deviceCode(),
                brand = Build.BRAND,
                model = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                appVersion = "2.0.2",
                flavor = "full",
                channel = "full",
                emulator = DeviceFlags.likelyEmulator(),
            )
            val res = Net.api.guestLogin(req)
            val data = res.data
            // Only a zero code with non-null data is saved; a missing coin block is stored as a
            // balance of 0.
            if (res.code == 0 && data != null) {
                SessionManager.saveLogin(data.token, data.userId, data.userType, data.inviteCode, data.guestId, data.coin?.available ?: 0L, data.deviceId)
            }
        } catch (_: Exception) {}
    }

    /**
     * Rebuilds the menu from scratch on every call, so old rows are removed first; otherwise items
     * would repeat. Each entry pairs a label with the action run on tap.
     */
    internal fun buildMenu() {
        binding.menuList.removeAllViews()
        val items = mutableListOf<Pair<String, () -> Unit>>(
            "提现" to { open("withdraw") },
            "提现账号" to { PhoneAuth.editPayout(requireActivity(), viewLifecycleOwner.lifecycleScope) { this@MineFragment.render() } },
            "修改昵称" to { editNickname() },
            "修改密码" to { PhoneAuth.changePassword(requireActivity(), viewLifecycleOwner.lifecycleScope) { } },
            "我的团队" to { open("team") },
            "申请团长" to { leaderApply() },
            "金币明细" to { open("ledger") },
            "观看历史与收藏" to { (activity as? MainActivity)?.openHistory() },
            "短剧首页" to { startActivity(Intent(requireContext(), DramaHomeActivity::class.java)) },
            NovelVoicePicker.label(requireContext()) to {
                // The voice label is computed when the menu is built, so the picker's callback
                // rebuilds the menu to show the new choice.
                NovelVoicePicker.show(requireActivity() as AppCompatActivity) { this@MineFragment.buildMenu() }
            },
            "朗读模型" to { chooseReadModel() },
            "清除小说缓存" to { clearNovelCache() },
            "清除广告下载" to { clearAdDownloads() },
            "站内信" to { open("inbox") },
            "用户建议" to { open("suggest") },
        )
        items.add("绑定解锁记录" to { bindUnlock() })
        items.add("用户协议" to { openProtocol() })
        items.add("隐私政策" to { openPrivacy() })
        // The label reflects localTeenMode at build time, which is why toggleTeenMode rebuilds the
        // menu after flipping it.
        items.add((if (FeatureStore.localTeenMode) "关闭青少年模式" else "开启青少年模式") to { toggleTeenMode() })
        items.add("注销账号" to { open("delete") })
        val inflater = LayoutInflater.from(requireContext())
        items.forEachIndexed { i, pair ->
            val tv = inflater.inflate(android.R.layout.simple_list_item_1, binding.menuList, false) as TextView
            tv.text = pair.first
            tv.setTextColor(resources.getColor(R.color.gx_ink, null))
            tv.setOnClickListener { pair.second() }
            binding.menuList.addView(tv)
            // Dividers go only between rows. With the 20 items here, that gives 19 lines and none
            // after the last row.
            if (i < items.lastIndex) {
                val line = View(requireContext())
                // The divider height is the display density truncated to whole pixels, with a
                // floor of 1. For example, density 2.75 gives 2 px, and density 0.75 truncates to
                // 0 and is raised to 1.
                line.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, line.resources.displayMetrics.density.toInt().coerceAtLeast(1))
                line.setBackgroundColor(line.resources.getColor(R.color.gx_line, null))
                binding.menuList.addView(line)
            }
        }
    }

    /**
     * Reads only stored values and makes no network call, so it is cheap to run after every
     * change.
     */
    internal fun render() {
        val phone = SessionManager.userType() == 2
        val code = SessionManager.inviteCode()
        binding.userTitle.text = if (phone) SessionManager.nickname() ?: "手机用户" else "游客"
        // A null or blank code shows a loading placeholder and switches the hint to the
        // "inviteEmpty" copy key.
        binding.inviteCodeBig.text = if (code.isNullOrBlank()) "获取中" else code
        binding.inviteHint.text = if (!code.isNullOrBlank()) FeatureStore.copy("inviteHint") else FeatureStore.copy("inviteEmpty")
        val meta = StringBuilder()
        meta.append("用户 ID：" + SessionManager.userId()).append('\n')
        val pn = SessionManager.phone(); if (!pn.isNullOrBlank()) meta.append("手机号：" + pn).append('\n')
        // An empty payout account is shown as not filled in.
        val payout = SessionManager.payoutAccount(); meta.append("提现微信：" + if (payout.isNullOrBlank()) "未填写" else payout).append('\n')
        // This line reads FeatureStore.teenMode, while the menu label reads localTeenMode.
        meta.append("青少年模式：" + if (FeatureStore.teenMode) "开" else "关")
        binding.userMeta.text = meta.toString()
        binding.coinLine.text = "金币 " + SessionManager.availableCoin()
        binding.primaryBtn.text = if (phone) "去提现" else "手机号登录"
    }

    // 小说缓存：清除已下载的章节正文与提前念好的声音
    private fun clearNovelCache() {
        // Both caches are cleared only after the user confirms; cancel does nothing.
        AlertDialog.Builder(requireContext())
            .setTitle("清除小说缓存")
            .setMessage("只删除已经下载的章节正文，以及提前念好的声音。阅读记录还在，女声和样音模型也还在。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                NovelTextCache.clearAll(requireContext())
                NovelSpeechCache.clearAll(requireContext())
                Toast.makeText(requireContext(), "小说缓存已清除", Toast.LENGTH_SHORT).show()
            }.show()
    }

    // 朗读模型：当前选项简述
    private fun readModelLabel(): String = NovelVoicePicker.label(requireContext())

    // 选朗读模型：女声模型或样音模型
    private fun chooseReadModel() {
        val opts = arrayOf("女声模型", "样音模型")
        // Preselects the second option only when the stored engine is "zipvoice"; any other value
        // preselects the first.
        val checked = if (NovelVoices.engine(requireContext()) == "zipvoice") 1 else 0
        AlertDialog.Builder(requireContext())
            .setTitle("朗读模型")
            .setSingleChoiceItems(opts, checked) { d, which ->
                d.dismiss()
                // The first option commits engine "melo" with id 0 right away. The second defers
                // to pickZipSample, which commits nothing until a sample is picked.
                if (which == 0) {
                    NovelListen.model(requireContext(), "melo", 0L)
                    buildMenu()
                    Toast.makeText(requireContext(), "已使用女声模型", Toast.LENGTH_SHORT).show()
                } else pickZipSample()
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Loads the sample list from the server and lets the user pick one. A nonzero response code is
     * turned into an exception so that both kinds of failure share one toast path.
     */
    private fun pickZipSample() {
        viewLifecycleOwner.lifecycleScope.launch {
            val list = try {
                val resp = Net.api.novelVoices()
                if (resp.code != 0) throw IllegalStateException(resp.message ?: "样音读取失败")
                resp.data ?: emptyList()
            } catch (e: Exception) {
                // The failure toast is skipped when the view is already gone.
                if (_binding != null) Toast.makeText(requireContext(), e.message ?: "样音读取失败", Toast.LENGTH_LONG).show()
                return@launch
            }
            if (list.isEmpty()) {
                // 没有样音时退回女声模型
                Toast.makeText(requireContext(), "管理端还没有样音，先用女声模型", Toast.LENGTH_LONG).show()
                NovelListen.model(requireContext(), "melo", 0L)
                if (_binding != null) buildMenu()
                return@launch
            }
            // Blank or missing names fall back to "样音", so every row has a label.
            val names = list.map { (it["name"]?.toString()?.ifBlank { "样音" } ?: "样音") }.toTypedArray()
            AlertDialog.Builder(requireContext())
                .setTitle("选择样音")
                .setItems(names) { _, which ->
                    val id = when (val raw = list[which]["id"]) { is Number -> raw.toLong(); null -> 0L; else -> raw.toString().toLongOrNull() ?: 0L }
                    // The chosen display name is stored along with the engine and id.
                    NovelListen.model(requireContext(), "zipvoice", id, names[which])
                    if (_binding != null) buildMenu()
                    Toast.makeText(requireContext(), "已换这个声音，从刚才那句接着读", Toast.LENGTH_SHORT).show()
                }.setNegativeButton("取消", null).show()
        }
    }

    /**
     * Copies only when a code is present; otherwise it tells the user the code is still loading,
     * which the next onResume may resolve.
     */
    private fun copyInvite() {
        val code = SessionManager.inviteCode()
        if (!code.isNullOrBlank()) {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", code))
            Toast.makeText(requireContext(), "已复制邀请码 $code", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), "邀请码还没取到，请稍后再试", Toast.LENGTH_LONG).show()
        }
    }

    private fun shareInvite() {
        val code = SessionManager.inviteCode()
        if (!code.isNullOrBlank()) {
            val text = "我在观香视频看节目，邀请码：$code。打开 App，用手机号登录后在「我的」填写这串码。"
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Hands the text to the system share chooser, so the user picks the target app.
            startActivity(Intent.createChooser(share, "发送邀请码"))
        } else {
            Toast.makeText(requireContext(), "邀请码还没取到，请稍后再试", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Binding someone else's code requires a type-2 session. Other users get a login prompt, and
     * the login callback calls fillInvite again, so the input dialog appears right after a
     * successful login.
     */
    private fun fillInvite() {
        if (SessionManager.userType() != 2) {
            AlertDialog.Builder(requireContext())
                .setTitle("先登录")
                .setMessage("邀请码现在就能复制。填写别人的邀请码，需要双方都用手机号登录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去登录") { _, _ ->
                    PhoneAuth.startLogin(requireActivity(), viewLifecycleOwner.lifecycleScope) {
                        this@MineFragment.render(); this@MineFragment.buildMenu(); fillInvite()
                    }
                }.show()
            return
        }
        val input = EditText(requireContext()).apply {
            hint = FeatureStore.copy("inviteFill", "填写好友的邀请码")
            setSingleLine()
        }
        AlertDialog.Builder(requireContext())
            .setTitle("填写好友邀请码")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("绑定") { _, _ ->
                val code = input.text?.toString()?.trim() ?: ""
                lifecycleScope.launch {
                    BindInviteTask(this@MineFragment, code).run()
                    if (_binding != null) render()
                }
            }.show()
    }

    /**
     * Users who are not type 2 are sent to login instead, and the edit dialog is not reopened
     * afterwards. Type-2 users get a field prefilled with their current nickname.
     */
    private fun editNickname() {
        if (SessionManager.userType() != 2) {
            PhoneAuth.startLogin(requireActivity(), viewLifecycleOwner.lifecycleScope) { render(); buildMenu() }
            return
        }
        val input = EditText(requireContext()).apply {
            hint = FeatureStore.copy("nicknameHint", "昵称")
            setText(SessionManager.nickname() ?: "")
            setSingleLine()
        }
        AlertDialog.Builder(requireContext())
            .setTitle("修改昵称")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                // The trimmed name goes to the profile endpoint and the reply is stored before render.
                lifecycleScope.launch { SaveNicknameTask(input, this@MineFragment).run() }
            }.show()
    }

    /**
     * The configured URL is passed only when it starts with "http"; otherwise null is passed
     * alongside the bundled file name.
     */
    private fun openProtocol() {
        val url = FeatureStore.protocolUrl
        PrivacyConsent.openLegal(requireContext(), "用户协议", "user_agreement.html",
            if (url.startsWith("http")) url else null)
    }

    /**
     * Uses the same URL rule as openProtocol, with the privacy file and title.
     */
    private fun openPrivacy() {
        val url = FeatureStore.privacyUrl
        PrivacyConsent.openLegal(requireContext(), "隐私政策", "privacy.html",
            if (url.startsWith("http")) url else null)
    }

    /**
     * Flips localTeenMode, then picks the toast text from FeatureStore.teenMode. After that it
     * rebuilds the menu and header and asks MainActivity, if hosting, to refresh its tabs from the
     * features.
     */
    private fun toggleTeenMode() {
        FeatureStore.localTeenMode = !FeatureStore.localTeenMode
        Toast.makeText(
            requireContext(),
            if (FeatureStore.teenMode) "已开启青少年模式（福利入口关闭）" else "已关闭青少年模式",
            Toast.LENGTH_SHORT,
        ).show()
        buildMenu(); render()
        (activity as? MainActivity)?.refreshTabsFromFeatures()
    }

    // 清除看广告时下载的安装包和其他文件；登录、金币、观看记录不受影响。
    private fun clearAdDownloads() {
        AlertDialog.Builder(requireContext())
            .setTitle("清除广告下载")
            .setMessage("看广告时下载的安装包和其他文件会被删掉。登录、金币、观看记录都还在。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                val appCtx = requireContext().applicationContext
                // Runs in the view's lifecycle scope, so leaving the page cancels the coroutine at
                // its next suspension point.
                viewLifecycleOwner.lifecycleScope.launch {
                    ClearAdDownloadsTask(this@MineFragment, appCtx).run()
                }
            }.show()
    }

    /**
     * Every list screen is the same activity, told what to show by the "mode" extra: withdraw,
     * team, ledger, inbox, suggest or delete.
     */
    private fun open(mode: String) { startActivity(Intent(requireContext(), SimpleListActivity::class.java).putExtra("mode", mode)) }
    /**
     * Fetches bind parameters and passes them to bindUnlockRecord; UnlockBindingCallback reports a
     * successful bind to the server and toasts the outcome. A missing params value becomes an
     * empty string.
     */
    private fun bindUnlock() {
        lifecycleScope.launch {
            try {
                val res = Net.api.unlockBindParams(Net.bearer())
                val data = res.data
                val params = data?.get("params")?.toString() ?: ""
                // Only an explicit false shows the warning, and the bind call still proceeds
                // afterwards; a missing flag shows nothing.
                if (data?.get("configured") == false) {
                    val msg = data?.get("message")?.toString() ?: "未配置 server_key"
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                }
                CsjBridge.bindUnlockRecord(params, UnlockBindingCallback(this@MineFragment))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the current leader status and offers a submit button. A missing status reads as "未申请".
     */
    private fun leaderApply() {
        if (SessionManager.userType() != 2) {
            Toast.makeText(requireContext(), "请先用手机号登录", Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = Net.api.leaderStatus(Net.bearer()).data
                val statusText = data?.get("statusText")?.toString() ?: "未申请"
                val reason = data?.get("reason")?.toString().orEmpty()
                // Only a boolean true counts as leader; any other value, including a missing one,
                // is treated as not a leader.
                val isLeader = data?.get("isLeader") == true
                val msg = buildString {
                    append("当前：$statusText")
                    if (reason.isNotBlank() && !isLeader) append("\n$reason")
                    // The reason line and the approval note appear only for non-leaders, and the
                    // note is hidden while the status is "审核中".
                    if (!isLeader && statusText != "审核中") append("\n通过后，别人填你的邀请码才会绑定。")
                }
                val dialog = AlertDialog.Builder(requireContext())
                    .setTitle("团长")
                    .setMessage(msg)
                // Submission is offered under the same condition as the note, so a pending or
                // approved user cannot resubmit from here.
                if (!isLeader && statusText != "审核中") {
                    dialog.setPositiveButton("提交申请") { _, _ -> submitLeader() }
                }
                dialog.setNegativeButton("关闭", null).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * On success it shows the returned statusText, or "已提交" when none is given; on failure it
     * shows the server message, or "提交失败".
     */
    private fun submitLeader() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = Net.api.leaderApply(Net.bearer())
                val text = if (res.code == 0) {
                    res.data?.get("statusText")?.toString() ?: "已提交"
                } else {
                    res.message ?: "提交失败"
                }
                Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Clearing the binding here is what the _binding null checks in the coroutines rely on.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
