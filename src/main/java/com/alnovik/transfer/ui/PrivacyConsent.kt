/*
 * Gates startup on a stored consent flag. `ensureAgreed` either runs the callback at once or shows
 * a dialog that cannot be cancelled; its message holds tappable links to two policy documents.
 * `linkify` finds each bracketed title in the message and attaches a span that calls `openLegal`.
 * `openLegal` starts LegalWebActivity with title, asset and optional url extras. Agreeing saves
 * the flag before the callback so later calls skip the dialog; declining calls finishAffinity on
 * the activity.
 */
package com.alnovik.transfer.ui

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.alnovik.transfer.data.SessionManager

/**
 * Privacy-policy gate: asks the user to agree before the ad/content SDK is
 * initialised. "不同意并退出" closes the app. The two policy links open the
 * in-app policy screen.
 */
object PrivacyConsent {

    /**
     * Show the consent dialog once; on agree, persists the flag and runs
     * [onAgreed]; on decline, closes the app. If already agreed, [onAgreed] runs
     * immediately with no dialog.
     */
    fun ensureAgreed(activity: FragmentActivity, onAgreed: () -> Unit) {
        // Once agreed, the callback runs synchronously and no dialog is built.
        if (SessionManager.privacyAgreed()) {
            onAgreed()
            return
        }
        val message = SpannableString(
            "为向您提供短剧与广告服务，我们需在您同意后初始化穿山甲广告/内容相关 SDK。\n\n" +
                "请阅读并同意《用户协议》和《隐私政策》后继续。不同意将无法使用含广告与短剧的完整功能。"
        )
        // Each label must appear exactly in the message text; otherwise `linkify` returns silently
        // and no link is added.
        linkify(activity, message, "《用户协议》", "user_agreement.html", "用户协议")
        linkify(activity, message, "《隐私政策》", "privacy.html", "隐私政策")

        val body = TextView(activity).apply {
            text = message
            // The ClickableSpan links only receive taps because LinkMovementMethod is set.
            movementMethod = LinkMovementMethod.getInstance()
            setPadding(48, 24, 48, 8)
            textSize = 14f
        }
        // Back and outside taps cannot close the dialog, so only the two buttons decide.
        AlertDialog.Builder(activity)
            .setTitle("用户协议与隐私政策")
            .setView(body)
            .setCancelable(false)
            .setPositiveButton("同意并继续") { _, _ ->
                SessionManager.setPrivacyAgreed(true)
                // The flag is saved before this call, so a second `ensureAgreed` made from inside
                // onAgreed goes straight through.
                onAgreed()
            }
            .setNegativeButton("不同意并退出") { _, _ ->
                activity.finishAffinity()
            }
            .show()
    }

    /** Open a policy in the in-app WebView (callable from anywhere with a Context). */
    fun openLegal(context: Context, title: String, asset: String, remoteUrl: String? = null) {
        // `remoteUrl` defaults to null and is put into the "url" extra unchanged.
        context.startActivity(
            Intent(context, LegalWebActivity::class.java)
                .putExtra("title", title)
                .putExtra("asset", asset)
                .putExtra("url", remoteUrl)
        )
    }

    private fun linkify(activity: FragmentActivity, span: SpannableString, label: String, asset: String, title: String) {
        val text = span.toString()
        // Only the first occurrence of the label gets a span.
        val start = text.indexOf(label)
        if (start < 0) return
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span is not added to
        // the link.
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openLegal(activity, title, asset)
            }
        }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
