/*
 * Shows the notification history as a list that can be reloaded, multi-selected and logically
 * deleted with an undo snackbar, and shows an ad below the list when it has rows. fetch reads
 * notifications from Realm on a background coroutine, detaches them, preloads app icons through
 * App.load and assigns them to the adapter on the main thread, where the items setter diffs the
 * rows and toggles the empty state and the ad. Deletes and undos go back to Realm on background
 * jobs and then dispatch NOTIFICATION events through Dispatcher, which this fragment also observes
 * in update to show the snackbar and refetch. Selection state is split between mIsSelectionMode in
 * the fragment and the selected ids in the adapter, and every mode change must go through
 * setToolbar so that the title, the drawer lock and the menu follow it.
 */
package com.brirorex.appnotificationplan.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brirorex.appnotificationplan.Activity
import com.brirorex.appnotificationplan.Fragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.SnackbarAction
import com.brirorex.appnotificationplan.SnackbarInfo
import com.brirorex.appnotificationplan.api.NotificationApi
import com.brirorex.appnotificationplan.lib.App
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.lib.Helper
import com.brirorex.appnotificationplan.lib.Launcher
import com.brirorex.appnotificationplan.model.Notification
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.Observable
import java.util.Observer

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements Observer so that Dispatcher can push events into update; it is registered at the end
 * of onViewCreated and removed in onDestroyView.
 */
class NotificationFragment: Fragment(), Observer {

    companion object {

        // 通知の履歴を表示する期間
        const val NOTIFICATION_HISTORY_DISPLAY_REFERENCE_DAYS = 30

        // fragmentの初期化方法
        fun newInstance(): NotificationFragment {
            val fragment = NotificationFragment()
            val b = Bundle()
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * The class name, used as the log tag for every caught exception here.
     */
    private val mTag = javaClass.name
    /**
     * Read by the menu callbacks, setToolbar and the row click handlers; only startSelectionMode
     * and finishSelectionMode change it.
     */
    private var mIsSelectionMode = false
    /**
     * Holds the latest fetch, so at most one fetch is live; fetch cancels the previous one before
     * starting and onDestroyView cancels it.
     */
    private var mFetchJob: Job? = null
    private lateinit var mView: View
    lateinit var mRecyclerView: RecyclerView
    private lateinit var mEmptyState: View
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mAdView: AdView
    /**
     * Its tag holds the shown or hidden state (true or false) that showReloadButton and
     * hideReloadButton check before animating.
     */
    lateinit var mReload: Button
    lateinit var mAdapter: NotificationHistoryAdapter
    /**
     * Delete and undo jobs, kept so that onDestroyView can cancel them before their main-thread
     * steps touch destroyed views.
     */
    private val mJobs = ArrayList<Job>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // このフラグメントはオプションメニューが表示されます
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_notification, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // ツールバーの初期化を行います（オプションメニューの反映など）。
        setToolbar()

        mRecyclerView = view.findViewById(R.id.lv_notification_histories)
        mEmptyState = view.findViewById(R.id.vw_empty_state)
        mReload = view.findViewById(R.id.bt_reload)
        // A new adapter is built for each view, so selection and holder maps start empty whenever
        // the view is recreated.
        mAdapter = NotificationHistoryAdapter()
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mAdView = view.findViewById(R.id.ad_view)
        // Kept hidden until switchVisibilityAd sees a non-empty list.
        mAdView.visibility = View.GONE

        val addButton: Button = mEmptyState.findViewById(R.id.bt_add_plan)
        // The empty-state button asks, through Dispatcher, for a plan to be added; the handler is
        // wrapped by Helper.debounce.
        val onClickListener = Helper.debounce { _: View? -> Dispatcher.dispatch(this, Dispatcher.Action.REQUEST_ADD, Dispatcher.Category.PLAN) }
        addButton.setOnClickListener(onClickListener)
        mEmptyState.visibility = View.GONE

        val onClickReloadListener = Helper.debounce{ _: View? -> reload() }
        mReload.setOnClickListener(onClickReloadListener)
        mReload.visibility = View.GONE

        // SwipeRefreshLayout の設定を行います。
        mSwipeRefreshLayout = view.findViewById(R.id.sl_refresh)
        // A swipe reloads silently: the layout's own spinner is the indicator, and the done
        // callback in reload clears isRefreshing.
        mSwipeRefreshLayout.setOnRefreshListener{
            reload(true)
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent)

        // 変更通知を受け取るようにします。
        Dispatcher.addObserver(this)

        // 情報を取得します。
        showProgress(R.id.progress)
        // Both the success and the failure callback hide the progress, so it never stays up after
        // the first load.
        fetch({ hideProgress(R.id.progress) }, { hideProgress(R.id.progress) })
    }

    /**
     * The order matters: pending jobs are cancelled before their main-thread steps can run against
     * views that are going away, finishSelectionMode runs while the views still exist so the
     * drawer is released through setToolbar, and the adapter is detached before super.
     */
    override fun onDestroyView() {
        // 次回以降に await 途中のものが実行されないようにします。
        Helper.lockRelease("RELOAD_BUTTON_NOTIFICATION_HISTORY_LIST")

        // 削除処理などを中断します。
        mJobs.forEach {
            Helper.cancelJobIfNeeded(it)
        }
        Helper.cancelJobIfNeeded(mFetchJob)

        // 選択状態が残っているのならクリアする。
        finishSelectionMode()

        // 変更通知を受け取らないようにします。
        Dispatcher.deleteObserver(this)

        // インスタンスの解放を行います。
        mRecyclerView.adapter = null

        super.onDestroyView()
    }

    /**
     * In normal mode with no rows, the two delete entries are hidden; in selection mode the other
     * menu resource is inflated, so this branch is skipped.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // 選択モードでない場合
        if (!mIsSelectionMode) {
            // 1件もデータが存在しない場合
            if (mAdapter.items.isEmpty()) {
                arrayOf(R.id.delete_all, R.id.delete_collectively).forEach {
                    menu.findItem(it).isVisible = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // setToolbar calls invalidateOptionsMenu, so this runs again on each mode change and swaps
        // between the two menu resources.
        val resource: Int = if (mIsSelectionMode) R.menu.notification_history_selection_mode else R.menu.notification_history
        inflater.inflate(resource, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.clear_all -> {
                // Deselects every row but stays in selection mode; setToolbar then shows a count
                // of 0.
                mAdapter.clearAll()

                setToolbar()
            }
            R.id.select_all -> {
                mAdapter.selectAll()

                setToolbar()
            }
            R.id.delete -> {
                // Ids of the checked rows in list order; with none selected only a toast is shown
                // and nothing is deleted.
                val ids = mAdapter.selectedItems().map { it.id }.toIntArray()

                if (ids.isEmpty()) {
                    Toast.makeText(mContext, R.string.select_target_item, Toast.LENGTH_LONG).show()
                } else {
                    logicalDelete(*ids)
                }
            }
            R.id.delete_all -> {
                // Every loaded row is deleted; this entry is hidden by onPrepareOptionsMenu when
                // the list is empty.
                val ids = mAdapter.items.map { it.id }.toIntArray()

                logicalDelete(*ids)
            }
            R.id.delete_collectively -> {
                // Enters selection mode with nothing selected; rows are picked afterwards by
                // tapping.
                startSelectionMode()
            }
            R.id.refresh -> {
                reload()
            }
        }

        // The super result is returned for every item, handled here or not.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Events from any sender arrive here, including those this fragment dispatches itself in
     * logicalDelete and undoLogicalDelete; arguments that are not Dispatcher.Event are ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg !is Dispatcher.Event) return

        when (arg.category) {
            Dispatcher.Category.OPTION_ITEM -> {
                when (arg.action) {
                    Dispatcher.Action.SELECTED -> {
                        // SELECTED events are expected to carry the selected menu item id as an
                        // Int.
                        val itemId = arg.data as Int

                        // The up arrow is shown only in selection mode (see setToolbar), so
                        // pressing it leaves that mode.
                        if (itemId == android.R.id.home) {
                            back()
                        }
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.KEY -> {
                when (arg.action) {
                    Dispatcher.Action.BACK_PRESSED -> {
                        // Outside selection mode a back press does nothing here.
                        back()
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.NOTIFICATION -> {
                when (arg.action) {
                    // 新しい通知を保存した場合
                    Dispatcher.Action.RECEIVE_SAVE -> {
                        // 選択モードでない場合のみの実行。
                        if (!mIsSelectionMode) {
                            // The list is not refetched here; it stays as it is until the user
                            // taps the reload button, swipes or picks refresh.
                            showReloadButton()
                        }
                    }
                    Dispatcher.Action.RECEIVE_DELETE -> {
                        // The ids come from logicalDelete and are captured by the undo action of
                        // the snackbar.
                        val ids = arg.data as IntArray

                        showUndoLogicalDeleteSnackbar(*ids)

                        // データを再取得して、選択状態をクリアします。
                        fetch({ finishSelectionMode() })
                    }
                    Dispatcher.Action.RECEIVE_UNDO -> {
                        // The undo action has already ended selection mode, so only the list needs
                        // reloading.
                        fetch()
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Returns without doing anything unless the host is an Activity with a support action bar. In
     * selection mode the title is the selected count, for example 3 checked rows give the title
     * "3".
     */
    internal fun setToolbar() {
        val activity = mContext as? Activity ?: return
        val actionBar = activity.supportActionBar ?: return

        // 選択モードの場合はDrawerをロックし、そうでない場合はロックを解除します。
        if (mIsSelectionMode) {
            Dispatcher.dispatch(this, Dispatcher.Action.LOCK, Dispatcher.Category.DRAWER)

            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            activity.title = mAdapter.selectedItems().size.toString()
        } else {
            Dispatcher.dispatch(this, Dispatcher.Action.RELEASE, Dispatcher.Category.DRAWER)

            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(false)
            activity.setTitle(R.string.notification_history)
        }

        // Makes onCreateOptionsMenu and onPrepareOptionsMenu run again for the current mode and
        // list.
        activity.invalidateOptionsMenu()

        // ActionBarDrawerToggleを表示するよう要請します。
        Dispatcher.dispatch(this, Dispatcher.Action.SYNC, Dispatcher.Category.DRAWER)
    }

    private fun back() {
        // 選択モードの場合は選択モードを解除します。
        if (mIsSelectionMode) {
            finishSelectionMode()
        }
    }

    /**
     * Holding the fragment's monitor makes cancelling the old job and storing the new one a single
     * step.
     */
    @Synchronized
    private fun fetch(resolve: ((List<Notification>) -> Unit)? = null, reject: ((Throwable) -> Unit)? = null) {
        // If a swipe reload is still running when a delete event triggers another fetch, the older
        // job is cancelled, so its result never overwrites the newer one.
        Helper.cancelJobIfNeeded(mFetchJob)

        // A fresh scope is used for each fetch, so mFetchJob is the only handle for cancelling it.
        mFetchJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                // copyFromRealm returns unmanaged copies, which can still be read on the main
                // thread after use closes the Realm instance.
                val data = Realm.getDefaultInstance().use {
                    it.copyFromRealm(NotificationApi.list(it))
                }

                // アプリケーションアイコンをあらかじめメモリに保持しておきます。
                App.load(data.asSequence().map { it.packageName }.distinct().toList())

                // UIスレッドに処理を戻します。
                launch(coroutineContext + Dispatchers.Main){
                    mAdapter.items = data
                    resolve?.invoke(data)
                }
            } catch (e: Exception) {
                // Failures are logged and sent to Crashlytics, and only then is reject called on
                // the main thread.
                Log.e(mTag, e.message, e)
                FirebaseCrashlytics.getInstance().recordException(e)

                // UIスレッドに処理を戻します。
                launch(coroutineContext + Dispatchers.Main){
                    reject?.invoke(e)
                }
            } finally {
                // UIスレッドに処理を戻します。
                launch(coroutineContext + Dispatchers.Main){
                    setToolbar()
                }
            }
        }
    }

    /**
     * With silent false, the progress view brackets the fetch; the swipe-refresh path passes true.
     */
    private fun reload(silent: Boolean = false) {
        // リロードボタンを隠します。
        hideReloadButton()

        // サイレントリロードでない場合のみプログレスバー等を表示します。
        if (!silent) {
            showProgress(R.id.progress)
        }

        // The lambda takes Any, so the same callback fits both the List result and the Throwable.
        val done = { _: Any ->
            // 終了時にリフレッシュ中のアイコンを消します。
            mSwipeRefreshLayout.isRefreshing = false

            // サイレントリロードでない場合のみプログレスバーを非表示にします。
            if (!silent) {
                hideProgress(R.id.progress)
            }
        }
        fetch(done, done)
    }

    /**
     * All ids are handled with one Realm instance. On success, RECEIVE_DELETE goes back through
     * update, which shows the undo snackbar and refetches; on failure, selection mode is ended
     * without a refetch.
     */
    private fun logicalDelete(vararg id: Int) {
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                Realm.getDefaultInstance().use { r ->
                    id.forEach { i ->
                        NotificationApi.logicalDelete(r, i)
                    }
                }

                // UIスレッドに処理を戻します。
                launch(coroutineContext + Dispatchers.Main){
                    // The qualified this is needed because inside the coroutine this is the
                    // CoroutineScope.
                    Dispatcher.dispatch(this@NotificationFragment, Dispatcher.Action.RECEIVE_DELETE, Dispatcher.Category.NOTIFICATION, id)
                }
            } catch (e: Exception) {
                Log.e(mTag, e.message, e)
                FirebaseCrashlytics.getInstance().recordException(e)

                // UIスレッドに処理を戻します。
                launch(coroutineContext + Dispatchers.Main){
                    finishSelectionMode()
                }
            }
        })
    }

    /**
     * Mirrors logicalDelete; on success RECEIVE_UNDO makes update refetch, and on failure only a
     * log and a Crashlytics record follow.
     */
    private fun undoLogicalDelete(vararg id: Int) {
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                Realm.getDefaultInstance().use { r ->
                    id.forEach { i ->
                        NotificationApi.undoLogicalDelete(r, i)
                    }
                }

                // UIスレッドに処理を戻します。
                launch(coroutineContext + Dispatchers.Main){
                    Dispatcher.dispatch(this@NotificationFragment, Dispatcher.Action.RECEIVE_UNDO, Dispatcher.Category.NOTIFICATION, id)
                }
            } catch (e: Exception) {
                Log.e(mTag, e.message, e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        })
    }

    // 「取り消しスナックバー」を表示します。
    private fun showUndoLogicalDeleteSnackbar(vararg id: Int) {
        // The snackbar carries one undo action, which captures the deleted ids.
        Dispatcher.dispatch(
            this,
            Dispatcher.Action.REQUEST_SNACKBAR,
            Dispatcher.Category.VIEW,
            SnackbarInfo(
                R.string.deleted,
                listOf(
                    SnackbarAction(
                        R.string.undo,
                        {
                            // Selection mode is ended before the undo, so the refetch triggered by
                            // RECEIVE_UNDO does not show stale checked rows.
                            if (mIsSelectionMode) {
                                finishSelectionMode()
                            }

                            undoLogicalDelete(*id)
                        }
                    )
                )
            )
        )
    }

    internal fun switchVisibilityEmptyState() {
        // The isInitialized check keeps this call from failing before onViewCreated assigns the
        // adapter.
        mEmptyState.visibility = if (this::mAdapter.isInitialized && mAdapter.items.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    internal fun switchVisibilityAd() {
        // Called after every items assignment, so each non-empty result issues a new ad request.
        if (mAdapter.items.isEmpty()) {
            mAdView.visibility = View.GONE
        } else {
            // 広告を表示します。
            mAdView.visibility = View.VISIBLE
            mContext?.also {
                // The ad gets a transparent background and is skipped when the fragment has no
                // context.
                val color = ContextCompat.getColor(it, android.R.color.transparent)
                mAdView.setBackgroundColor(color)
            }

            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
    }

    /**
     * Shares its lock key with hideReloadButton and with the release in onDestroyView. The
     * callback argument is invoked on the early-return path and, otherwise, only when the fade-in
     * ends.
     */
    private fun showReloadButton() {
        // TagがtrueならすでにOn状態ですので何もせず終了します。
        Helper.lockAcquireOrDiscard("RELOAD_BUTTON_NOTIFICATION_HISTORY_LIST") { r ->
            if (mReload.tag == true) {
                r()
                return@lockAcquireOrDiscard
            }

            // 点灯中とします。
            mReload.tag = true

            // アニメーション時の初期状態を見えない状態とします。
            mReload.visibility = View.INVISIBLE
            // A single 300 ms fade from transparent to opaque.
            val alpha = AlphaAnimation(0.0F, 1.0F)
            alpha.duration = 300
            alpha.repeatCount = 0
            alpha.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    mReload.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    r()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })

            // タッチ時にOffに戻すためのフック
            mAdapter.setOnTouchListener(View.OnTouchListener{ _, _ ->
                hideReloadButton()
                false
            })

            mReload.startAnimation(alpha)
        }
    }

    /**
     * Same pattern as showReloadButton; a tag of false means the button is already off.
     */
    private fun hideReloadButton() {
        // TagがfalseならすでにOff状態ですので何もせず終了します。
        Helper.lockAcquireOrDiscard("RELOAD_BUTTON_NOTIFICATION_HISTORY_LIST") { r ->
            if (mReload.tag == false) {
                r()
                return@lockAcquireOrDiscard
            }

            // 消灯中とします。
            mReload.tag = false

            // GONE is set only in onAnimationEnd, so the button stays visible while it fades.
            val alpha = AlphaAnimation(1.0F, 0.0F)
            alpha.duration = 300
            alpha.repeatCount = 0
            alpha.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    mReload.visibility = View.GONE
                    r()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })

            // タッチ時のフックを解除します。
            mAdapter.setOnTouchListener(null)

            mReload.startAnimation(alpha)
        }
    }

    /**
     * While swipe refresh is disabled a swipe cannot start a reload, so the rows being selected
     * are not replaced.
     */
    private fun startSelectionMode() {
        mIsSelectionMode = true

        // 選択モード中はSwipeRefreshLayoutを無効にします。
        mSwipeRefreshLayout.isEnabled = false

        // ツールバーを再構築します。
        setToolbar()

        // viewStateを反映します。
        mAdapter.setViewStateAll()
    }

    /**
     * Every selected id is dropped, also those of rows that are not bound; setViewState clears
     * each visible row.
     */
    private fun finishSelectionMode() {
        mIsSelectionMode = false
        mAdapter.mSelected.clear()

        // 選択モードを解除後、SwipeRefreshLayoutを再び有効にします。
        mSwipeRefreshLayout.isEnabled = true

        // ツールバーを再構築します。
        setToolbar()

        // viewStateを反映します。
        mAdapter.setViewStateAll()
    }

    // リスト表示のための部品です。
    inner class NotificationHistoryAdapter: RecyclerView.Adapter<ViewHolder>() {

        /**
         * Set by showReloadButton and cleared by hideReloadButton; each row's touch listener
         * forwards to it.
         */
        private var mOnTouchListener: View.OnTouchListener? = null
        /**
         * Each assignment runs on the main thread from fetch. For example, old ids [1,2,3] and new
         * ids [2,3,4] are dispatched as a removal at position 0 and an insertion at the end, not
         * as a full redraw.
         */
        var items: List<Notification> by Delegates.observable(listOf()){
            _, oldList, newList ->

            // DiffUtilの呼び出し
            val diffCallback = NotificationHistoryDiffCallback(oldList, newList)
            val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(diffCallback)

            // 再描画時に変更が発生したIndex（ViewHolder）のみを更新することができます。
            diffResult.dispatchUpdatesTo(this)

            // 0件の場合は空の状態を表示します。
            switchVisibilityEmptyState()

            // 0件ではない場合のみに広告を表示します。
            switchVisibilityAd()
        }
        /**
         * Maps a notification id to the holder bound for it; a rebound holder leaves its old id.
         */
        private val mHolderMap = LinkedHashMap<Int, ViewHolder>()
        /**
         * Selected notification ids, kept across rebinds; selectItem checks before adding, so an
         * id appears at most once.
         */
        val mSelected = ArrayList<Int>()

        fun setOnTouchListener(listener: View.OnTouchListener?) {
            mOnTouchListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_view_item_notification, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Stale listeners are removed first, so a recycled holder cannot act for its previous
         * notification while it is rebound; nothing is bound once the fragment has no context.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val context = mContext ?: return
            unbindEvents(holder)

            val notification = items[position]
            mHolderMap.values.remove(holder)
            // For example, a holder recycled from id 7 to id 12 drops its entry for 7, and 12 now
            // maps to it.
            mHolderMap[notification.id] = holder

            // アイコン
            val app = App.getAlternative(notification.packageName)
            holder.appIcon.setImageDrawable(app.icon)

            // タイトル
            holder.title.text = notification.title

            // ラベル
            holder.label.text = notification.label

            // 作成日時
            holder.createdAt.text = notification.createdAt?.let{
                // createdAt is formatted with the default locale's pattern from resources; a null
                // date shows an empty string.
                val format = SimpleDateFormat(getString(R.string.datetime_format_01), Locale.getDefault())
                format.format(it)
            } ?: ""

            // Restores the checked or unchecked look from mSelected before the listeners are
            // bound.
            setViewState(notification.id, holder)
            bindEvents(context, notification, holder)
        }

        private fun bindEvents(context: Context, notification: Notification, holder: ViewHolder) {
            // クリック時の動作
            holder.container.setOnClickListener {
                // In selection mode a tap toggles the row, and setToolbar updates the count in the
                // title.
                if (mIsSelectionMode) {
                    if (mSelected.contains(notification.id)) {
                        clearItem(notification.id, holder)
                    } else {
                        selectItem(notification.id, holder)
                    }
                    setToolbar()
                } else {
                    try {
                        // A launch failure is logged and recorded, and the user gets a toast.
                        Launcher.run(context, Notification.ACTION_LAUNCH, notification)
                    } catch (e: Exception) {
                        Log.e(mTag, e.message, e)
                        FirebaseCrashlytics.getInstance().recordException(e)

                        Toast.makeText(context, R.string.failed_to_launch_application, Toast.LENGTH_LONG).show()
                    }
                }
            }

            // LongClick時の動作
            holder.container.setOnLongClickListener {
                // In selection mode the long click is not consumed; otherwise it enters selection
                // mode, selects this row and returns true.
                if (mIsSelectionMode) {
                    false
                } else {
                    startSelectionMode()
                    selectItem(notification.id, holder)

                    // ツールバーの再構築
                    setToolbar()

                    true
                }
            }

            // その他のTouch時の動作
            holder.container.setOnTouchListener { view, motionEvent ->
                mOnTouchListener?.onTouch(view, motionEvent) ?: false
            }
        }

        private fun unbindEvents(holder: ViewHolder) {
            holder.container.setOnClickListener(null)
            holder.container.setOnLongClickListener(null)
            holder.container.setOnTouchListener(null)
        }

        /**
         * A null holder updates only mSelected and leaves every view untouched.
         */
        private fun syncState(id: Int, holder: ViewHolder?) {
            if (mSelected.contains(id)) {
                selectItem(id, holder)
            } else {
                clearItem(id, holder)
            }
        }

        fun setViewStateAll() {
            items.forEach {
                setViewState(it.id)
            }
        }

        /**
         * Ids without a bound holder are skipped.
         */
        private fun setViewState(vararg id: Int) {
            id.forEach {
                val holder: ViewHolder? = mHolderMap[it]

                // 画面に見えている場合のみ実行します。
                if (holder != null) {
                    setViewState(it, holder)
                }
            }
        }

        /**
         * Outside selection mode every row is cleared, whatever mSelected holds.
         */
        private fun setViewState(id: Int, holder: ViewHolder) {
            // 選択モードの場合は状態に従って表示します。
            if (mIsSelectionMode) {
                syncState(id, holder)
            } else {
                // 選択モードでない場合は全部クリア
                clearItem(id, holder)
            }
        }

        /**
         * isActivated on the row view marks it as selected.
         */
        private fun selectItem(id: Int, holder: ViewHolder?) {
            if (!mSelected.contains(id)) {
                mSelected.add(id)
            }

            holder?.itemView?.isActivated = true
        }

        private fun clearItem(id: Int, holder: ViewHolder?) {
            // remove with an Int element removes by value, not by index.
            if (mSelected.contains(id)) {
                mSelected.remove(id)
            }

            // With a null holder only the id list changes.
            holder?.itemView?.isActivated = false
        }

        /**
         * Rows without a holder are still added to mSelected and get their look when they are
         * bound.
         */
        fun selectAll() {
            items.forEach {
                val holder = mHolderMap[it.id]
                selectItem(it.id, holder)
            }
        }

        fun clearAll() {
            items.forEach {
                val holder = mHolderMap[it.id]
                clearItem(it.id, holder)
            }
        }

        /**
         * The result follows the list order, not the order in which rows were selected.
         */
        fun selectedItems(): List<Notification> {
            return items.filter {
                mSelected.contains(it.id)
            }
        }
    }

    // 通知履歴のリストの差分を判定します。
    inner class NotificationHistoryDiffCallback(
        private val oldList: List<Notification>,
        private val newList: List<Notification>
    ) : DiffUtil.Callback() {

        // 同じ項目かを判定する方法
        // 一意のIDが付けられている場合、IDが同じであれば同一の項目になる。
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows count as the same item when their notification id matches, so a reordered row
            // is moved instead of removed and inserted.
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun getOldListSize(): Int {
            return oldList.size

        }

        override fun getNewListSize(): Int {
            return newList.size

        }

        // 項目が同じであれば項目の中身は同一かどうかを判定する方法
        // areItemsTheSameメソッドがtrueを返す場合のみ
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A row is redrawn only when updatedAt differs in milliseconds; two null timestamps
            // count as equal.
            return oldList[oldItemPosition].updatedAt?.time == newList[newItemPosition].updatedAt?.time
        }

    }

    /**
     * Looks up its views once, when the holder is created, so onBindViewHolder only sets their
     * values.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val container: View = itemView.findViewById(R.id.ll_container)
        val createdAt: TextView = itemView.findViewById(R.id.tv_created_at)
        val appIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val label: TextView = itemView.findViewById(R.id.tv_label)
    }
}
