/*
 * Replaces a WebView with an error TextView when a page load fails and swaps back once a later
 * load finishes without failing. pageFailed marks the current load as failed until onPageFinished
 * resets it. showingError tracks whether the error view is standing in for the page.
 */
package publish

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.brarorio.nortemex.R
import com.brarorio.nortemex.home.TextLoadClickListener

class WebErrorClient(
    val errorView: TextView?,
    val url: String,
    val compact: Boolean
) : WebViewClient() {

    var pageFailed = false
    var showingError = false

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame failures count, so a broken image or script on a loaded page leaves the
        // page visible.
        if (request?.isForMainFrame == true) {
            showError(view)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // The older callback carries no request, so every error it reports counts as a page
        // failure.
        showError(view)
    }

    override fun onPageStarted(view: WebView?, u: String?, favicon: Bitmap?) {

        // On a new load, a WebView hidden by an earlier error is shown again, while the error view
        // stays on top until onPageFinished hides it.
        errorView?.bringToFront()
        val wasIt = showingError

        if (wasIt) {
            view?.visibility = View.VISIBLE
            showingError = false
        }

    }

    private fun showError(view: WebView?) {
        val errorView = this.errorView

        if (errorView != null) {
            pageFailed = true
            view?.visibility = View.GONE
            showingError = true

            val connectivityManager = errorView.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

            // Offline means no capabilities for the active network or no internet capability; if
            // the connectivity service is unavailable, the generic failure text is shown.
            val offline = connectivityManager != null && run {
                val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }

            errorView.text = errorView.context.getString(
                if (offline) R.string.community_load_offline else R.string.community_load_failed
            )
            errorView.visibility = View.VISIBLE
            errorView.isClickable = true
            errorView.setOnClickListener(
                TextLoadClickListener(errorView, this, view, 1)
            )
        }
    }

    override fun onPageFinished(view: WebView?, u: String?) {

        // In compact mode, add the 'compact' body class and hide the page header,
        // only after a load that did not fail.
        if (!pageFailed && compact && view != null) {
            view.evaluateJavascript(
                "document.body.classList.add('compact');" +
                "var h=document.getElementById('header'); if(h){h.style.display='none';}",
                null
            )
        }

        // After a failed load this block is skipped, so the error view stays up.
        if (!pageFailed) {
            val errorView = this.errorView
            if (errorView != null) {
                errorView.visibility = View.GONE
                errorView.isClickable = false
                errorView.setOnClickListener(null)
                view?.let { webView ->
                    webView.visibility = View.VISIBLE
                }
                showingError = false
            }
        }

        // This is reset on every finish, so the next load is judged only on its own errors.
        pageFailed = false
    }
}
