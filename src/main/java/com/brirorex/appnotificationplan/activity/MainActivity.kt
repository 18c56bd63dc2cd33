/*
 * Hosts the main screen: a toolbar, a navigation drawer, a fragment container and a floating add
 * button. A drawer tap only records the chosen item, and the action runs after the drawer has
 * finished closing. It either replaces the fragment through transition, which pushes it onto the
 * back stack, or opens a web page, the store listing or a dialog. After every fragment change,
 * syncFragmentState works out the current FragmentType from the visible fragment, updates the
 * checked menu item, the add button and analytics, and dispatches an ACTIVE event. Intents
 * received in onCreate and onNewIntent can jump to notification history or the plan form, and a
 * "time" extra stops the same intent from being handled twice. A background coroutine dispatches a
 * MINUTE/CHANGE event each time the clock minute changes, and update reacts to drawer, snackbar
 * and plan events.
 */
package com.brirorex.appnotificationplan.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.brirorex.appnotificationplan.Activity
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.SnackbarInfo
import com.brirorex.appnotificationplan.fragment.AboutAppDialogFragment
import com.brirorex.appnotificationplan.fragment.NotificationFragment
import com.brirorex.appnotificationplan.fragment.PermissionAlertDialogFragment
import com.brirorex.appnotificationplan.fragment.PlanListFragment
import com.brirorex.appnotificationplan.fragment.PreferenceFragment
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.lib.Helper
import com.brirorex.appnotificationplan.lib.Scheduler
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar
import java.util.Locale
import java.util.Observable
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * Log tag, used only when the store app cannot be launched from the review item.
     */
    private val mTag: String = javaClass.name

    private val mJobs: MutableList<Job> = mutableListOf()
    /**
     * Minute-monitor coroutine; it is replaced under the activity lock in startChangeMinuteMonitor
     * and cancelled under the same lock in onDestroy.
     */
    private var mChangeMinuteMonitorJob: Job? = null

    /**
     * Screens that can fill the fragment container; TRASH is a PlanListFragment in trash mode, so
     * the fragment class alone does not decide the type.
     */
    enum class FragmentType {
        PLAN_LIST,
        NOTIFICATION,
        TRASH,
        PREFERENCE
    }

    private lateinit var mToggle: ActionBarDrawerToggle
    private lateinit var mDrawer: DrawerLayout
    private lateinit var mNavigationView: NavigationView

    /**
     * Screen type derived from the visible fragment by syncFragmentState; transitions to the same
     * type are skipped, and the value is saved and restored across recreation.
     */
    private var mCurrentFragmentType: FragmentType = FragmentType.PLAN_LIST
    /**
     * "time" extra of the last intent acted on. An intent is handled only when its time is
     * greater, so with 1000 stored an intent carrying 1000 is ignored and one carrying 1001 is
     * handled; starting at -1 lets even a missing extra (read as 0) through once.
     */
    private var mLastProcessedIntentTime = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        // スプラッシュスクリーンを表示
        installSplashScreen()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // ツールバーを設定
        val toolbar: Toolbar = findViewById(R.id.tb_app)
        setSupportActionBar(toolbar)

        // Started on every create; any earlier job is cancelled first.
        startChangeMinuteMonitor()

        // ドロワーを設定
        val drawer: DrawerLayout = findViewById(R.id.dl_root)
        // Starts unlocked; LOCK and RELEASE events in update change this, and onBackPressed reads
        // it to decide on the system back.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        mDrawer = drawer
        val toggle = ActionBarDrawerToggle(
                this, mDrawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        toggle.isDrawerIndicatorEnabled = true
        // With no listener and the indicator enabled, the toolbar button toggles the drawer; LOCK
        // swaps in a listener that dispatches a home selection instead.
        toggle.toolbarNavigationClickListener = null
        mDrawer.addDrawerListener(toggle)
        // Aligns the toolbar icon with the drawer's current open or closed state.
        toggle.syncState()
        mToggle = toggle

        // ナビゲーションを設定
        var selectedMenuId: Int = -1

        // NOTE:ドロワーが閉じられた際に選択されたメニューに応じてイベントを発生させる
        mDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            // selectedMenuId is filled by the navigation listener. Items with no FragmentType
            // (help, review, feedback, about) go to open(), and the check mark goes back to the
            // current screen's item. When the drawer closes with no tap, the id is -1, open(-1)
            // matches nothing, and only the check mark is restored.
            override fun onDrawerClosed(drawerView: View) {
                val fragmentType: FragmentType? = getFragmentTypeByMenuItemId(selectedMenuId)
                if (fragmentType == null) {
                    setNavigationCheckState(mCurrentFragmentType)
                    open(selectedMenuId)
                } else {
                    if(mCurrentFragmentType != fragmentType) {
                        transitionIfNeeded(fragmentType)
                    }
                }
                // Cleared so the next close without a tap does nothing but restore the check mark.
                selectedMenuId = -1
            }

            override fun onDrawerOpened(drawerView: View) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerStateChanged(newState: Int) {}
        })

        mNavigationView = findViewById(R.id.nv_menu)
        // Returning true lets NavigationView mark the item; the navigation itself waits until
        // onDrawerClosed.
        mNavigationView.setNavigationItemSelectedListener { item ->
            selectedMenuId = item.itemId

            if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                mDrawer.closeDrawer(GravityCompat.START)
            }

            // No event is logged while mFirebaseAnalytics is null; ids outside this list are
            // logged as "undefined".
            mFirebaseAnalytics?.let {
                val itemId: String = when (item.itemId) {
                    R.id.plan_list -> "plan_list"
                    R.id.notification_history -> "notification_history"
                    R.id.trash -> "trash"
                    R.id.preference -> "preference"
                    R.id.help -> "help"
                    R.id.review -> "review"
                    R.id.feedback -> "feedback"
                    R.id.about_app -> "about_app"
                    else -> "undefined"
                }
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title.toString())
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "navigation_item")
                it.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
            }
            true
        }

        // Hidden, so the drawer offers no way to reach PREFERENCE, though every mapping still
        // covers it.
        mNavigationView.menu.findItem(R.id.preference).isVisible = false

        // 各画面フラグメントのセットアップ
        supportFragmentManager.addOnBackStackChangedListener {
            // Runs on every push by transition and every pop by back, so mCurrentFragmentType
            // follows back navigation too.
            syncFragmentState()
        }

        // A fresh start adds the plan list with no back-stack entry, so back from it leaves the
        // activity. After recreation the FragmentManager restores the fragments and only the
        // fields are read back here.
        if (savedInstanceState == null) {
            // 「予定一覧」をデフォルトで表示
            mCurrentFragmentType = FragmentType.PLAN_LIST
            supportFragmentManager.beginTransaction()
                    .add(R.id.ll_fragment_container, PlanListFragment.newInstance(), PlanListFragment::class.java.name)
                    .commit()
        } else {
            // 画面状態情報を復元
            mCurrentFragmentType = savedInstanceState.getSerializable("mCurrentFragmentType") as FragmentType
            // A missing key reads as 0.
            mLastProcessedIntentTime = savedInstanceState.getLong("mLastProcessedIntentTime")
        }
        // The work is launched on the main dispatcher, so it runs after onCreate returns, not
        // inline.
        syncFragmentState() // 表示中のフラグメント情報を同期

        // インテントから画面遷移を処理
        transitionByIntentIfNeeded(intent)
    }

    /**
     * Takes the same lock as startChangeMinuteMonitor, so the job reference is not swapped while
     * it is being cancelled.
     */
    override fun onDestroy() {
        // 進行中のジョブをキャンセル
        synchronized(this) {
            for (job: Job in mJobs) {
                Helper.cancelJobIfNeeded(job)
            }
            Helper.cancelJobIfNeeded(mChangeMinuteMonitorJob)
        }

        super.onDestroy()
    }

    /**
     * Intents for an already-running activity pass through the same time check as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // インテントから画面遷移を処理
        transitionByIntentIfNeeded(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // 画面状態情報を保存
        outState.putSerializable("mCurrentFragmentType", mCurrentFragmentType)
        outState.putSerializable("mLastProcessedIntentTime", mLastProcessedIntentTime)
    }

    /**
     * The drawer is closed first if open. Otherwise the lock mode is read before BACK_PRESSED is
     * dispatched, so the system back runs only if the drawer was unlocked when the key was
     * pressed; while locked, only the dispatched event reacts.
     */
    override fun onBackPressed() {
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START)
        } else {
            val triggerSystemBack: Boolean = mDrawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED
            Dispatcher.dispatch(this, Dispatcher.Action.BACK_PRESSED, Dispatcher.Category.KEY)
            if (triggerSystemBack) {
                super.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // 正確なアラームのスケジューリングに必須のパーミッション付与が無い場合アラートを表示
        if (!PermissionAlertDialogFragment.shown && !Scheduler.canScheduleExactAlarms()) {
            PermissionAlertDialogFragment.show(supportFragmentManager)
        }
    }

    /**
     * Arguments that are not Dispatcher.Event are ignored. For a snackbar request, a null action
     * list gives a snackbar without actions, and each action's function listener is wrapped as a
     * View.OnClickListener.
     */
    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)

        (arg as? Dispatcher.Event ?: return).run {
            when (category) {
                Dispatcher.Category.VIEW -> {
                    when (action) {
                        Dispatcher.Action.REQUEST_SNACKBAR -> {
                            (data as? SnackbarInfo)?.let { info ->
                                (info.actions ?: emptyList()).let { actions ->
                                    Snackbar.make(findViewById(R.id.cl_root), info.messageId, info.duration).apply {
                                        actions.forEach { action ->
                                            setAction(action.labelId, action.listener?.let { listener -> View.OnClickListener(listener) })
                                        }
                                    }.show()
                                }
                            }
                        }
                        else -> { }
                    }
                }
                Dispatcher.Category.DRAWER -> {
                    when (action) {
                        // LOCK hides the drawer indicator and blocks opening the drawer. The
                        // toolbar button then dispatches SELECTED/OPTION_ITEM with
                        // android.R.id.home, as though the home option item had been chosen.
                        Dispatcher.Action.LOCK -> {
                            mToggle.isDrawerIndicatorEnabled = false
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                            mToggle.toolbarNavigationClickListener = View.OnClickListener {
                                Dispatcher.dispatch(this@MainActivity, Dispatcher.Action.SELECTED, Dispatcher.Category.OPTION_ITEM, android.R.id.home)
                            }
                            mToggle.syncState()
                        }
                        // Undoes every change LOCK makes.
                        Dispatcher.Action.RELEASE -> {
                            mToggle.isDrawerIndicatorEnabled = true
                            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                            mToggle.toolbarNavigationClickListener = null
                            mToggle.syncState()
                        }
                        Dispatcher.Action.SYNC -> { mToggle.syncState() }
                        else -> { }
                    }
                }
                Dispatcher.Category.PLAN -> {
                    when (action) {
                        // Both actions open the form; String data is passed as the plan id, and
                        // any other data becomes "".
                        Dispatcher.Action.REQUEST_ADD,
                        Dispatcher.Action.REQUEST_EDIT -> {
                            openPlanForm((data as? String) ?: "")
                        }
                        else -> { }
                    }
                }
                else -> { }
            }
        }
    }

    /**
     * A PlanListFragment in LIST mode maps to PLAN_LIST and in any other mode to TRASH; other
     * fragments give null, and syncFragmentState then changes nothing.
     */
    private fun getFragmentTypeByInstance(fragment: Fragment): FragmentType? {
        var fragmentType: FragmentType? = null
        if (fragment is PlanListFragment) {
            fragmentType = if (fragment.mode == PlanListFragment.MODE.LIST) {
                FragmentType.PLAN_LIST
            } else {
                FragmentType.TRASH
            }
        } else if (fragment is NotificationFragment){
            fragmentType = FragmentType.NOTIFICATION
        } else if (fragment is PreferenceFragment) {
            fragmentType = FragmentType.PREFERENCE
        }
        return fragmentType
    }

    /**
     * Only the four screen items map to a type; null tells onDrawerClosed to treat the id as an
     * external action.
     */
    private fun getFragmentTypeByMenuItemId(menuItemId: Int): FragmentType? {
        return when (menuItemId) {
            R.id.plan_list -> {
                FragmentType.PLAN_LIST
            }
            R.id.notification_history -> {
                FragmentType.NOTIFICATION
            }
            R.id.trash -> {
                FragmentType.TRASH
            }
            R.id.preference -> {
                FragmentType.PREFERENCE
            }
            else -> null
        }
    }

    /**
     * Inverse of getFragmentTypeByMenuItemId; every type has a menu id.
     */
    private fun getNavigationMenuId(fragmentType: FragmentType): Int {
        return when (fragmentType) {
            FragmentType.PLAN_LIST -> R.id.plan_list
            FragmentType.NOTIFICATION -> R.id.notification_history
            FragmentType.TRASH -> R.id.trash
            FragmentType.PREFERENCE -> R.id.preference
        }
    }

    /**
     * アクティブフラグメント情報を同期する
     */
    @Synchronized
    fun syncFragmentState() {
        // メインスレッドで非同期に実行
        CoroutineScope(Dispatchers.Main).launch {
            // @Synchronized covers only launching the coroutine; this body runs later on the main
            // thread. The type is stored first because the check-mark and add-button updates read
            // it, and both PLAN_LIST and TRASH log the same PlanListFragment screen name.
            activeFragment?.let { fragment ->
                getFragmentTypeByInstance(fragment)?.let {
                    mCurrentFragmentType = it

                    // ドロワーメニュー状態を同期
                    setNavigationCheckState(mCurrentFragmentType)

                    // 追加ボタン状態を同期
                    switchAddButton(mCurrentFragmentType)

                    // イベントを伝搬
                    Dispatcher.dispatch(this@MainActivity, Dispatcher.Action.ACTIVE, Dispatcher.Category.INSTANCE, fragment)

                    // 画面の表示をログ送信
                    mFirebaseAnalytics?.also { analytics ->
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, fragment.javaClass.simpleName)
                        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fragment.javaClass.simpleName)
                        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
                    }
                }
            }
        }
    }

    /**
     * ドロワーメニューのチェック状態を設定する
     */
    private fun setNavigationCheckState(fragmentType: FragmentType) {
        val id = getNavigationMenuId(fragmentType)
        if(id > -1) {
            CoroutineScope(Dispatchers.Main).launch {
                // The check is posted again to the main thread; findItem returning null for an
                // absent id just skips the check.
                mNavigationView.menu.findItem(id)?.isChecked = true
            }
        }
    }

    /**
     * 追加ボタンの表示状態を切り替える
     */
    private fun switchAddButton(fragmentType: FragmentType) {
        // Only the plan list shows the add button.
        when(fragmentType) {
            FragmentType.PLAN_LIST -> showPlanAddButton()
            else -> hidePlanAddButton()
        }
    }

    /**
     * 予定追加ボタンを表示する
     */
    private fun showPlanAddButton() {
        findViewById<FloatingActionButton>(R.id.fb_add_plan)?.run {
            // Each show re-attaches a debounced handler that dispatches PLAN/REQUEST_ADD, which
            // update turns into openPlanForm with an empty id.
            setOnClickListener(Helper.debounce {
                Dispatcher.dispatch(this@MainActivity, Dispatcher.Action.REQUEST_ADD, Dispatcher.Category.PLAN)
            })
            show()
        }
    }

    /**
     * 予定追加ボタンを隠す
     */
    private fun hidePlanAddButton() {
        findViewById<FloatingActionButton>(R.id.fb_add_plan)?.run {
            hide()
            // The listener is removed while hidden, and showPlanAddButton sets it again.
            setOnClickListener(null)
        }
    }

    /**
     * The stored time advances only when an action is actually taken. EDIT needs the "PLAN"
     * category and a non-empty planId. If either is missing, or the categories are null, or the
     * action is unknown, nothing happens and the same time can still be handled later.
     */
    private fun transitionByIntentIfNeeded(intent: Intent?) {
        intent ?: return
        val time = intent.getLongExtra("time", 0)
        if (time > mLastProcessedIntentTime) {
            when(intent.action) {
                "VIEW_NOTIFICATION_HISTORY" -> {
                    mLastProcessedIntentTime = time
                    transition(FragmentType.NOTIFICATION)
                }
                "ADD_PLAN" -> {
                    mLastProcessedIntentTime = time
                    openPlanForm()
                }
                "EDIT" -> {
                    val planId = intent.getStringExtra("planId")
                    intent.categories?.indexOf("PLAN")?.let {
                        if (it > -1 && !planId.isNullOrEmpty()) {
                            mLastProcessedIntentTime = time
                            openPlanForm(planId)
                        }
                    }
                }
            }
        }
    }

    /**
     * 必要であれば目的のフラグメントに遷移する
     */
    private fun transitionIfNeeded(fragmentType: FragmentType) {
        // Calls for the screen already shown are dropped.
        if(mCurrentFragmentType == fragmentType) {
            return
        }
        transition(fragmentType)
    }

    /**
     * 目的の画面に遷移する
     */
    private fun transition(fragmentType: FragmentType) {
        // キューイングを使用して画面遷移を実行
        invokeWithQueue {
            // A new fragment is built on every transition; trash reuses PlanListFragment in TRASH
            // mode.
            val fragment = when (fragmentType) {
                FragmentType.PLAN_LIST -> PlanListFragment.newInstance()
                FragmentType.NOTIFICATION -> NotificationFragment.newInstance()
                FragmentType.TRASH -> PlanListFragment.newInstance(PlanListFragment.MODE.TRASH)
                FragmentType.PREFERENCE -> PreferenceFragment()
            }
            supportFragmentManager.beginTransaction().apply {
                // The fragment is tagged and pushed by class name, so back pops to the previous
                // screen and the back-stack listener resyncs the state.
                replace(R.id.ll_fragment_container, fragment, fragment.javaClass.name)
                addToBackStack(fragment.javaClass.name)
            }.commit()
            // Resyncs right after the commit, in addition to the back-stack listener.
            syncFragmentState() // 表示中のフラグメント情報を同期
        }
    }

    private fun open(id: Int) {
        when (id) {
            R.id.help -> {
                Helper.openWeb(this, Helper.WebContent.HELP)
            }
            R.id.review -> {
                try {
                    // Tries the store app's market scheme first; without a handler it falls back
                    // to the web listing in a new task.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}")))
                } catch (e: ActivityNotFoundException) {
                    Log.w(mTag, e.message, e)
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                    )
                }
            }
            R.id.feedback -> {
                Helper.openWeb(this, Helper.WebContent.FEEDBACK)
            }
            R.id.about_app -> {
                AboutAppDialogFragment.show(supportFragmentManager)
            }
        }
    }

    /**
     * Add paths pass "" and edit paths pass the plan id, both through the "id" extra.
     */
    private fun openPlanForm(planId: String? = "") {
        startActivity(Intent(this, PlanFormActivity::class.java).also { intent ->
            intent.putExtra("id", planId)
        })
    }

    /**
     * ChangeMinuteMonitorを開始する
     */
    private fun startChangeMinuteMonitor() {
        // Shares the activity lock with onDestroy.
        synchronized(this) {
            Helper.cancelJobIfNeeded(mChangeMinuteMonitorJob)
            // Polls on the Default dispatcher; the dispatch is a child coroutine on Main, so it is
            // cancelled along with this job.
            mChangeMinuteMonitorJob = CoroutineScope(Dispatchers.Default).launch {
                // The loop polls every second until it sees the first minute change, then sleeps
                // 60 s per check. Started at 10:15:42, it detects 10:16 at about 10:16:00,
                // dispatches, and the next check falls just after 10:17:00, again in a new minute.
                var previousMinute = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).get(Calendar.MINUTE)
                var isScheduledMinute = false
                while (isActive) {
                    val currentMinute = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).get(Calendar.MINUTE)
                    if (previousMinute != currentMinute) {
                        // 一分が経過した場合はイベント発生
                        launch(coroutineContext + Dispatchers.Main) {
                            Dispatcher.dispatch(this@MainActivity, Dispatcher.Action.CHANGE, Dispatcher.Category.MINUTE)
                        }
                        isScheduledMinute = true
                        previousMinute = currentMinute
                    }

                    // 次のチェックまでの遅延を算出
                    val delay = if(isScheduledMinute) {
                        60000L // スケジューリングされたら一分のインターバルで
                    } else {
                        1000L // スケジューリングされてない間は毎秒チェック
                    }
                    delay(delay)
                }
            }
        }
    }
}
