/*
 * Shows one web page in a WebView inside a pull-to-refresh layout, taking the URL from the
 * fragment arguments that newInstance sets. onCreateView reads the URL, and onViewCreated then
 * sets up the toolbar, refresh handling, page callbacks and settings, starts loading and registers
 * the fragment with Dispatcher; onDestroyView unregisters it. Page start shows a progress view and
 * dispatches a request-item event, and page finish sets the activity title, clears both indicators
 * and logs a screen view. The Up button always dispatches a finish request, and a back key event
 * does so only when the WebView has no history left.
 */
package com.brirorex.appnotificationplan.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brirorex.appnotificationplan.Fragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Observable
import java.util.Observer

class WebViewFragment : Fragment(), Observer {

    companion object {

        /**
         * @param url 表示したいコンテンツURL
         * @return インスタンス
         */
        fun newInstance(url: String): WebViewFragment {
            // The URL travels in the arguments bundle under the "url" key, which onCreateView
            // reads back; arguments are restored when the system re-creates the fragment.
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString("url", url)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreateView; missing arguments or a missing key give an empty string, which is still
     * passed to loadUrl.
     */
    private lateinit var mUrl: String
    /**
     * Assigned in onViewCreated; update checks isInitialized before touching it.
     */
    private lateinit var mWebView: WebView
    private lateinit var mProgress: View
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onOptionsItemSelected receives the Up (home) item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mUrl = arguments?.getString("url", "") ?: ""
        mView = inflater.inflate(R.layout.fragment_webview, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // ツールバーを設定する。
        setToolbar()

        mWebView = view.findViewById(R.id.wv_content)
        mProgress = view.findViewById(R.id.progress)
        mSwipeRefreshLayout = view.findViewById(R.id.sl_refresh)
        // A pull reloads the page, so onPageStarted runs again and finds isRefreshing true.
        mSwipeRefreshLayout.setOnRefreshListener { mWebView.reload() }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent)
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // まだ反応中でなければ表示する。
                if (!mSwipeRefreshLayout.isRefreshing) {
                    // Skipped during a pull-to-refresh, so only the refresh spinner shows, never
                    // both indicators.
                    this@WebViewFragment.showProgress(R.id.progress)
                }
                // Webコンテンツの項目要求を通知する。
                Dispatcher.dispatch(this@WebViewFragment, Dispatcher.Action.REQUEST_ITEM,
                        Dispatcher.Category.WEB_CONTENT, view)
                // スーパークラスの処理を呼び出す。
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // スーパークラスの処理を呼び出す。
                super.onPageFinished(view, url)
                // Activityの場合、ページタイトルを設定する。
                val activity = mContext as? Activity
                // Uses the page title, or an empty string when the view or its title is null.
                activity?.let { it.title = view?.title ?: "" }
                // 進捗表示を解除する。
                hideProgress(R.id.progress)
                // スワイプリフレッシュの表示を解除する。
                mSwipeRefreshLayout.isRefreshing = false

                mFirebaseAnalytics?.let {
                    val bundle = Bundle()
                    // Only the path is logged, so a URL with path /news/1 and a query logs
                    // "/news/1"; a null URL logs "undefined".
                    val path = if (url != null) Uri.parse(url).path else null
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, path ?: "undefined")
                    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this@WebViewFragment.javaClass.simpleName)
                    it.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
                }
            }
        }
        mWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val settings = mWebView.settings
        // Wide viewport with overview mode lays the page out at its own viewport width and zooms
        // out to fit; pinch zoom works but the on-screen zoom buttons stay hidden.
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.loadWithOverviewMode = true
        mWebView.loadUrl(mUrl)

        // Registered last, after mWebView is set; onDestroyView removes it so events never reach a
        // destroyed view.
        Dispatcher.addObserver(this@WebViewFragment)
    }

    override fun onDestroyView() {
        Dispatcher.deleteObserver(this@WebViewFragment)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button asks for this fragment to be finished; the item still falls through to
            // super, whose result is returned.
            android.R.id.home -> Dispatcher.dispatch(this@WebViewFragment, Dispatcher.Action.REQUEST_FINISH,
                    Dispatcher.Category.INSTANCE, this@WebViewFragment)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Only a KEY event with BACK_PRESSED acts; every other event is ignored.
        if (arg !is Dispatcher.Event) return
        when (arg.category) {
            Dispatcher.Category.KEY -> {
                when (arg.action) {
                    Dispatcher.Action.BACK_PRESSED -> {
                        // Back first walks the WebView history and only finishes the fragment once
                        // no page is left to go back to.
                        if (::mWebView.isInitialized && mWebView.canGoBack()) {
                            // 履歴が残っているので履歴を戻る。
                            mWebView.goBack()
                        } else {
                            // 履歴がないので自身を終了する。
                            Dispatcher.dispatch(this@WebViewFragment, Dispatcher.Action.REQUEST_FINISH,
                                    Dispatcher.Category.INSTANCE, this@WebViewFragment)
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * ツールバーを表示し、 必要な設定をする。
     */
    private fun setToolbar() {
        // Activityではない場合には処理なし。
        val activity = mContext as? com.brirorex.appnotificationplan.Activity
        // Does nothing unless the host is the app's own Activity class with a support action bar.
        if (activity == null) {
            return
        }
        val ab = activity.supportActionBar
        // ActionBarが設定されていなければ処理なし。
        if (ab == null) {
            return
        }
        // ActionBarの設定をする。
        ab.setDisplayShowTitleEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        // Blanked until onPageFinished fills in the page title.
        activity.title = ""
        // オプションメニューの表示状態を更新する。
        activity.invalidateOptionsMenu()
    }
}
