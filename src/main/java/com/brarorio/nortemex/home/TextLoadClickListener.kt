/*
 * Resets a feed's error state and reloads the client's url in the WebView when the error text is
 * clicked; the text drops its own listener first, so further taps do nothing until one is set
 * again.
 */
package com.brarorio.nortemex.home

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import publish.WebErrorClient

/**
 * Retries a failed feed load: expects a TextView, a WebErrorClient and a nullable WebView (kind 1,
 * as WebErrorClient builds it).
 */
class TextLoadClickListener(
    val textView: Any,
    val state: Any,
    val webView: Any?,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // With only an else branch, kind never changes behaviour.
        when (kind) {
            else -> {
                val text = textView as TextView
                val client = state as WebErrorClient
                val web = webView as WebView?

                text.isClickable = false
                text.setOnClickListener(null)

                // An existing error view turns into a non-clickable loading message and the
                // page-failed flag is cleared.
                client.errorView?.let {
                    it.text = it.context.getString(com.brarorio.nortemex.R.string.community_loading)
                    it.visibility = View.VISIBLE
                    it.isClickable = false
                    it.setOnClickListener(null)
                    client.pageFailed = false
                }

                web?.visibility = View.VISIBLE
                // With a null WebView nothing loads, but the error flags still reset.
                client.showingError = false
                web?.loadUrl(client.url)
            }
        }
    }
}
