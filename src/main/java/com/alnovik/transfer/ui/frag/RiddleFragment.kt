/*
 * The riddle tab (答题闯关): one riddle at a time with its options as buttons. state loads the level
 * in play, answer posts the chosen option and a right one opens the next level, levels lists the
 * levels to pick one for open, and unlock opens the next level after a rewarded ad through
 * RewardAds, paying with the ad's transaction id. Every reply carries the whole state, which
 * render draws. Async callbacks check _binding because they can land after onDestroyView.
 */
package com.alnovik.transfer.ui.frag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.csj.RewardAdHelper
import com.alnovik.transfer.csj.RewardAds
import com.alnovik.transfer.data.AdGate
import com.alnovik.transfer.data.ApiResponse
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.databinding.FragmentRiddleBinding
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RiddleFragment : Fragment() {
    private var _binding: FragmentRiddleBinding? = null
    /**
     * Throws once _binding is null, so only onCreateView and onViewCreated use it; every path that
     * can run after onDestroyView reads _binding instead.
     */
    private val binding get() = _binding!!

    // 当前关卡号；0 表示还没拿到状态。
    private var level = 0
    // 广告进行中（加载或展示），按钮置灰。
    private var adBusy = false
    // 本次广告已拿到可入账的交易号。
    private var adPaid = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRiddleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.adButton.setOnClickListener { watchAdToUnlock() }
        binding.levelsButton.setOnClickListener { pickLevel() }
        // The first state load runs each time the view is created; later reloads come only from
        // onHiddenChanged.
        call { Net.api.riddleState(Net.bearer()) }
    }

    // 切回本 tab 时重拉状态（首次加载可能早于登录）。
    override fun onHiddenChanged(hidden: Boolean) {
        // onHiddenChanged can fire while no view exists, so the reload is skipped until a binding
        // is present.
        if (!hidden && _binding != null) call { Net.api.riddleState(Net.bearer()) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** 发一次请求；成功画状态，失败提示消息。 */
    private fun call(onOk: (Map<String, Any?>) -> Unit = {}, req: suspend () -> ApiResponse<Map<String, Any?>>) {
        // The coroutine lives in the fragment's lifecycleScope, not the view's, so it can finish
        // after onDestroyView. For that reason render and toast both tolerate a missing view or
        // context.
        lifecycleScope.launch {
            try {
                val r = req()
                val d = r.data
                // A non-zero code and a missing data map are both treated as failure. In either
                // case neither render nor onOk runs.
                if (r.code != 0 || d == null) toast(r.message ?: "加载失败")
                else { render(d); onOk(d) }
            } catch (e: Exception) {
                toast(e.message ?: "网络不通，稍后再试")
            }
        }
    }

    private fun render(s: Map<String, Any?>) {
        // When a late reply arrives after the view is gone, nothing is drawn and level keeps its
        // old value.
        val b = _binding ?: return
        val total = num(s["total"])
        val unlocked = num(s["unlockedLevel"])
        val r = s["riddle"] as? Map<*, *>
        // The riddle's own level wins, then the top-level one. For example, with no riddle map and
        // s["level"] = 3, level becomes 3; with neither present, num gives 0.
        level = num(r?.get("level") ?: s["level"])
        b.levelLine.text = "第 $level 关 / 共 $total 关 · 已通关 ${num(s["clearedCount"])} 关"
        val q = r?.get("question")?.toString().orEmpty()
        // Only a Boolean true counts as all cleared; a string "true" would not.
        b.prompt.text = if (s["allCleared"] == true) "全部通关！\n$q" else q
        // The option buttons are rebuilt on every render. Each button sends its zero-based list
        // index i as the option.
        b.options.removeAllViews()
        (r?.get("options") as? List<*>)?.forEachIndexed { i, opt ->
            b.options.addView(MaterialButton(requireContext()).apply {
                text = opt.toString()
                setOnClickListener { answer(i) }
            })
        }
        // With unlocked = 5 and total = 10, more is true and the ad button shows. With both
        // missing, 0 < 0 is false and the button is hidden.
        val more = unlocked < total
        b.unlockBox.text = if (more) "已解锁到第 $unlocked 关，答对本关或看一段广告可解锁下一关"
        else "全部 $total 关都已解锁"
        b.adButton.visibility = if (more) View.VISIBLE else View.GONE
        // Re-applies the busy state, because a render can happen while an ad is loading or
        // showing.
        b.adButton.isEnabled = !adBusy
    }

    private fun answer(option: Int) {
        // The reply is rendered first, so its state is drawn before the correct/wrong toast
        // appears.
        call({ d -> toast(if (d["correct"] == true) "答对了！" else "答错了，再想想") }) {
            Net.api.riddleAnswer(Net.bearer(), mapOf("level" to level, "option" to option))
        }
    }

    /** 关卡列表：已解锁的可点开。 */
    private fun pickLevel() {
        lifecycleScope.launch {
            try {
                // Only this one call's items are listed; no further call is made for more levels.
                val r = Net.api.riddleLevels(Net.bearer(), 1, 50)
                val items = (r.data?.get("items") as? List<*>)?.mapNotNull { it as? Map<*, *> }
                if (r.code != 0 || items.isNullOrEmpty()) { toast(r.message ?: "暂无关卡"); return@launch }
                val labels = items.map {
                    "${it["title"]}  " + when {
                        it["cleared"] == true -> "已通关"
                        it["unlocked"] == true -> "可挑战"
                        else -> "未解锁"
                    }
                }
                AlertDialog.Builder(requireContext())
                    .setTitle("选择关卡")
                    .setItems(labels.toTypedArray()) { _, i ->
                        val lv = num(items[i]["level"])
                        // Nothing here checks whether the picked level is unlocked; the open
                        // request is sent for any row.
                        call { Net.api.riddleOpen(Net.bearer(), mapOf("level" to lv)) }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            } catch (e: Exception) {
                toast(e.message ?: "网络不通，稍后再试")
            }
        }
    }

    /** 看激励广告解锁下一关：就绪即播，否则预加载后每 400ms 再试，最多 20 次。 */
    private fun watchAdToUnlock() {
        val act = activity ?: return
        if (adBusy) return
        if (!AdGate.adsOpen) { toast(AdGate.reason.ifBlank { "今日可看时长已用完" }); return }
        // adPaid is reset so that this ad's dismissal is judged on its own result, not a previous
        // one.
        setAdBusy(true)
        adPaid = false
        lifecycleScope.launch {
            var tries = 0
            // Trace of the retry loop: the first failed show finds tries = 0, bumps it to 1 and
            // warms the ad. Giving up happens at the 21st failed call, after 20 waits of 400 ms,
            // about 8 s. The loop also stops once the view is gone.
            while (!RewardAds.showIfReady(act, "riddle_reward", adListener)) {
                if (tries++ >= 20 || _binding == null) {
                    toast("广告还没好，稍后再试")
                    setAdBusy(false)
                    return@launch
                }
                if (tries == 1) RewardAds.warm(act)
                delay(400)
            }
        }
    }

    // 拿到可入账的交易号才去解锁。
    private val adListener = object : RewardAdHelper.Listener {
        override fun onResult(result: RewardAdHelper.RewardResult) {
            val tid = RewardAdHelper.payableTransId(result.transId)
            // An invalid result or an id with no payable form leaves busy set. onDismissed then
            // clears it, because adPaid is still false.
            if (!result.valid || tid == null) return
            // Set before the dismissal arrives, so onDismissed shows no "not finished" toast for a
            // paid ad.
            adPaid = true
            setAdBusy(false)
            // The request uses whatever level the last render stored; ecpm is sent as a Double or
            // null.
            call { Net.api.riddleUnlock(Net.bearer(), mapOf("transId" to tid, "ecpm" to result.ecpm?.toDouble(), "level" to level)) }
        }

        override fun onShowError(msg: String) {
            toast("广告打开失败，请稍后再试")
            setAdBusy(false)
        }

        override fun onDismissed() {
            if (!adPaid) { toast("广告未完成，请再试一次"); setAdBusy(false) }
        }
    }

    private fun setAdBusy(busy: Boolean) {
        adBusy = busy
        // The listener can fire after the view is destroyed, hence the null-safe access.
        _binding?.adButton?.isEnabled = !busy
    }

    private fun toast(msg: String) {
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }

    /**
     * For example, 3.0 gives 3, "7" gives 7, and null or "x" give 0.
     */
    private fun num(v: Any?): Int = (v as? Number)?.toInt() ?: v?.toString()?.toIntOrNull() ?: 0
}
