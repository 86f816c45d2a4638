/*
 * Presents one of seven account screens in a single activity, chosen by a mode string in the
 * launching intent: team, inbox, favorites, coin ledger, withdrawal, suggestions or account
 * deletion. Each setup method sets the title and button text and wires the shared primary button,
 * then calls its loader. Loaders run in lifecycleScope, call a suspend method on Net.api with the
 * bearer token and render the result as plain text into one content view. Any exception's message
 * replaces that text, or appears as a toast for actions. The withdrawal mode also reads cached
 * coin balances and copy from SessionManager, CoinHelper and FeatureStore, so it reloads them
 * before it first renders.
 */
package com.alnovik.transfer.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alnovik.transfer.csj.CsjBridge
import com.alnovik.transfer.data.CoinHelper
import com.alnovik.transfer.data.FeatureStore
import com.alnovik.transfer.data.Net
import com.alnovik.transfer.data.PhoneAuth
import com.alnovik.transfer.data.SessionManager
import com.alnovik.transfer.data.WithdrawLabels
import com.alnovik.transfer.databinding.ActivityListBinding
import kotlinx.coroutines.launch

/**
 * Every mode shares one layout: title, subtitle, an optional input field, an estimate line, one
 * primary button and one content text view.
 */
class SimpleListActivity : AppCompatActivity() {
    companion object {
        const val MODE_FAVORITE = "favorite"
        const val MODE_INBOX = "inbox"
        const val MODE_LEDGER = "ledger"
        const val MODE_WITHDRAW = "withdraw"
        const val MODE_SUGGEST = "suggest"
        const val MODE_DELETE = "delete"
        const val MODE_TEAM = "team"
        /**
         * Intent extra key whose value must be one of the MODE_ constants above.
         */
        const val EXTRA_MODE = "mode"
    }

    private lateinit var binding: ActivityListBinding
    private lateinit var mode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra falls back to the inbox, but an unknown string matches no branch below,
        // so the screen keeps its blank layout with an unwired button.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_INBOX
        when (mode) {
            MODE_TEAM -> setupTeam()
            MODE_INBOX -> setupInbox()
            MODE_FAVORITE -> setupFavorite()
            MODE_LEDGER -> setupLedger()
            MODE_WITHDRAW -> setupWithdraw()
            MODE_SUGGEST -> setupSuggest()
            MODE_DELETE -> setupDelete()
        }
    }

    private fun setupTeam() {
        binding.title.text = "我的团队"
        binding.primaryBtn.text = "刷新"
        binding.primaryBtn.setOnClickListener { loadTeam() }
        loadTeam()
    }

    private fun loadTeam() {
        lifecycleScope.launch {
            try {
                val r = Net.api.myTeam(Net.bearer())
                val data = r.data
                // A missing invite code becomes an empty string, and SessionManager.updateInvite
                // still receives it.
                val code = data?.get("inviteCode")?.toString().orEmpty()
                SessionManager.updateInvite(code)
                binding.subtitle.text = buildString {
                    append("我的邀请码：")
                    append(code)
                    append("　团员：")
                    // memberCount is printed as whatever object the response holds, and only a
                    // missing value shows as 0.
                    append(data?.get("memberCount") ?: 0)
                }
                // A null, non-list or empty members value all lead to the hint branch, which
                // appends the inviteHint copy.
                val members = data?.get("members") as? List<*>
                binding.content.text = if (members.isNullOrEmpty()) {
                    "还没有人填写你的邀请码。\n${FeatureStore.copy("inviteHint")}"
                } else {
                    members.joinToString("\n") { item ->
                        val m = item as? Map<*, *>
                        // A blank or missing nickname falls back to userNo, and then to a fixed
                        // label.
                        val nick = (m?.get("nickname")?.toString()).orEmpty()
                            .ifBlank { m?.get("userNo")?.toString() ?: "用户" }
                        // The value is compared as a string, so a number that arrives as a decimal
                        // reads "2.0". Both spellings get the phone label, and anything else,
                        // including null, counts as a guest.
                        val typeLabel = when (m?.get("userType")?.toString()) {
                            "2.0" -> "手机号"
                            "2" -> "手机号"
                            else -> "游客"
                        }
                        "$nick · $typeLabel"
                    }
                }
            } catch (e: Exception) {
                // On failure the content shows only the exception message, which may be null, and
                // any subtitle from an earlier load stays.
                binding.content.text = e.message
            }
        }
    }

    private fun setupInbox() {
        binding.title.text = "站内信"
        binding.primaryBtn.text = "刷新"
        binding.primaryBtn.setOnClickListener { loadInbox() }
        loadInbox()
    }

    private fun loadInbox() {
        lifecycleScope.launch {
            try {
                val r = Net.api.inbox(Net.bearer())
                val items = r.data
                // The fallback applies only when data is null. An empty list joins to an empty
                // string and leaves the content blank.
                binding.content.text = items?.joinToString("\n\n") { "${it["title"]}\n${it["content"]}" }
                    ?: (r.message ?: "暂无消息")
            } catch (e: Exception) {
                binding.content.text = e.message
            }
        }
    }

    private fun setupFavorite() {
        binding.title.text = "我的收藏"
        binding.primaryBtn.text = "刷新"
        binding.primaryBtn.setOnClickListener { loadFav() }
        loadFav()
    }

    private fun loadFav() {
        lifecycleScope.launch {
            try {
                val r = Net.api.favorites(Net.bearer())
                val items = r.data
                // Each favorite shows its title, or its id if there is no title, one per line.
                binding.content.text = items?.joinToString("\n") { "${it["dramaTitle"] ?: it["dramaId"]}" }
                    ?: (r.message ?: "暂无收藏")
            } catch (e: Exception) {
                binding.content.text = e.message
            }
        }
    }

    private fun setupLedger() {
        binding.title.text = "金币明细"
        binding.primaryBtn.text = "刷新"
        binding.primaryBtn.setOnClickListener { loadLedger() }
        loadLedger()
    }

    private fun loadLedger() {
        lifecycleScope.launch {
            try {
                val r = Net.api.coinLedger(Net.bearer())
                val items = r.data
                // WithdrawLabels turns the raw direction and bizType values into display text. The
                // amount and the balance after the entry are printed as received.
                binding.content.text = items?.joinToString("\n") {
                    val dir = WithdrawLabels.ledgerDirection(it["direction"])
                    val biz = WithdrawLabels.bizType(it["bizType"])
                    "$biz　$dir　${it["amount"]}　余额 ${it["availableAfter"]}"
                } ?: (r.message ?: "暂无明细")
            } catch (e: Exception) {
                binding.content.text = e.message
            }
        }
    }


    private fun setupWithdraw() {
        binding.title.text = "提现"
        // Only this mode and the suggestion mode show the input field. The estimate line appears
        // only here.
        binding.inputLayout.visibility = android.view.View.VISIBLE
        binding.estimateText.visibility = android.view.View.VISIBLE
        binding.primaryBtn.text = "申请提现"
        refreshWithdrawSubtitle()
        // The estimate is recomputed on every edit, so it always matches the current input.
        binding.input.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                refreshEstimate()
            }
        })
        // The checks run in a fixed order: a positive whole number, then a phone-logged-in user
        // (userType 2), then enough available coin. Only after all three does the confirmation
        // dialog open.
        binding.primaryBtn.setOnClickListener {
            val coin = binding.input.text?.toString()?.toLongOrNull()
            if (coin == null || coin <= 0) {
                android.widget.Toast.makeText(this, "请输入金币数", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (SessionManager.userType() != 2) {
                AlertDialog.Builder(this)
                    .setTitle("需要登录")
                    .setMessage(FeatureStore.copy("withdrawNeedLogin"))
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录") { _, _ ->
                        PhoneAuth.startLogin(this, lifecycleScope) { refreshWithdrawSubtitle() }
                    }
                    .show()
                return@setOnClickListener
            }
            // The comparison uses the cached balance in SessionManager, which refreshAccount
            // updates after loading and after each submit.
            if (coin > SessionManager.availableCoin()) {
                android.widget.Toast.makeText(this, "金币不足", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setTitle("确认提现")
                .setMessage(
                    buildString {
                        append("申请提现 $coin 金币")
                        // The estimate line is left out when CoinHelper returns null for this
                        // amount.
                        CoinHelper.estimateNetYuan(coin)?.let { append("\n预估到账约 $it 元") }
                        val rule = FeatureStore.copy("withdrawRule")
                        if (rule.isNotBlank()) append("\n$rule")
                    }
                )
                .setNegativeButton("取消", null)
                .setPositiveButton("提交") { _, _ -> submitWithdraw(coin) }
                .show()
        }
        // Bootstrap runs first so the FeatureStore copy and settings used by the subtitle and
        // estimate are current. Its failure is swallowed so the account refresh and list load
        // still happen.
        lifecycleScope.launch {
            try {
                val boot = Net.api.bootstrap("full")
                if (boot.code == 0 && boot.data != null) FeatureStore.applyBootstrap(boot.data)
            } catch (_: Exception) {}
            CoinHelper.refreshAccount()
            refreshWithdrawSubtitle()
            refreshEstimate()
            loadWithdrawList()
        }
    }

    private fun refreshEstimate() {
        val coin = binding.input.text?.toString()?.toLongOrNull()
        binding.estimateText.text = when {
            // Empty, non-numeric, zero and negative input all show the prompt instead of an
            // estimate.
            coin == null || coin <= 0 -> "输入金币后显示预估到账"
            else -> CoinHelper.estimateNetYuan(coin)?.let { "预估到账约 $it 元（以审核时为准）" }
                ?: "预估到账以后台审核为准"
        }
    }

    private fun refreshWithdrawSubtitle() {
        binding.subtitle.text = buildString {
            append("可用金币 ${SessionManager.availableCoin()}")
            val brief = FeatureStore.copy("withdrawBrief")
            if (brief.isNotBlank()) append("\n$brief")
        }
    }

    private fun submitWithdraw(coin: Long) {
        lifecycleScope.launch {
            try {
                // A device id of zero or less is sent as null instead of the number.
                val body = mapOf("coinAmount" to coin, "deviceId" to SessionManager.deviceId().takeIf { it > 0 })
                val r = Net.api.withdrawApply(Net.bearer(), body)
                // The server message is shown whatever the result code is, and the balance and
                // list are reloaded either way.
                android.widget.Toast.makeText(this@SimpleListActivity, r.message ?: "已提交", android.widget.Toast.LENGTH_SHORT).show()
                CoinHelper.refreshAccount()
                refreshWithdrawSubtitle()
                loadWithdrawList()
            } catch (e: Exception) {
                android.widget.Toast.makeText(this@SimpleListActivity, e.message, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadWithdrawList() {
        lifecycleScope.launch {
            try {
                val r = Net.api.withdrawList(Net.bearer())
                // A null data field is handled like an empty list, which shows the empty-state
                // text and skips the summary.
                val items = r.data.orEmpty()
                if (items.isEmpty()) {
                    binding.content.text = "还没有提现申请。\n提交之后，审核结果和打款结果会显示在这里。"
                    return@launch
                }
                // Statuses 0–2 count as in progress, 4–6 as not approved or returned, and only 3
                // counts toward the paid total. Other values, including -1 for a missing status,
                // appear in the list but in no count.
                val pending = items.count { it.withdrawStatus() in setOf(0, 1, 2) }
                val rejected = items.count { it.withdrawStatus() in setOf(4, 5, 6) }
                // Paid rows add up their netYuan. A value that is missing or not numeric adds 0.
                val paidYuan = items
                    .filter { it.withdrawStatus() == 3 }
                    .sumOf { it["netYuan"]?.toString()?.toDoubleOrNull() ?: 0.0 }
                // Trailing zeros and then a bare point are trimmed, so 12.5 formats as "12.5000"
                // and shows as "12.5", and 0 formats as "0.0000" and shows as "0".
                val paidText = String.format(java.util.Locale.US, "%.4f", paidYuan).trimEnd('0').trimEnd('.')
                val summary = "我的提现\n处理中 $pending 笔\n已到账 ${paidText.ifBlank { "0" }} 元\n未通过或已退回 $rejected 笔"
                binding.content.text = "$summary\n\n" + items.joinToString("\n\n") { formatWithdraw(it) }
            } catch (e: Exception) {
                binding.content.text = e.message
            }
        }
    }

    /**
     * A status that is missing or not numeric becomes -1, which matches none of the status checks.
     */
    private fun Map<String, Any?>.withdrawStatus(): Int =
        (this["status"] as? Number)?.toInt() ?: -1

    private fun formatWithdraw(row: Map<String, Any?>): String {
        val status = row.withdrawStatus()
        val createdAt = row.displayText("createdAt")
        val orderNo = row.displayText("orderNo")
        // The label comes from the raw status value, while the branches below use the integer
        // form.
        val title = WithdrawLabels.status(row["status"])
        val amount = "申请 ${row.displayText("coinAmount")} 金币，预计到账 ${row.displayText("netYuan")} 元"
        val lines = mutableListOf<String>()
        // Order number, status label and amount are always added, even when blank. Only the
        // creation time gets a placeholder.
        lines += if (createdAt.isBlank()) "申请时间未记录" else createdAt
        lines += orderNo
        lines += title
        lines += amount
        val auditTime = row.displayText("auditedAt")
        val auditRemark = row.displayText("auditRemark")
        // The not-yet-audited text appears only when status is 0 and no audit time exists.
        // Otherwise a missing remark shows the time, or a generic processed label when that is
        // also blank.
        lines += when {
            auditTime.isBlank() && status == 0 -> "审核：还没有审核"
            auditRemark.isBlank() -> "审核：${auditTime.ifBlank { "已处理" }}"
            else -> "审核：$auditTime $auditRemark"
        }
        val payError = row.displayText("payError")
        val paidAt = row.displayText("paidAt")
        // A paid status takes priority over any payError. The awaiting-manual-payment line appears
        // only for statuses 1 and 2 that have no pay error.
        when {
            // trim removes the trailing space left when paidAt is blank.
            status == 3 -> lines += "打款：已打款 $paidAt".trim()
            payError.isNotBlank() -> lines += "打款：$payError"
            status == 1 || status == 2 -> lines += "打款：审核已通过，等人工打款"
        }
        return lines.joinToString("\n")
    }

    // Text of a field with the ISO "T" date separator (between a date and a time) replaced by a space.
    private fun Map<String, Any?>.displayText(key: String): String =
        this[key]?.toString()?.replace(Regex("(?<=\\d{4}-\\d{2}-\\d{2})T(?=\\d{2}:)"), " ")?.trim().orEmpty()

    private fun setupDelete() {
        binding.title.text = "注销账号"
        binding.subtitle.text = FeatureStore.copy("deleteGuide")
        binding.primaryBtn.text = "确认注销"
        // Deleting takes two taps, the button and then the dialog's positive action. Both show the
        // same deleteGuide copy.
        binding.primaryBtn.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("确认注销？")
                .setMessage(FeatureStore.copy("deleteGuide"))
                .setNegativeButton("取消", null)
                .setPositiveButton("注销") { _, _ -> doDelete() }
                .show()
        }
    }

    private fun doDelete() {
        lifecycleScope.launch {
            try {
                val r = Net.api.deleteAccount(Net.bearer())
                // Local cleanup and finish happen only on code 0. Any other code only shows the
                // server message, and the user stays signed in.
                if (r.code == 0) {
                    CsjBridge.logoutUnlockRecord()
                    // The unlock record is handled before the token is cleared, and the guest
                    // identity is kept.
                    SessionManager.clearTokenKeepGuest()
                    android.widget.Toast.makeText(this@SimpleListActivity, "已注销", android.widget.Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    android.widget.Toast.makeText(this@SimpleListActivity, r.message, android.widget.Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                android.widget.Toast.makeText(this@SimpleListActivity, e.message, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupSuggest() {
        binding.title.text = "用户建议"
        binding.subtitle.text = "写给观香视频的意见，会记在当前账号下。"
        binding.inputLayout.visibility = android.view.View.VISIBLE
        // The shared input is switched to multi-line text with at least four lines. The withdrawal
        // mode keeps it single-line.
        binding.input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        binding.input.setSingleLine(false)
        binding.input.minLines = 4
        binding.input.hint = FeatureStore.copy("suggestHint", "写给观香视频的意见")
        binding.primaryBtn.text = "提交建议"
        binding.primaryBtn.setOnClickListener {
            // Leading and trailing whitespace is removed first, so input made only of spaces is
            // rejected.
            val content = binding.input.text?.toString()?.trim().orEmpty()
            if (content.isEmpty()) {
                android.widget.Toast.makeText(this, FeatureStore.copy("suggestTooShort", "请填写建议"), android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                try {
                    val r = Net.api.submitSuggestion(Net.bearer(), mapOf("content" to content))
                    if (r.code == 0) {
                        // The input is cleared and the list reloaded only when the server returns
                        // code 0.
                        binding.input.setText("")
                        android.widget.Toast.makeText(this@SimpleListActivity, "已提交", android.widget.Toast.LENGTH_SHORT).show()
                        loadSuggestions()
                    } else {
                        android.widget.Toast.makeText(this@SimpleListActivity, r.message, android.widget.Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    android.widget.Toast.makeText(this@SimpleListActivity, e.message, android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
        loadSuggestions()
    }

    private fun loadSuggestions() {
        lifecycleScope.launch {
            try {
                val r = Net.api.mySuggestions(Net.bearer())
                // A null data field shows the server message or a default. An empty list joins to
                // a blank string and gets the same default through ifBlank. A row with no
                // createdAt shows only its text.
                binding.content.text = r.data?.joinToString("\n\n") { row ->
                    val time = row["createdAt"]?.toString().orEmpty()
                    val text = row["content"]?.toString().orEmpty()
                    if (time.isBlank()) text else "$time\n$text"
                }?.ifBlank { "还没有提交过建议" } ?: (r.message ?: "还没有提交过建议")
            } catch (e: Exception) {
                binding.content.text = e.message
            }
        }
    }
}
