package com.brarorio.nortemex.home

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import publish.WebErrorClient

/**
 * kind 0 expects a PublishSelectorDialog, a String and a Context. Other kinds expect a TextView, a
 * WebErrorClient and a nullable WebView.
 */
class TextLoadClickListener(
    val textView: Any,
    val state: Any,
    val webView: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> com.brarorio.nortemex.home.PublishSelectorDialog.onCardClicked(
                textView as PublishSelectorDialog,
                state as String,
                webView as Context,
                view
            )
            else -> {
                val text = textView as TextView
                val client = state as WebErrorClient
                val web = webView as WebView?

                text.isClickable = false
                // The retry click is detached first, so further taps on the text do nothing.
                text.setOnClickListener(null)

                client.errorView?.let {
                    it.text = it.context.getString(com.brarorio.nortemex.R.string.community_loading)
                    it.visibility = View.VISIBLE
                    it.isClickable = false
                    it.setOnClickListener(null)
                    client.pageFailed = false
                }

                web?.visibility = View.VISIBLE
                // Error flags are cleared before loadUrl reloads client.url.
                client.showingError = false
                web?.loadUrl(client.url)
            }
        }
    }
}
