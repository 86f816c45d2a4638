/*
 * Shows a welfare chat screen where daily check-in and red-packet messages pay coins only after a
 * rewarded ad completes. loadHome fetches the home payload, refills the messages list the adapter
 * reads, and updates the header state. Check-in and the packet dialog both go through
 * showRewardWhenReady. Their listeners pass a payable transaction id to submitCheckin or
 * claimPacket, which post through postUntilRevenueReady. The flags checkinBusy, checkinRewardSent,
 * packetRewarded and packetDialog track an ad in flight, so recoverStuckAds in onResume can reset
 * a UI left waiting. Async callbacks check _binding because they can land after onDestroyView.
 */
package com.alnovik.transfer.ui.frag

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alnovik.transfer.R
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.csj.KsRewardHelper
import com.alnovik.transfer.csj.RewardAdHelper
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.csj.SigRewardHelper
import com.alnovik.transfer.csj.YlhRewardHelper
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.ApiResponse
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.databinding.FragmentWelfareBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WelfareFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window, so
     * delayed callbacks test _binding instead.
     */
    private var _binding: FragmentWelfareBinding? = null
    private val binding get() = _binding!!

    /**
     * Shared by reference with ChatAdapter. loadHome clears and refills it in place before
     * notifyDataSetChanged, so assigning a new list would leave the adapter showing the old one.
     */
    private val messages = mutableListOf<ChatMsg>()
    private lateinit var adapter: ChatAdapter
    /**
     * Packets left today, taken from the home payload or a claim response; onRedPacketClick opens
     * no dialog when this is zero or less.
     */
    private var remaining = 0
    private var checkedInToday = false
    /**
     * The open-packet dialog currently shown. Its dismiss listener clears this only if it still
     * holds that same dialog, so an older dialog closing late cannot clear a newer one.
     */
    private var packetDialog: Dialog? = null
    /**
     * True while a check-in ad is loading, showing or being paid. refreshHeader disables the
     * button from it, and startCheckin returns early on it.
     */
    private var checkinBusy = false
    /**
     * Set once a packet ad yields a payable reward, so recoverStuckAds leaves the dialog alone
     * while the claim is posted.
     */
    private var packetRewarded = false
    /**
     * Set when the check-in ad pays; onDismissed and recoverStuckAds then leave checkinBusy for
     * submitCheckin to release.
     */
    private var checkinRewardSent = false
    /**
     * Slot and id of the packet last opened; scrollChatAfterReload uses them to keep that message
     * in view after a reload.
     */
    private var focusSlotNo: Int? = null
    private var focusMsgId: String? = null

    /**
     * One chat row from the home payload. Type "red_packet" selects the packet layout, and any
     * other type selects the text layout.
     */
    data class ChatMsg(
        val id: String,
        val type: String,
        val from: String,
        val content: String,
        val title: String?,
        val slotNo: Int?,
        val claimed: Boolean,
        val coin: Long?
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWelfareBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter holds messages by reference, so it must exist before loadHome fills the
        // list.
        adapter = ChatAdapter(messages) { msg -> onRedPacketClick(msg) }
        binding.chatList.layoutManager = LinearLayoutManager(requireContext())
        binding.chatList.adapter = adapter
        binding.checkinBtn.setOnClickListener { startCheckin() }
        refreshHeader()
        loadHome()
    }

    override fun onResume() {
        super.onResume()
        // refreshHeader and loadHome need a view, so resume without one does nothing.
        if (_binding == null) return
        // 广告返回后若签到或红包卡在等待状态，统一复位
        recoverStuckAds()
        // Account and ad-gate state are refreshed before the header and ad warm-up read them. The
        // second _binding check covers the view being destroyed while these calls suspend.
        lifecycleScope.launch {
            CoinHelper.refreshAccount()
            AdGate.refresh()
            // Ads are preloaded only while AdGate reports them open.
            activity?.let { act ->
                if (AdGate.adsOpen) RewardAds.warm(act)
            }
            if (_binding != null) {
                refreshHeader()
                loadHome()
            }
        }
    }

    /** Tabs switch by hide/show, which skips onResume, so a shown tab reloads the same way. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) onResume()
    }

    /** 兜底：复位签到/红包卡住的「确认中」与 dialog，但禁止误中断刚发了奖励的流程 */
    private fun recoverStuckAds() {
        // isShowing is read inside try, so a dialog whose window is gone counts as not showing.
        val dialogShowing = try {
            packetDialog?.isShowing == true
        } catch (_: Throwable) {
            false
        }
        // Nothing to recover when no check-in is busy and no packet dialog is up.
        if (!checkinBusy && !dialogShowing) return
        val root = _binding?.root ?: return
        // The 800 ms wait lets an ad SDK deliver its reward callback after the activity resumes.
        // Both flags are then read again, not reused from above.
        root.postDelayed({
            if (!isAdded || _binding == null) return@postDelayed
            // A busy check-in whose reward was already sent is waiting on submitCheckin and must
            // not be reset.
            val checkinStuck = checkinBusy && !checkinRewardSent
            val packetStuck = try {
                packetDialog?.isShowing == true && !packetRewarded
            } catch (_: Throwable) { false }
            if (!checkinStuck && !packetStuck) return@postDelayed
            // Only helpers that report an ad still showing are asked to abandon it.
            if (RewardAdHelper.isShowing) RewardAdHelper.abandonIfStillShowing()
            if (YlhRewardHelper.isShowing()) YlhRewardHelper.abandonIfStillShowing()
            if (KsRewardHelper.isShowing) KsRewardHelper.abandonIfStillShowing()
            if (SigRewardHelper.isShowing) SigRewardHelper.abandonIfStillShowing()
            // 稍等广告回调；若已发奖，onResult 会置 checkinRewardSent
            root.postDelayed({
                // Runs 600 ms after the abandon step, about 1.4 s after resume. The flags are
                // re-read because onResult may have arrived in the gap.
                if (!isAdded || _binding == null) return@postDelayed
                if (checkinBusy && !checkinRewardSent) setCheckinBusy(false)
                val dlg = packetDialog
                val btn = dlg?.findViewById<Button>(R.id.openBtn)
                try {
                    // A paid packet has packetRewarded set, so its disabled "已领取" button stays as
                    // it is. Only a disabled button on an unpaid dialog is re-enabled.
                    if (dlg?.isShowing == true && !packetRewarded && btn != null && !btn.isEnabled) {
                        btn.isEnabled = true
                        dlg.findViewById<TextView>(R.id.openHint)?.apply {
                            visibility = View.VISIBLE
                            text = "广告未完成，请再试一次"
                        }
                    }
                } catch (_: Throwable) {}
            }, 600)
        }, 800)
    }

    private fun refreshHeader() {
        // Coin balance and ad readiness are read at call time, so every state change calls this
        // method again.
        binding.coinLine.text = "我的金币 ${SessionManager.availableCoin()}" +
            if (CsjBridge.adSdkReady) " · 广告就绪" else " · 广告未就绪"
        binding.packetRemain.text = "今日红包剩余 $remaining / ${FeatureStore.redPacketDailyMax}"
        // Enabled only when today's check-in is not done and none is in progress.
        binding.checkinBtn.isEnabled = !checkedInToday && !checkinBusy
        binding.checkinBtn.text = if (checkedInToday) "今日已签到" else "看广告签到"
    }

    fun loadHome() {
        lifecycleScope.launch {
            try {
                val res = Net.api.welfareHome(Net.bearer())
                if (_binding == null) return@launch
                // A nonzero code or missing data shows the server message and leaves the current
                // list and header unchanged.
                if (res.code != 0 || res.data == null) {
                    Toast.makeText(requireContext(), res.message ?: "福利加载失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val d = res.data
                binding.groupTitle.text = d["groupName"]?.toString() ?: "观香福利群"
                // Only a literal true counts; a missing key or any other value reads as not
                // checked in.
                checkedInToday = d["checkedInToday"] == true
                remaining = (d["redPacketRemaining"] as? Number)?.toInt() ?: 0
                // Prefers redPacketVisible, then redPacketDailyMax. If neither is a number, the
                // stored value is kept.
                FeatureStore.redPacketDailyMax = (d["redPacketVisible"] as? Number)?.toInt()
                    ?: (d["redPacketDailyMax"] as? Number)?.toInt()
                    ?: FeatureStore.redPacketDailyMax
                // An ad is required unless the payload holds exactly false; a missing key reads as
                // required.
                FeatureStore.checkinRequireAd = d["checkinRequireAd"] as? Boolean != false
                applyAccount(d["account"])
                // Non-map entries are skipped. Missing fields fall back to empty strings, type
                // "text", and unclaimed.
                messages.clear()
                (d["messages"] as? List<*>)?.forEach { item ->
                    val m = item as? Map<String, Any?> ?: return@forEach
                    messages.add(
                        ChatMsg(
                            id = m["id"]?.toString() ?: "",
                            type = m["type"]?.toString() ?: "text",
                            from = m["from"]?.toString() ?: "",
                            content = m["content"]?.toString() ?: "",
                            title = m["title"]?.toString(),
                            slotNo = (m["slotNo"] as? Number)?.toInt(),
                            claimed = m["claimed"] == true,
                            coin = (m["coin"] as? Number)?.toLong()
                        )
                    )
                }
                adapter.notifyDataSetChanged()
                // Scrolling runs after the full rebind, so target indexes refer to the new list.
                scrollChatAfterReload()
                refreshHeader()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Any other failure, network errors included, surfaces only as a toast with the
                // exception message.
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 列表重载后定位到刚打开的红包消息，找不到则滚到末尾 */
    private fun scrollChatAfterReload() {
        if (messages.isEmpty()) return
        val slot = focusSlotNo
        val msgId = focusMsgId
        // A focused slot wins over a message id. With focusSlotNo 3, the first red_packet row with
        // slotNo 3 is used. If no row matches, the -1 becomes lastIndex; with 10 rows that is 9.
        val target = when {
            slot != null -> messages.indexOfFirst { it.type == "red_packet" && it.slotNo == slot }
            !msgId.isNullOrBlank() -> messages.indexOfFirst { it.id == msgId }
            else -> -1
        }.let { idx -> if (idx < 0) messages.lastIndex else idx }
        if (_binding == null) return
        // Posted so the scroll applies after the RecyclerView has laid out the new data.
        binding.chatList.post {
            if (_binding == null) return@post
            binding.chatList.scrollToPosition(target)
            val lm = binding.chatList.layoutManager as? LinearLayoutManager
            // Places the target 48 dp below the top edge, for example 132 px at density 2.75.
            lm?.scrollToPositionWithOffset(target, dp(48))
        }
    }

    /**
     * Truncates toward zero; 48 dp at density 2.75 gives 132.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun startCheckin() {
        val act = activity ?: return
        if (!SessionManager.privacyAgreed()) {
            Toast.makeText(act, "请先同意隐私政策", Toast.LENGTH_SHORT).show()
            return
        }
        if (checkedInToday) {
            Toast.makeText(act, FeatureStore.copy("checkinDone", "今日已签到"), Toast.LENGTH_SHORT).show()
            return
        }
        // A tap while an ad is pending is ignored.
        if (checkinBusy) return
        // Cleared before a new ad, so a reward from an earlier check-in cannot stop onDismissed
        // from releasing the button.
        checkinRewardSent = false
        setCheckinBusy(true)
        lifecycleScope.launch {
            // 勿用 finally：showRewardWhenReady 展示非阻塞；广告未就绪返回 false 时才需恢复按钮，
            // 展示成功后保持 checkinBusy 防止用户在广告关闭前重复点签到。
            val shown = try {
                showRewardWhenReady(
                    act,
                    "task_reward",
                    checkinListener(),
                    { hint -> showAdHint(hint) },
                    { err -> showAdHint(err) }
                )
            } catch (_: Exception) {
                // A throw counts as not shown, which releases the button below.
                false
            }
            // The fragment may have lost its view while waiting up to about 8 s for an ad.
            if (!isAdded || _binding == null) return@launch
            // When the ad shows, checkinBusy stays true until the listener or recoverStuckAds
            // releases it.
            if (shown) {
                clearAdHint()
            } else {
                setCheckinBusy(false)
            }
        }
    }

    private fun setCheckinBusy(busy: Boolean) {
        // The flag changes at once on the calling thread. The header refresh is posted to the UI
        // thread, so callers off the main thread still update views there.
        checkinBusy = busy
        val act = activity ?: return
        act.runOnUiThread {
            if (!isAdded || _binding == null) return@runOnUiThread
            try {
                refreshHeader()
            } catch (_: Throwable) {}
        }
    }

    fun showAdHint(msg: String) {
        val act = activity ?: return
        // A finishing or destroyed activity gets no hint. Inside the posted block, a null _binding
        // simply skips the update.
        if (!isAdded || act.isFinishing || act.isDestroyed) return
        act.runOnUiThread {
            if (!isAdded) return@runOnUiThread
            try {
                _binding?.adHint?.apply {
                    text = msg
                    visibility = View.VISIBLE
                }
            } catch (_: Throwable) {}
        }
    }

    private fun clearAdHint() {
        _binding?.adHint?.visibility = View.GONE
    }

    /**
     * Only a valid result with a payable id leads to submission. Every other outcome shows a hint
     * and releases the button.
     */
    private fun checkinListener(): RewardAdHelper.Listener = object : RewardAdHelper.Listener {
        override fun onResult(result: RewardAdHelper.RewardResult) {
            val payable = RewardAdHelper.payableTransId(result.transId)
            if (result.valid && payable != null) {
                checkinRewardSent = true
                // Keeps the button disabled while submitCheckin runs; its finally block releases
                // it.
                setCheckinBusy(true)
                clearAdHint()
                submitCheckin(payable, result.ecpm)
            } else {
                showAdHint("广告未完成，请再试一次")
                setCheckinBusy(false)
            }
        }

        override fun onShowError(msg: String) {
            showAdHint("广告打开失败，请稍后再试")
            setCheckinBusy(false)
        }

        override fun onDismissed() {
            // Waits 800 ms so a late onResult can set checkinRewardSent before the button is
            // released.
            _binding?.root?.postDelayed({
                if (!checkinRewardSent) setCheckinBusy(false)
            }, 800)
        }
    }

    /** 广告已就绪则立即展示，否则预加载并每 400ms 重试一次，最多 20 次 */
    suspend fun showRewardWhenReady(
        act: Activity,
        adTypeHint: String,
        listener: RewardAdHelper.Listener,
        onWaiting: (String) -> Unit,
        onFail: (String) -> Unit
    ): Boolean {
        // With ads closed, fails with AdGate's reason, or a default text when the reason is blank.
        if (!AdGate.adsOpen) {
            onFail(AdGate.reason.ifBlank { "今日可看时长已用完" })
            return false
        }
        if (RewardAds.showIfReady(act, adTypeHint, listener)) return true
        RewardAds.warm(act)
        onWaiting("广告加载中…")
        // Twenty tries at 400 ms each give about 8 seconds of waiting before onFail.
        repeat(20) {
            delay(400)
            // Stops without calling onFail once the fragment is detached, since there is no UI to
            // update.
            if (!isAdded || activity == null) return false
            if (!AdGate.adsOpen) {
                onFail(AdGate.reason.ifBlank { "今日可看时长已用完" })
                return false
            }
            if (RewardAds.showIfReady(act, adTypeHint, listener)) return true
        }
        onFail("广告还没好，稍后再试")
        return false
    }

    private fun submitCheckin(transId: String, ecpm: java.math.BigDecimal?) {
        lifecycleScope.launch {
            try {
                // Retries while the server still reports the revenue as pending.
                val res = postUntilRevenueReady {
                    requestCheckin(transId, ecpm)
                }
                if (res.code != 0) {
                    Toast.makeText(requireContext(), res.message, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                CoinHelper.applyEarnResult(res.data, activity)
                // Marked locally before the reload, so the button shows done even if loadHome then
                // fails.
                checkedInToday = true
                if (_binding == null) return@launch
                refreshHeader()
                loadHome()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, server error and exception alike, so the button is never left
                // busy by this call.
                setCheckinBusy(false)
            }
        }
    }

    private fun onRedPacketClick(msg: ChatMsg) {
        if (msg.claimed) {
            Toast.makeText(requireContext(), "已领取 ${msg.coin ?: 0} 金币", Toast.LENGTH_SHORT).show()
            return
        }
        // A message without a slot number cannot be claimed, so the click does nothing.
        val slot = msg.slotNo ?: return
        if (remaining <= 0) {
            Toast.makeText(requireContext(), FeatureStore.copy("redPacketDone", "今日红包已领完"), Toast.LENGTH_SHORT).show()
            return
        }
        // Recorded before the dialog opens, so a later reload scrolls back to this packet.
        focusSlotNo = slot
        focusMsgId = msg.id.takeIf { it.isNotBlank() }
        showOpenDialog(slot)
    }

    private fun showOpenDialog(slotNo: Int) {
        val act = activity ?: return
        if (!SessionManager.privacyAgreed()) {
            Toast.makeText(act, "请先同意隐私政策", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // FEATURE_NO_TITLE has to be requested before setContentView.
            val dialog = AppCompatDialog(act).apply {
                supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            }
            // Inflated without a parent; the window size comes from setLayout below.
            val view = layoutInflater.inflate(R.layout.dialog_red_packet_open, null)
            dialog.setContentView(view)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 宽度铺满，高度自适应
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Cleared per dialog, so recoverStuckAds treats a new dialog as unpaid until its ad
            // rewards.
            packetRewarded = false
            packetDialog = dialog
            dialog.setOnDismissListener {
                if (packetDialog === dialog) {
                    packetDialog = null
                }
            }

            val openBtn = view.findViewById<Button>(R.id.openBtn)!!
            val openHint = view.findViewById<TextView>(R.id.openHint)!!
            val openResult = view.findViewById<TextView>(R.id.openResult)!!

            // Disabled at once, so a second tap cannot start another ad for the same slot.
            openBtn.setOnClickListener {
                openBtn.isEnabled = false
                openHint.visibility = View.VISIBLE
                openHint.text = "广告加载中，请稍候…"
                lifecycleScope.launch {
                    val shown = try {
                        showRewardWhenReady(
                            act,
                            "task_reward",
                            packetListener(slotNo, dialog, openHint, openResult, openBtn),
                            { hint -> packetUi(dialog) { openHint.text = hint } },
                            { err ->
                                packetUi(dialog) {
                                    openHint.text = err
                                    openBtn.isEnabled = true
                                }
                            }
                        )
                    } catch (_: Exception) {
                        false
                    }
                    // The onFail callback has already written the hint; this only re-enables the
                    // button for a throw or a silent stop.
                    if (!shown) {
                        packetUi(dialog) { openBtn.isEnabled = true }
                    }
                }
            }
            dialog.show()
            // Preloading starts after the dialog is visible, only while ads are open.
            if (AdGate.adsOpen) {
                RewardAds.warm(act)
            }
        } catch (e: Exception) {
            Log.e("Welfare", "red packet dialog failed", e)
            // Dropped so recoverStuckAds and later taps do not see a dialog that never appeared.
            packetDialog = null
            Toast.makeText(act, "红包打开失败，请换机或更新系统后再试", Toast.LENGTH_LONG).show()
        }
    }

    /** 仅在页面存活且红包 dialog 仍显示时更新其 UI，避免访问已释放的视图 */
    private fun packetUi(dialog: Dialog, block: () -> Unit) {
        // Checked before posting and again inside the posted block, because the activity may
        // finish in between; a closed dialog is left untouched.
        val act = activity ?: return
        if (!isAdded || act.isFinishing || act.isDestroyed) return
        act.runOnUiThread {
            if (!isAdded || act.isFinishing || act.isDestroyed) return@runOnUiThread
            try {
                if (!dialog.isShowing) return@runOnUiThread
                block()
            } catch (_: Throwable) {}
        }
    }

    fun packetListener(
        slotNo: Int,
        dialog: Dialog,
        openHint: TextView,
        openResult: TextView,
        openBtn: Button
    ): RewardAdHelper.Listener {
        // Local to this dialog's listener. Unlike the packetRewarded field, a newer dialog does
        // not reset it.
        var rewarded = false
        return object : RewardAdHelper.Listener {
            override fun onResult(result: RewardAdHelper.RewardResult) {
                val payable = RewardAdHelper.payableTransId(result.transId)
                // A payable reward goes straight to claimPacket. The button stays disabled until
                // the claim fails or shows its result.
                if (result.valid && payable != null) {
                    rewarded = true
                    packetRewarded = true
                    claimPacket(slotNo, payable, result.ecpm, dialog, openHint, openResult, openBtn)
                } else {
                    packetUi(dialog) {
                        openBtn.isEnabled = true
                        openHint.text = "广告未完成，请再试一次"
                    }
                }
            }

            override fun onShowError(msg: String) {
                packetUi(dialog) {
                    openBtn.isEnabled = true
                    openHint.text = "广告打开失败，请稍后再试"
                }
            }

            /**
             * After 800 ms, an unrewarded dialog still showing the loading hint with a disabled
             * button is reset for another try.
             */
            override fun onDismissed() {
                val act = activity ?: return
                act.runOnUiThread {
                    try {
                        openBtn.postDelayed({
                            if (rewarded) return@postDelayed
                            packetUi(dialog) {
                                // Matching either loading hint ("广告加载中，请稍候…" or the waiting
                                // "广告加载中…") leaves alone any hint replaced by onResult or onShowError.
                                if (!openBtn.isEnabled && openHint.visibility == View.VISIBLE
                                    && openHint.text.startsWith("广告加载中")
                                ) {
                                    openBtn.isEnabled = true
                                    openHint.text = "请点击按钮再试一次"
                                }
                            }
                        }, 800)
                    } catch (_: Throwable) {}
                }
            }
        }
    }

    private fun claimPacket(
        slotNo: Int,
        transId: String,
        ecpm: java.math.BigDecimal?,
        dialog: Dialog,
        openHint: TextView,
        openResult: TextView,
        openBtn: Button
    ) {
        lifecycleScope.launch {
            try {
                val res = postUntilRevenueReady {
                    requestRedPacketClaim(slotNo, transId, ecpm)
                }
                // A server refusal shows its message and re-enables the button, so the same slot
                // can be retried with a new ad.
                if (res.code != 0) {
                    packetUi(dialog) {
                        openHint.text = res.message ?: "领取失败"
                        openBtn.isEnabled = true
                    }
                    return@launch
                }
                val earned = CoinHelper.applyEarnResult(res.data, activity)
                // Takes the new count from the response; when that is absent or not a number, the
                // old value is kept.
                remaining = (res.data?.get("redPacketRemaining") as? Number)?.toInt()
                    ?: remaining
                packetUi(dialog, ClaimSuccessUpdate(openHint, openResult, res, earned, openBtn, lifecycleScope, this@WelfareFragment, dialog))
                // The header refreshes and the list reloads, so the packet row reads claimed.
                if (_binding == null) return@launch
                refreshHeader()
                loadHome()
            } catch (e: Exception) {
                packetUi(dialog) {
                    openHint.text = e.message ?: "领取失败"
                    openBtn.isEnabled = true
                }
            }
        }
    }

    /** 服务端返回「确认中」时间隔 800ms 重试，最多两次 */
    private suspend fun <T> postUntilRevenueReady(block: suspend () -> ApiResponse<T>): ApiResponse<T> {
        // Makes at most three calls. If the first two messages contain "确认中", it waits 800 ms
        // before each retry, about 1.6 s in all, and then returns the last response whatever its
        // code.
        var res = block()
        repeat(2) {
            // Success, or any message without the phrase, returns at once; a null message counts
            // as empty.
            if (res.code == 0 || !(res.message ?: "").contains("确认中")) return res
            delay(800)
            res = block()
        }
        return res
    }

    private fun applyAccount(raw: Any?) {
        // Only a numeric "available" is applied. The login is saved again with every other field
        // copied from SessionManager, and a deviceId of zero or less is passed as null.
        val acc = raw as? Map<String, Any?> ?: return
        val avail = acc["available"]
        if (avail is Number) {
            SessionManager.saveLogin(
                SessionManager.token() ?: "",
                SessionManager.userId(),
                SessionManager.userType(),
                SessionManager.inviteCode(),
                SessionManager.guestId(),
                avail.toLong(),
                SessionManager.deviceId().takeIf { it > 0 }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        packetDialog?.dismiss()
        // Dropped so pending callbacks see a null binding and skip view work.
        _binding = null
    }

    /**
     * items is the fragment's messages list itself, so the fragment's edits show after a notify
     * call.
     */
    private class ChatAdapter(
        private val items: List<ChatMsg>,
        private val onPacket: (ChatMsg) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type 1 is a red packet and 0 is plain text; onCreateViewHolder and onBindViewHolder
         * branch on the same values.
         */
        override fun getItemViewType(position: Int): Int =
            if (items[position].type == "red_packet") 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 1) {
                object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_chat_red_packet, parent, false)) {}
            } else {
                object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_chat_text, parent, false)) {}
            }
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val msg = items[position]
            if (holder.itemViewType == 1) {
                holder.itemView.findViewById<TextView>(R.id.fromName)!!.text = msg.from
                holder.itemView.findViewById<TextView>(R.id.packetTitle)!!.text =
                    msg.title ?: "恭喜发财，大吉大利"
                val sub = holder.itemView.findViewById<TextView>(R.id.packetSub)!!
                sub.text = if (msg.claimed) "已领取 ${msg.coin ?: 0} 金币" else "点击领取红包"
                // Claimed packets are dimmed to 0.55 yet stay clickable; onRedPacketClick then
                // only toasts the coin amount.
                holder.itemView.findViewById<View>(R.id.packetCard)!!.alpha = if (msg.claimed) 0.55f else 1f
                // Rebound on every bind, so a recycled view always passes the message now at this
                // position.
                holder.itemView.findViewById<View>(R.id.packetCard)!!.setOnClickListener { onPacket(msg) }
            } else {
                holder.itemView.findViewById<TextView>(R.id.fromName)!!.text = msg.from
                holder.itemView.findViewById<TextView>(R.id.content)!!.text = msg.content
            }
        }
    }
}
