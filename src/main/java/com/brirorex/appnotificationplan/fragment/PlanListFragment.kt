/*
 * Shows the stored notification plans, or the trashed ones, as a list of cards followed by one ad
 * row, and lets the user reorder, swipe away, select, enable and expand them. Reads and writes run
 * in coroutines on Dispatchers.Default against a Realm instance opened inside each job. Results
 * are detached with copyFromRealm and handed back on the main thread, where assigning
 * PlanListAdapter.items runs a DiffUtil pass through PlanDiffCallback. Finished writes are
 * announced as Dispatcher events that update() receives, so a delete goes from delete() to an
 * event and back into fetch() and a scroll. mIsSelectionMode, the adapter's mSelected ids and
 * mHolderMap are shared by the fragment, the adapter and the ItemTouchHelper callback, and
 * setToolbar() follows changes to them so the title, drawer lock and menu agree.
 */
package com.brirorex.appnotificationplan.fragment

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brirorex.appnotificationplan.Activity
import com.brirorex.appnotificationplan.Fragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.SnackbarAction
import com.brirorex.appnotificationplan.SnackbarInfo
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.lib.App
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.lib.Helper
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer
import kotlin.math.abs
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout

class PlanListFragment : Fragment(), Observer {

    /**
     * Layout manager for the plan RecyclerView; the only change from LinearLayoutManager is the
     * fixed extra layout space below.
     */
    inner class LayoutManager(context: Context) : LinearLayoutManager(context) {
        // A little trick to make the height as to cache views properly.
        private val mDisplayHeight = context.resources.displayMetrics.heightPixels * 2
        /**
         * Asks RecyclerView to lay out twice the screen height beyond the visible area on each
         * pass, e.g. 3840 px on a 1920 px tall display, so rows just off screen are already bound
         * before they scroll in.
         */
        override fun getExtraLayoutSpace(state: RecyclerView.State): Int {
            return mDisplayHeight
        }
    }

    /**
     * Chooses between the live plan list and the trash: it picks the Realm query in fetch(), the
     * menu resource, the swipe and drag flags, what a swipe or delete does and whether the enabled
     * switches are shown.
     */
    enum class MODE {
        LIST, TRASH
    }

    private val mTag = javaClass.name
    private lateinit var mLayoutManager: LayoutManager
    private val mJobs: MutableList<Job> = mutableListOf()
    private var mFetchJob: Job? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mEmptyState: View

    internal lateinit var mAdapter: PlanListAdapter

    /**
     * Set once per view from the "mode" argument in onCreateView; read everywhere else, and
     * exposed read-only through mode.
     */
    internal var mMode: MODE = MODE.LIST
    val mode: MODE
        get() {
            return mMode
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the framework never calls onCreateOptionsMenu and onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reads the value stored by newInstance; a missing argument or one of another type falls
        // back to MODE.LIST.
        mMode = arguments?.getSerializable("mode") as? MODE ?: MODE.LIST
        mView = inflater.inflate(R.layout.fragment_plan_list, container, false)
        return mView
    }

    /**
     * Root of the inflated layout, kept so update() can find the notification warning view later.
     */
    private lateinit var mView: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // mContext comes from the base Fragment class; with no context nothing below is set up,
        // and the lateinit views stay unset.
        val context = mContext ?: return
        setToolbar()
        mEmptyState = view.findViewById(R.id.vw_empty_state)
        mRecyclerView = view.findViewById(R.id.rv_plans)
        val optimumPaddingValue = Helper.getOptimumPaddingValue()
        mRecyclerView.setPadding(
            optimumPaddingValue, mRecyclerView.paddingTop,
            optimumPaddingValue, mRecyclerView.paddingBottom,
        )
        mLayoutManager = LayoutManager(context)
        mRecyclerView.layoutManager = mLayoutManager
        // The adapter has to exist before fetch() runs, because fetch() assigns mAdapter.items on
        // the main thread.
        mAdapter = PlanListAdapter()
        mRecyclerView.adapter = mAdapter
        mEmptyState.visibility = View.GONE
        // Adds swipe-to-delete, drag-to-reorder and the long-press-to-select handling of the
        // callback defined below.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView)
        // From here on, update() receives Dispatcher events; onDestroyView removes this observer
        // again.
        Dispatcher.addObserver(this)
        showProgress(R.id.progress)
        // The first load hides the progress view in both outcomes; on success it also scrolls to
        // position 0.
        fetch({
            // Scroll to the top.
            scrollTo(0)
            hideProgress(R.id.progress)
        }, {
            hideProgress(R.id.progress)
        })
    }

    /**
     * Cancels the outstanding jobs so their main-thread callbacks do not touch views that are
     * being torn down, leaves selection mode so the drawer is released, and then stops observing.
     */
    override fun onDestroyView() {
        mJobs.forEach {
            Helper.cancelJobIfNeeded(it)
        }
        Helper.cancelJobIfNeeded(mFetchJob)
        finishSelectionModeIfNeeded()
        Dispatcher.deleteObserver(this)
        // Detaching the adapter runs onDetachedFromRecyclerView, which drops its RecyclerView
        // reference. The list is cleared in place, which does not trigger the items delegate, so
        // no diff runs on a view being destroyed.
        mRecyclerView.adapter = null
        mAdapter.items.clear()
        super.onDestroyView()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Outside selection mode, an empty list hides every menu entry; in selection mode the menu
        // is left as inflated.
        if (!mIsSelectionMode) {
            if (mAdapter.items.isEmpty()) {
                for (index in 0 until menu.size()) {
                    menu.getItem(index).isVisible = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // One of four menu resources: the list or trash menu, each in a normal and a
        // selection-mode version.
        val menuId = if (mMode == MODE.LIST) {
            if (mIsSelectionMode) {
                R.menu.plan_list_selection_mode
            } else {
                R.menu.plan_list
            }
        } else {
            if (mIsSelectionMode) {
                R.menu.trash_selection_mode
            } else {
                R.menu.trash
            }
        }
        inflater.inflate(
            menuId,
            menu
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Expand and collapse go out as PLAN_LIST events instead of calling the adapter
            // directly; this fragment's update() receives them and calls expandAll or collapseAll.
            R.id.expand -> {
                // At the RecyclerView.Adapter.
                Dispatcher.dispatch(
                    this,
                    Dispatcher.Action.REQUEST_EXPAND_ALL,
                    Dispatcher.Category.PLAN_LIST
                )
            }

            R.id.collapse -> {
                // At the RecyclerView.Adapter.
                Dispatcher.dispatch(
                    this,
                    Dispatcher.Action.REQUEST_COLLAPSE_ALL,
                    Dispatcher.Category.PLAN_LIST
                )
            }

            // Both entries only enter selection mode; the actual delete is chosen later from the
            // selection-mode menu.
            R.id.select, R.id.delete_collectively -> {
                startSelectionModeIfNeeded()
            }

            // Marks every loaded plan as selected and refreshes the toolbar so the title shows the
            // new count.
            R.id.select_all -> {
                mAdapter.selectAll()
                setToolbar()
            }

            // Deletes every loaded plan for good through delete(), not through logicalDelete().
            R.id.delete_all -> {
                val ids = mAdapter.items.map { it.id }.toTypedArray()
                delete(*ids)
            }

            // With nothing selected only a toast is shown. Otherwise the list mode calls
            // logicalDelete and the trash calls delete, and selection mode ends in both cases.
            R.id.delete_selected_items -> {
                val ids = mAdapter.selectedItems().map { it.id }.toTypedArray()
                if (ids.isEmpty()) {
                    Toast.makeText(mContext, R.string.select_target_item, Toast.LENGTH_LONG).show()
                } else {
                    if (mMode == MODE.LIST) {
                        logicalDelete(*ids)
                    } else {
                        delete(*ids)
                    }
                    finishSelectionModeIfNeeded()
                }
            }

            // One handler serves both entries: the flag passed to saveEnabled is true only for
            // enable_selected_items.
            R.id.enable_selected_items, R.id.disable_selected_items -> {
                val plans = mAdapter.selectedItems()
                if (plans.isEmpty()) {
                    Toast.makeText(mContext, R.string.select_target_item, Toast.LENGTH_LONG).show()
                } else {
                    mAdapter.saveEnabled(
                        plans.toTypedArray(),
                        item.itemId == R.id.enable_selected_items
                    )
                    finishSelectionModeIfNeeded()
                }
            }

            // Applies to all loaded plans at once, whether or not they are selected.
            R.id.enable_all -> {
                mAdapter.saveEnabledAll(true)
            }

            R.id.disable_all -> {
                mAdapter.saveEnabledAll(false)
            }

            R.id.clear_all -> {
                mAdapter.clearAll()
                setToolbar()
            }
        }
        // The super result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Observer callback fed by Dispatcher. Only Dispatcher.Event arguments are handled, and each
     * category reacts to a fixed set of actions; every other combination is ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg !is Dispatcher.Event) return
        when (arg.category) {
            Dispatcher.Category.WINDOW -> {
                when (arg.action) {
                    Dispatcher.Action.FOCUS_CHANGE -> {
                        // Only when the window gains focus (data true) is the notification warning
                        // view refreshed.
                        if (arg.data == true) {
                            Helper.toggleNotificationWarning(mContext, mView.findViewById(R.id.vw_warning))
                        }

                    }
                    else -> {}
                }
            }
            Dispatcher.Category.INSTANCE -> {
                // Resume events for other fragments are ignored; this one reacts when it is the
                // event's data or its sender.
                if (arg.data == this || arg.sender == this) {
                    when (arg.action) {
                        Dispatcher.Action.RESUME -> {
                            Helper.toggleNotificationWarning(mContext, mView.findViewById(R.id.vw_warning))
                        }
                        else -> {}
                    }
                }
            }
            Dispatcher.Category.OPTION_ITEM -> {
                when (arg.action) {
                    Dispatcher.Action.SELECTED -> {
                        // The home (up) button appears only in selection mode, per setToolbar, so
                        // selecting it ends selection mode.
                        val id = arg.data as Int
                        if (id == android.R.id.home) {
                            finishSelectionModeIfNeeded()
                        }
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.KEY -> {
                when (arg.action) {
                    Dispatcher.Action.BACK_PRESSED -> {
                        finishSelectionModeIfNeeded()
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.MINUTE -> {
                when (arg.action) {
                    Dispatcher.Action.CHANGE -> {
                        // Runs on each minute change so the "next notification" text of every card
                        // is recomputed.
                        mAdapter.updateAllNextNotification()
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.PLAN_LIST -> {
                when (arg.action) {
                    Dispatcher.Action.REQUEST_EXPAND_ALL -> {
                        mAdapter.expandAll()
                    }

                    Dispatcher.Action.REQUEST_COLLAPSE_ALL -> {
                        mAdapter.collapseAll()
                    }
                    else -> {}
                }
            }

            Dispatcher.Category.PLAN -> {
                when (arg.action) {
                    // After a save, the list is reloaded and then scrolled to the saved plan's id,
                    // carried as the event's String data.
                    Dispatcher.Action.RECEIVE_SAVE -> {
                        fetch({
                            scrollTo(arg.data as String)
                        })
                    }

                    Dispatcher.Action.RECEIVE_DELETE, Dispatcher.Action.RECEIVE_LOGICAL_DELETE -> {
                        // delete() and logicalDelete() send their vararg ids as an array, so the
                        // data is normalized. The scroll is computed against the list still shown,
                        // before fetch() replaces it; an id no longer present gives -1, which
                        // scrollTo ignores.
                        val ids = normalizeIdArray(arg.data)
                        if (arg.action == Dispatcher.Action.RECEIVE_LOGICAL_DELETE) {
                            showUndoLogicalDeleteSnackbar(*ids)
                        }
                        if (ids.isNotEmpty()) {
                            scrollTo(ids[0])
                            fetch()
                        }
                    }

                    // An undo with no ids does nothing. Otherwise the list is reloaded first, so
                    // the restored plan is present when scrollTo looks up its position.
                    Dispatcher.Action.RECEIVE_UNDO -> {
                        val ids = normalizeIdArray(arg.data)
                        if (ids.isEmpty()) return
                        val id = ids[0]
                        fetch({
                            scrollTo(id)
                        })
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Loads the plans for the current mode and puts them in the adapter. Each call cancels the
     * previous fetch job first, and the main-thread launches are children of that job, so a
     * superseded result is never applied. Synchronized keeps concurrent callers from swapping
     * mFetchJob at the same time.
     */
    @Synchronized
    internal fun fetch(
        resolve: ((plans: List<Plan>) -> Unit)? = null,
        reject: ((err: Throwable) -> Unit)? = null
    ) {
        Helper.cancelJobIfNeeded(mFetchJob)
        mFetchJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                // use closes the Realm instance when the block ends, so the results are copied out
                // before it closes.
                val plans = Realm.getDefaultInstance().use { realm ->
                    val results: RealmResults<Plan> = if (mMode == MODE.LIST) {
                        PlanApi.list(realm)
                    } else {
                        PlanApi.trash(realm)
                    }
                    realm.copyFromRealm(results)
                }
                // Passes each package name once, e.g. plans for a, b and a give [a, b], before the
                // cards read app icons and labels through App.getAlternative.
                App.load(
                    plans.asSequence().map { it.packageName }.distinct().toList(),
                )
                // Assigning items on the main thread runs the diff, updates the empty state and
                // the ad row, and only then calls resolve.
                launch(Dispatchers.Main) {
                    mAdapter.items = plans
                    resolve?.invoke(plans)
                }
            } catch (err: Exception) {
                Log.e(mTag, err.message, err)
                FirebaseCrashlytics.getInstance().recordException(err)
                launch(Dispatchers.Main) {
                    reject?.invoke(err)
                }
            } finally {
                // Runs after success or failure, so the toolbar and menu always match the list
                // that is now loaded.
                launch(Dispatchers.Main) {
                    setToolbar()
                }
            }
        }
    }

    /**
     * Saves each plan, reads it back detached, and passes the fresh copies to resolve on the main
     * thread. On an exception the error is logged and reported, and reject gets it. The job is
     * kept in mJobs so onDestroyView can cancel it.
     */
    internal fun save(
        plan: Array<Plan>,
        resolve: ((plans: List<Plan>) -> Unit)? = null,
        reject: ((err: Throwable) -> Unit)? = null
    ) {
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                val plans = Realm.getDefaultInstance().use { realm ->
                    plan.map {
                        val id = PlanApi.save(realm, it, it.patterns)
                        realm.copyFromRealm(PlanApi.get(realm, id, false))
                    }
                }
                launch(Dispatchers.Main) {
                    resolve?.invoke(plans)
                }
            } catch (err: Exception) {
                Log.e(mTag, err.message, err)
                FirebaseCrashlytics.getInstance().recordException(err)
                launch(Dispatchers.Main) {
                    reject?.invoke(err)
                }
            }
        })
    }

    /**
     * Applies a new rule and enabled flag to the pattern with the given id and saves it under its
     * plan. resolve runs once for every plan that contains that pattern id; if none does, neither
     * callback runs.
     */
    internal fun savePattern(
        id: String, rule: String, enabled: Boolean, resolve: ((pl: Plan) -> Unit)? = null,
        reject: ((err: Throwable) -> Unit)? = null
    ) {
        // The adapter's list is copied on the main thread, where it changes.
        val plans = mAdapter.items.toList()
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                // Runs on a background thread over the copied list and edits the matching
                // pattern object in place before saving it.
                plans.forEach { pl ->
                    pl.patterns.firstOrNull {
                        it.id == id
                    }?.let { pt ->
                        val plan = Realm.getDefaultInstance().use { realm ->
                            pt.rule = rule
                            pt.enabled = enabled
                            pt.clearState()
                            PlanApi.savePattern(
                                realm,
                                pl.id,
                                pt,
                            )
                            realm.copyFromRealm(
                                PlanApi.get(realm, pl.id)
                            )
                        }
                        launch(Dispatchers.Main) {
                            resolve?.invoke(plan)
                        }
                    }
                }
            } catch (err: Exception) {
                Log.e(mTag, err.message, err)
                FirebaseCrashlytics.getInstance().recordException(err)
                launch(Dispatchers.Main) {
                    reject?.invoke(err)
                }
            }
        })
    }

    /**
     * Removes the plans from the database, then sends RECEIVE_DELETE with the ids, which update()
     * turns into a scroll and a reload.
     */
    internal fun delete(vararg id: String) {
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                Realm.getDefaultInstance().use { realm ->
                    id.forEach { PlanApi.delete(realm, it) }
                }
                launch(Dispatchers.Main) {
                    Dispatcher.dispatch(
                        this@PlanListFragment,
                        Dispatcher.Action.RECEIVE_DELETE,
                        Dispatcher.Category.PLAN,
                        id
                    )
                }
            } catch (err: Exception) {
                // On failure the list is reloaded from the database, so a row that was swiped away
                // but not deleted comes back.
                Log.e(mTag, err.message, err)
                FirebaseCrashlytics.getInstance().recordException(err)
                launch(Dispatchers.Main) {
                    fetch()
                }
            }
        })
    }

    /**
     * Same flow as delete(), but through PlanApi.logicalDelete. The RECEIVE_LOGICAL_DELETE event
     * also makes update() show the undo snackbar.
     */
    internal fun logicalDelete(vararg id: String) {
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                Realm.getDefaultInstance().use { realm ->
                    id.forEach { PlanApi.logicalDelete(realm, it) }
                }
                launch(Dispatchers.Main) {
                    Dispatcher.dispatch(
                        this@PlanListFragment,
                        Dispatcher.Action.RECEIVE_LOGICAL_DELETE,
                        Dispatcher.Category.PLAN,
                        id
                    )
                }
            } catch (err: Exception) {
                Log.e(mTag, err.message, err)
                FirebaseCrashlytics.getInstance().recordException(err)
                launch(Dispatchers.Main) {
                    fetch()
                }
            }
        })
    }

    /**
     * Restores logically deleted plans and sends RECEIVE_UNDO, which reloads and scrolls to the
     * first id; a failure is only logged and reported, without a reload.
     */
    internal fun undoLogicalDelete(vararg id: String) {
        mJobs.add(CoroutineScope(Dispatchers.Default).launch {
            try {
                Realm.getDefaultInstance().use { realm ->
                    id.forEach { PlanApi.undoLogicalDelete(realm, it) }
                }
                launch(Dispatchers.Main) {
                    Dispatcher.dispatch(
                        this@PlanListFragment,
                        Dispatcher.Action.RECEIVE_UNDO,
                        Dispatcher.Category.PLAN,
                        id
                    )
                }
            } catch (err: Exception) {
                Log.e(mTag, err.message, err)
                FirebaseCrashlytics.getInstance().recordException(err)
            }
        })
    }

    /**
     * Handles swipe, drag and the long-press-without-moving gesture on cards. In the list mode a
     * long press starts a drag, and onSelectedChanged turns a drag that ends without a move into a
     * selection.
     */
    private val mItemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        // The action state of the previous onSelectedChanged call, used to detect the idle-to-drag
        // and drag-to-idle transitions.
        private var mLastActionState = ItemTouchHelper.ACTION_STATE_IDLE
        // Set by onMoved, so a drag that really reordered rows is not also treated as a long press
        // that selects.
        private var mIsMoved = false
        private var mIsTouched = false // Touch Down: true (x2), Touch Down -> Up: true -> false, Touch Up -> Down: false -> true, ...
        // Id of the plan whose card was last picked up; it is set in onSelectedChanged and read
        // there when the drag ends.
        private var mPlanId: String? = null

        // Any card being dragged may move; the adapter's move() ignores a target position at or
        // beyond items.size, which is the ad row.
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            recyclerView.adapter?.also {
                if (it.getItemViewType(viewHolder.bindingAdapterPosition) == ITEM_VIEW_TYPE_CARD) {
                    return true
                }
            }
            return false
        }

        // Non-card rows and a missing adapter get 0, so they can be neither swiped nor dragged. In
        // selection mode cards are movable only while mIsTouched is true. The list mode allows
        // horizontal swipes plus vertical drags, the trash only swipes.
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            return recyclerView.adapter?.let {
                if (it.getItemViewType(viewHolder.bindingAdapterPosition) ==
                    ITEM_VIEW_TYPE_CARD &&
                    (!mIsSelectionMode || mIsTouched)
                ) {
                    if (mMode == MODE.LIST) {
                        ItemTouchHelper.Callback.makeFlag(
                            ItemTouchHelper.ACTION_STATE_SWIPE,
                            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                        ) or ItemTouchHelper.Callback.makeFlag(
                            ItemTouchHelper.ACTION_STATE_DRAG,
                            ItemTouchHelper.UP or ItemTouchHelper.DOWN
                        )
                    } else {
                        ItemTouchHelper.Callback.makeFlag(
                            ItemTouchHelper.ACTION_STATE_SWIPE,
                            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                        )
                    }
                } else {
                    0
                }
            } ?: 0
        }

        // Marks the gesture as a real move, swaps the two plans in the adapter and leaves
        // selection mode.
        override fun onMoved(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            fromPos: Int,
            target: RecyclerView.ViewHolder,
            toPos: Int,
            x: Int,
            y: Int
        ) {
            mIsMoved = true
            mAdapter.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            finishSelectionModeIfNeeded()
        }

        // A swipe in the list mode sends the plan to logicalDelete, while in the trash it is
        // deleted for good; the adapter position picks the plan.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            if (mMode == MODE.LIST) {
                logicalDelete(mAdapter.items[viewHolder.bindingAdapterPosition].id)
            } else {
                delete(mAdapter.items[viewHolder.bindingAdapterPosition].id)
            }
        }

        // During a swipe, the card fades in proportion to the distance: dX of -250 on a 1000 px
        // wide list gives alpha 0.75. In other states the current alpha is kept, so a dragged card
        // stays at the 0.7 set in onSelectedChanged.
        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            (viewHolder as? PlanListViewHolder)?.let { holder ->
                val container = holder.container
                val alpha =
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    1.0f - abs(dX) / recyclerView.width
                } else {
                    container.alpha
                }
                if (container.alpha != alpha) {
                    container.alpha = alpha
                }
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }

        // The checks below compare the new state with mLastActionState, so the order of updates at
        // the end matters: mPlanId must still hold the id from when the drag started when the idle
        // branch reads it.
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            val holder = viewHolder as? PlanListViewHolder
            // Dim the card while it is being dragged.
            if (mLastActionState == ItemTouchHelper.ACTION_STATE_IDLE &&
                actionState == ItemTouchHelper.ACTION_STATE_DRAG
            ) {
                holder?.container?.alpha = 0.7f
            } else if (mLastActionState == ItemTouchHelper.ACTION_STATE_DRAG &&
                actionState == ItemTouchHelper.ACTION_STATE_IDLE
            ) {
                // A drag that ended without a move counts as a long press: selection mode starts
                // and the picked-up plan is selected.
                if (mIsMoved) {
                    mIsMoved = false
                } else {
                    startSelectionModeIfNeeded()
                    mAdapter.selectItem(mPlanId)
                    setToolbar()
                }
            }
            // Restores full opacity on the card that was picked up, looked up by id, since the
            // holder given here is null in the idle state.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                mAdapter.getViewHolder(mPlanId)?.also { holder ->
                    holder.container.alpha = 1f
                }
            }
            // Flips on each state change. Its value gates the movement flags in selection mode.
            mIsTouched = !mIsTouched
            mLastActionState = actionState
            // On the idle call the holder is null; getPlanId then finds no entry and returns an
            // empty string.
            mPlanId = mAdapter.getPlanId(holder)
        }

    })

    /**
     * Asks the activity, through a VIEW event, to show a "deleted" snackbar whose undo action
     * restores the same ids.
     */
    private fun showUndoLogicalDeleteSnackbar(vararg id: String) {
        Dispatcher.dispatch(
            this, Dispatcher.Action.REQUEST_SNACKBAR, Dispatcher.Category.VIEW,
            SnackbarInfo(
                R.string.deleted,
                listOf(
                    SnackbarAction(
                        R.string.undo
                    ) {
                        undoLogicalDelete(*id)
                    }
                )
            ))
    }

    /**
     * The empty-state view shows only once the adapter exists and holds no plans; its text names
     * the current mode.
     */
    internal fun switchVisibilityEmptyState() {
        mEmptyState.also { state ->
            state.visibility = if (::mAdapter.isInitialized && mAdapter.items.isEmpty()) View.VISIBLE else View.GONE
            (state.findViewById<View>(R.id.tv_empty_state) as? TextView)?.setText(
                if (mMode == MODE.LIST) {
                    R.string.empty_state_navigation_add_plan
                } else {
                    R.string.no_item_in_trash
                }
            )
        }
    }

    /**
     * Does nothing unless the context is the app's Activity with a support action bar. In
     * selection mode it locks the drawer, shows the up arrow and shows the selection count as the
     * title. Otherwise it releases the drawer and restores the title of the mode.
     */
    internal fun setToolbar() {
        (mContext as? Activity)?.also { activity: Activity ->
            activity.supportActionBar?.also { actionBar ->
                if (mIsSelectionMode) {
                    Dispatcher.dispatch(
                        this,
                        Dispatcher.Action.LOCK,
                        Dispatcher.Category.DRAWER
                    )
                    actionBar.setDisplayShowTitleEnabled(true)
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    // The title is the number of selected plans, e.g. "3" with three cards
                    // selected.
                    activity.title = mAdapter.selectedItems().size.toString()
                } else {
                    Dispatcher.dispatch(
                        this,
                        Dispatcher.Action.RELEASE,
                        Dispatcher.Category.DRAWER
                    )
                    actionBar.setDisplayShowTitleEnabled(true)
                    actionBar.setDisplayHomeAsUpEnabled(false)
                    activity.setTitle(if (mMode == MODE.LIST) R.string.notification_plan else R.string.trash)
                }
                // Rebuilds the menu through onCreateOptionsMenu and onPrepareOptionsMenu, so it
                // matches the mode, the selection state and whether the list is empty. The drawer
                // is then told to sync.
                activity.invalidateOptionsMenu()
                Dispatcher.dispatch(
                    this,
                    Dispatcher.Action.SYNC,
                    Dispatcher.Category.DRAWER
                )
            }
        }
    }

    /**
     * Negative positions, as returned by indexOfFirst for an unknown id, are ignored; offset 0
     * puts the row at the top edge.
     */
    private fun scrollTo(pos: Int) {
        if (pos > -1) {
            mLayoutManager.scrollToPositionWithOffset(pos, 0)
        }
    }

    /**
     * A null or empty id scrolls to the top; an id not in the list gives -1 and no scroll.
     */
    private fun scrollTo(id: String?) {
        val pos = if (!id.isNullOrEmpty()) {
            mAdapter.items.indexOfFirst {
                it.id == id
            }
        } else {
            0
        }
        scrollTo(pos)
    }

    internal var mIsSelectionMode = false
    /**
     * Entering selection mode first updates the toolbar, then redraws every bound card's selection
     * state.
     */
    private fun startSelectionModeIfNeeded() {
        if (mIsSelectionMode) return
        mIsSelectionMode = true
        setToolbar()
        mAdapter.setViewStateAll()
    }

    internal fun finishSelectionModeIfNeeded() {
        if (!mIsSelectionMode) return
        mIsSelectionMode = false
        // The selected ids are cleared before the cards are redrawn, so setViewStateAll
        // deactivates every card.
        mAdapter.mSelected.clear()
        setToolbar()
        mAdapter.setViewStateAll()
    }

    // Event data carries either a single id or an array of ids.
    private fun normalizeIdArray(ids: Any?): Array<String> {
        // A single id arrives as a String and several as an array; any other value gives an empty
        // array.
        return if (ids is Array<*>) {
            @Suppress("UNCHECKED_CAST")
            ids as Array<String>
        } else if (ids is String) {
            arrayOf(ids)
        } else {
            arrayOf()
        }
    }

    /**
     * Adapter holding the plans, followed by one ad row. It also keeps the selection set and the
     * map from plan id to bound holder that the fragment and the touch callback use.
     */
    inner class PlanListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Only assigning a new list triggers the diff. In-place changes such as add, set or clear
         * skip it, so the code that makes them calls notify itself, as updateItem and move do.
         */
        var items: MutableList<Plan> by Delegates.observable(mutableListOf<Plan>()) { _, old, new ->
            val callback = PlanDiffCallback(old, new)
            val diff = DiffUtil.calculateDiff(callback)
            diff.dispatchUpdatesTo(this)
            switchVisibilityEmptyState()
            notifyAdItemChangedIfNeeded()
        }

        /**
         * Whether the ad row was visible when last bound; notifyAdItemChangedIfNeeded compares it
         * with the data.
         */
        private var mAdVisible = false

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            // Returning true lets change animations rebind the same holder instead of cross-fading
            // a copy, so the mHolderMap entries stay pointing at the shown views.
            recyclerView.itemAnimator = object : DefaultItemAnimator() {
                override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                    return true
                }
            }
            mRecycler = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            mRecycler = null
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == ITEM_VIEW_TYPE_AD) {
                setUpAdViewHolder(holder)
            } else {
                setUpViewHolder(holder, position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = mContext
            val inflater = LayoutInflater.from(context)
            if (viewType == ITEM_VIEW_TYPE_AD) {
                val adView = inflater.inflate(
                    R.layout.recycler_view_item_ad,
                    parent,
                    false
                )
                return AdViewHolder(adView)
            } else {
                val view = inflater.inflate(
                    R.layout.recycler_view_item_plan,
                    parent,
                    false
                )
                return PlanListViewHolder(
                    view
                )
            }
        }

        override fun getItemCount(): Int {
            // Always one row more than the plans, for the ad, even when the list is empty; the ad
            // is then hidden.
            return items.size + 1
        }

        override fun getItemId(position: Int): Long {
            // Uses the creation time in milliseconds, or 0 when it is missing.
            return items[position].createdAt?.time ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            // With three plans, positions 0 to 2 are cards and position 3 is the ad.
            return if (position >= items.size) {
                ITEM_VIEW_TYPE_AD
            } else {
                ITEM_VIEW_TYPE_CARD
            }
        }

        private var mRecycler: RecyclerView? = null

        /**
         * With no plans the ad is hidden. Otherwise it is shown, and a load is requested until one
         * succeeds: isLoaded is set only in onAdLoaded, so a failed load is retried on the next
         * bind.
         */
        private fun setUpAdViewHolder(holder: RecyclerView.ViewHolder) {
            val adHolder = holder as AdViewHolder
            if (items.isEmpty()) {
                adHolder.adView.visibility = View.GONE
            } else {
                adHolder.adView.visibility = View.VISIBLE
                if (!adHolder.isLoaded) {
                    adHolder.adView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            adHolder.isLoaded = true
                        }
                    }
                    adHolder.adView.loadAd(
                        AdRequest
                            .Builder()
                            .build()
                    )
                }
            }
            mAdVisible = adHolder.adView.visibility == View.VISIBLE
        }

        /**
         * Maps each plan id to the holder currently showing it. It is used to update visible cards
         * by id without a rebind, and a plan with no bound holder has no entry.
         */
        internal val mHolderMap: MutableMap<String, PlanListViewHolder> = mutableMapOf()
        private fun setUpViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val planHolder = holder as PlanListViewHolder
            val item = items[position]
            // Maps a plan id to the holder bound for it; a rebound holder leaves its earlier id.
            mHolderMap.values.remove(planHolder)
            mHolderMap[item.id] = planHolder
            setViewAndDataOfPatterns(planHolder.patternLinearLayout, item)
            setDataOfPlan(planHolder, item)
        }

        /**
         * Listeners are removed before the data is set, so setting isChecked during binding cannot
         * fire saveEnabled.
         */
        private fun unbindEventsOfPlan(holder: PlanListViewHolder) {
            holder.expand.setOnClickListener(null)
            holder.container.setOnClickListener(null)
            holder.enabled.setOnCheckedChangeListener(null)
            holder.more.setOnClickListener(null)
        }

        private fun bindEventsOfPlan(holder: PlanListViewHolder, item: Plan) {
            // Expand
            if (item.patterns.isNotEmpty()) {
                // The new expanded flag is the opposite of the layout's current state. The row is
                // toggled with animation and the flag is saved, so later binds restore it.
                val expandButtonListener = Helper.debounce { _: View ->
                    item.expanded = !holder.patternExpandableLayout.isExpanded
                    toggle(holder.expand, holder.patternExpandableLayout)
                    this@PlanListFragment.save(arrayOf(item))
                }
                holder.expand.setOnClickListener { expandButtonListener(it)}
            }

            // Open form, or toggle the selection in selection mode
            val openFormListener = Helper.debounce { _: View ->
                if (this@PlanListFragment.mIsSelectionMode) {
                    // In selection mode a tap toggles the card's selection and updates the count
                    // in the title; otherwise it opens the edit form.
                    if (mSelected.contains(item.id)) {
                        clearItem(item.id, holder)
                    } else {
                        selectItem(item.id, holder)
                    }
                    setToolbar()
                } else {
                    openForm(item)
                }
            }

            holder.container.setOnClickListener { openFormListener(it) }

            // In the list mode long presses are left to the drag gesture of the ItemTouchHelper,
            // and the switch saves the plan's enabled flag.
            if (mMode == MODE.LIST) {
                holder.container.setOnLongClickListener(null)
                // Save enabled to DB
                holder.enabled.setOnCheckedChangeListener { _, isChecked ->
                    saveEnabled(arrayOf(item), isChecked)
                }
            } else {
                // In the trash a long press starts selection mode and selects this card; the
                // switch is hidden and gets no listener.
                holder.container.setOnLongClickListener {
                    this@PlanListFragment.startSelectionModeIfNeeded()
                    this@PlanListFragment.mAdapter.selectItem(holder)
                    setToolbar()
                    true
                }
                holder.enabled.setOnCheckedChangeListener(null)
            }

            // Open the card menu: edit and delete in the list, undo and delete in the trash
            val menuListener = Helper.debounce(PlanMenuClickHandler(this@PlanListFragment, this, item))
            holder.more.setOnClickListener { menuListener(it) }

        }

        /**
         * The wrapper is made fresh for each call; it only looks up the views of the given pattern
         * row.
         */
        private fun unbindEventsOfPattern(view: View) {
            val holder = PatternListViewHolder(view)
            holder.container.setOnClickListener(null)
            holder.enabled.setOnCheckedChangeListener(null)
        }

        /**
         * List mode: tapping a pattern row opens its plan's form, found by the pattern id, and its
         * switch saves the pattern. Trash: taps are swallowed, and long presses are passed up the
         * view tree.
         */
        private fun bindEventsOfPattern(view: View, pattern: Pattern) {
            val holder = PatternListViewHolder(view)
            if (mMode == MODE.LIST) {
                // Open form
                val patternClickListener = Helper.debounce { _: View ->
                    this@PlanListFragment.mAdapter.items.firstOrNull { plan ->
                        plan.patterns.any { it.id == pattern.id }
                    }?.also { plan ->
                        this@PlanListFragment.mAdapter.openForm(plan)
                    }
                }
                holder.container.setOnClickListener { patternClickListener(it) }
                holder.container.setOnLongClickListener(null)
                // Save enabled to DB
                holder.enabled.setOnCheckedChangeListener { _, isChecked: Boolean ->
                    this@PlanListFragment.savePattern(
                        pattern.id,
                        pattern.rule,
                        isChecked,
                        { plan ->
                            updateItem(plan)
                            // After the pattern is saved the refreshed plan is merged into the
                            // list. If the plan's card is bound, its next-notification text is
                            // rewritten and its pattern rows are laid out again.
                            mHolderMap[plan.id]?.also { planHolder ->
                                setDataOfNextNotification(plan)
                                invalidateOfPatterns(planHolder)
                            }
                        },
                    )
                }
            } else {
                // An empty debounced listener, so a tap on a pattern row in the trash does
                // nothing.
                val clickListener = Helper.debounce { _: View -> }
                holder.container.setOnClickListener { clickListener(it) }
                holder.container.setOnLongClickListener {
                    // The long click is passed to the view five parents up the hierarchy and
                    // consumed here.
                    it.parent.parent.parent.parent.parent.also { p ->
                        (p as View).performLongClick()
                    }
                    true
                }
                holder.enabled.setOnCheckedChangeListener(null)
            }
        }

        /**
         * Binds one card. The order matters: unbind, set the data, restore the expanded state
         * without animation and the selection highlight, then bind the listeners again.
         */
        internal fun setDataOfPlan(holder: PlanListViewHolder, item: Plan) {
            unbindEventsOfPlan(holder)
            val appInfo = App.getAlternative(item.packageName)
            holder.appIcon.setImageDrawable(appInfo.icon)
            holder.appName.text = appInfo.label
            setDataOfNextNotification(item)
            holder.enabled.isChecked = item.enabled
            holder.label.text = item.label
            if (item.patterns.isNotEmpty()) {
                holder.expand.visibility = View.VISIBLE
                holder.footer.visibility = View.VISIBLE
            } else {
                holder.expand.visibility = View.GONE
                holder.footer.visibility = View.GONE
            }
            // Expanded
            if (item.expanded) {
                // Duration 0 applies the state at once, with no rotation, so a recycled card shows
                // the stored state without an animation.
                expand(holder.expand, holder.patternExpandableLayout, 0)
            } else {
                collapse(holder.expand, holder.patternExpandableLayout, 0)
            }
            // Reapplies the selection highlight, since a recycled holder may still carry the
            // activated state of another plan.
            setViewState(item.id, holder)
            if (mMode == MODE.LIST) {
                holder.enabled.visibility = View.VISIBLE
            } else {
                holder.enabled.visibility = View.GONE
            }
            bindEventsOfPlan(holder, item)
        }

        /**
         * Fills one pattern row the same way as a card: unbind, set the data, bind. A null
         * translated text shows as empty, and a missing first date shows the "unspecified" text.
         */
        private fun setDataOfPattern(view: View, pattern: Pattern) {
            val holder = PatternListViewHolder(view)
            unbindEventsOfPattern(view)
            holder.enabled.isChecked = pattern.enabled
            holder.translate.text = pattern.translated ?: ""
            holder.next.text = pattern.first?.let {
                val format = getString(R.string.datetime_format_01)
                return@let SimpleDateFormat(format, Locale.getDefault()).format(it)
            } ?: getString(R.string.unspecified)
            if (mMode == MODE.LIST) {
                holder.enabled.visibility = View.VISIBLE
            } else {
                holder.enabled.visibility = View.GONE
            }
            bindEventsOfPattern(view, pattern)
        }

        private fun setViewAndDataOfPatterns(
            linearLayoutView: LinearLayout,
            plan: Plan
        ) {
            // The old rows are unbound, removed and rebuilt from scratch on each bind; a plan with
            // no patterns leaves the layout empty.
            for (i in 0 until linearLayoutView.childCount) {
                linearLayoutView.getChildAt(i)?.also { child: View ->
                    unbindEventsOfPattern(child)
                }
            }
            linearLayoutView.removeAllViews()
            val inflater = LayoutInflater.from(mContext)
            for (pattern in plan.patterns) {
                val itemView = inflater.inflate(
                    R.layout.view_pattern,
                    linearLayoutView, // for android:layout_width and android:layout_height
                    false
                )
                setDataOfPattern(itemView, pattern)
                linearLayoutView.addView(
                    itemView,
                )
            }
        }

        /**
         * Only updates a card that is bound. Any exception while reading or formatting the date is
         * logged as a warning, and the "no plans" text is shown instead, as when first is null.
         */
        internal fun setDataOfNextNotification(plan: Plan) {
            mHolderMap[plan.id]?.next?.also { view ->
                view.text = try {
                    plan.first?.let {
                        val locale = Locale.getDefault()
                        val pattern = getString(R.string.datetime_format_01)
                        SimpleDateFormat(pattern, locale).format(it)
                    } ?: getString(R.string.no_plans_for_notifications)
                } catch (e: Exception) {
                    Log.w(mTag, e.message, e)
                    getString(R.string.no_plans_for_notifications)
                }
            }
        }

        /**
         * Calls clearState on every loaded plan before reading its next time again; the
         * minute-change event drives this.
         */
        fun updateAllNextNotification() {
            for (plan in items) {
                plan.clearState()
                setDataOfNextNotification(plan)
            }
        }

        internal fun invalidateOfPatterns(holder: PlanListViewHolder) {
            // Requests the relayout on the main dispatcher, after the pattern rows were changed.
            CoroutineScope(Dispatchers.Main).launch {
                holder.patternLinearLayout.requestLayout()
            }
        }

        /**
         * The form is not opened here; a REQUEST_EDIT event with the plan id is sent through
         * Dispatcher.
         */
        internal fun openForm(plan: Plan) {
            Dispatcher.dispatch(
                this@PlanListFragment,
                Dispatcher.Action.REQUEST_EDIT,
                Dispatcher.Category.PLAN,
                plan.id
            )
        }

        /**
         * Changes the given plan objects in place (enabled flag and clearState), saves them, then
         * merges each saved copy into the list and refreshes its next-notification text.
         */
        fun saveEnabled(plan: Array<Plan>, enabled: Boolean) {
            this@PlanListFragment.save(plan.map {
                it.enabled = enabled
                it.clearState()
                it
            }.toTypedArray(), { plans ->
                plans.forEach {
                    updateItem(it)
                    setDataOfNextNotification(it)
                }
            })
        }

        /**
         * Covers every loaded plan, not just the selected ones.
         */
        fun saveEnabledAll(enabled: Boolean) {
            saveEnabled(items.toTypedArray(), enabled)
        }

        fun notifyAdItemChangedIfNeeded() {
            // Only when the ad row's shown state disagrees with the data: it is rebound so it can
            // show once plans exist, or hide once none are left. Its position is always
            // items.size.
            if (!mAdVisible && items.isNotEmpty()) {
                notifyItemChanged(items.size)
            } else if (mAdVisible && items.isEmpty()) {
                notifyItemChanged(items.size)
            }
        }

        internal fun updateItem(plan: Plan) {
            // A known id is merged into the existing object through replace, so the list instance
            // and the diff are left untouched.
            val index = items.indexOfFirst { it.id == plan.id }
            if (index == -1) {
                // An unknown id is appended in place, which does not run the diff, so the insert is
                // reported to the RecyclerView here.
                items.add(plan)
                notifyItemInserted(items.size - 1)
            } else {
                items[index].replace(plan)
            }
        }

        /**
         * Positions at or beyond items.size (the ad row) are ignored. Example: with [A, B, C],
         * move(0, 1) gives [B, A, C], and the loop then sets the orders to 0, 1 and 2 and saves
         * each plan in its own job.
         */
        fun move(from: Int, to: Int) {
            if (from >= items.size || to >= items.size) return
            val fromPlan = items[from]
            val toPlan = items[to]
            // These two order values are overwritten by the renumbering loop below.
            fromPlan.order = to
            toPlan.order = from
            items[to] = fromPlan
            items[from] = toPlan
            // Save all items.
            for ((index, plan) in items.withIndex()) {
                plan.order = index
                this@PlanListFragment.save(arrayOf(plan), { plans ->
                    plans.forEach { updateItem(it) }
                })
            }
            // The list was changed in place, so the move is reported here; the items delegate does
            // not run.
            notifyItemMoved(from, to)
        }

        internal fun toggle(button: ImageButton, container: ExpandableLayout) {
            if (container.isExpanded) {
                collapse(button, container)
            } else {
                expand(button, container)
            }
        }

        /**
         * Turns the arrow half a turn around its centre and swaps in the "less" icon at the end;
         * fillAfter false drops the rotation once the icon changes. Duration 0 swaps the icon at
         * once, and the layout expands without animation.
         */
        private fun expand(button: ImageButton, container: ExpandableLayout, duration: Long = 10) {
            if (duration > 0) {
                val rotAnim = RotateAnimation(0.0f, -180.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f)
                rotAnim.duration = duration
                rotAnim.repeatCount = 0
                rotAnim.fillAfter = false
                rotAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        button.setImageResource(R.drawable.ic_expand_less_dark_24dp)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                button.startAnimation(rotAnim)
            } else {
                button.setImageResource(R.drawable.ic_expand_less_dark_24dp)
            }
            container.expand(duration > 0)
        }

        /**
         * Mirror of expand: turns the other way, ends on the "more" icon, and duration 0 skips
         * both animations.
         */
        private fun collapse(button: ImageButton, container: ExpandableLayout, duration: Long = 10) {
            if (duration > 0) {
                val rotAnim = RotateAnimation(0.0f, 180.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f)
                rotAnim.duration = duration
                rotAnim.repeatCount = 0
                rotAnim.fillAfter = false
                rotAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        button.setImageResource(R.drawable.ic_expand_more_dark_24dp)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                button.startAnimation(rotAnim)
            } else {
                button.setImageResource(R.drawable.ic_expand_more_dark_24dp)
            }
            container.collapse(duration > 0)
        }

        /**
         * Sets every plan to expanded and saves each one separately. Bound cards are animated now
         * if they are not expanded yet; the rest pick up the flag on their next bind.
         */
        fun expandAll() {
            for (plan in items) {
                plan.expanded = true
                this@PlanListFragment.save(arrayOf(plan), { plans ->
                    plans.forEach { updateItem(it) }
                })
                mHolderMap[plan.id]?.also {
                    if (!it.patternExpandableLayout.isExpanded) {
                        expand(it.expand, it.patternExpandableLayout)
                    }
                }
            }
        }

        /**
         * Mirror of expandAll: every plan is saved as collapsed, and only bound, expanded cards
         * are animated.
         */
        fun collapseAll() {
            for (plan in items) {
                plan.expanded = false
                this@PlanListFragment.save(arrayOf(plan), { plans ->
                    plans.forEach { updateItem(it) }
                })
                mHolderMap[plan.id]?.also {
                    if (it.patternExpandableLayout.isExpanded) {
                        collapse(it.expand, it.patternExpandableLayout)
                    }
                }
            }
        }

        /**
         * Ids of the selected plans. selectItem adds an id only if it is missing, so there are no
         * duplicates, and finishSelectionModeIfNeeded empties it.
         */
        internal val mSelected: MutableList<String> = mutableListOf()
        /**
         * Makes a card's highlight match whether its id is in mSelected.
         */
        private fun syncState(id: String, holder: PlanListViewHolder) {
            if (mSelected.contains(id)) {
                selectItem(id, holder)
            } else {
                clearItem(id, holder)
            }
        }

        fun setViewStateAll() {
            for (plan in items) {
                setViewState(plan.id)
            }
        }

        /**
         * Only ids with a bound holder are redrawn; other cards get their state in setDataOfPlan
         * when bound.
         */
        private fun setViewState(vararg id: String) {
            for (key in id) {
                mHolderMap[key]?.also {
                    setViewState(key, it)
                }
            }
        }

        /**
         * Outside selection mode, clearItem also drops the id from mSelected, so no selection
         * outlives the mode.
         */
        private fun setViewState(id: String, holder: PlanListViewHolder) {
            if (this@PlanListFragment.mIsSelectionMode) {
                syncState(id, holder)
            } else {
                clearItem(id, holder)
            }
        }

        /**
         * A null id, or one without a bound holder, is ignored, and nothing is added to mSelected.
         */
        fun selectItem(id: String?) {
            if (id != null) {
                mHolderMap[id]?.also {
                    selectItem(id, it)
                }
            }
        }

        /**
         * Finds the id by looking the holder up in mHolderMap; a holder that is not mapped selects
         * nothing.
         */
        private fun selectItem(holder: PlanListViewHolder) {
            mHolderMap.entries
                .firstOrNull { it.value == holder }
                ?.key
                .orEmpty()
                .also {
                    if (it.isNotEmpty()) {
                        selectItem(it, holder)
                    }
                }
        }

        /**
         * isActivated on the inner container draws the selected look; the id is recorded even when
         * the holder is null.
         */
        internal fun selectItem(id: String, holder: PlanListViewHolder?) {
            if (!mSelected.contains(id)) {
                mSelected.add(id)
            }
            holder?.internalContainer?.isActivated = true
        }

        internal fun clearItem(id: String, holder: PlanListViewHolder?) {
            if (mSelected.contains(id)) {
                mSelected.remove(id)
            }
            holder?.internalContainer?.isActivated = false
        }

        /**
         * Every loaded plan is added to mSelected, including those without a bound holder, which
         * then get only the id.
         */
        fun selectAll() {
            items.forEach { plan ->
                selectItem(plan.id, mHolderMap[plan.id])
            }
        }

        fun clearAll() {
            items.forEach { plan ->
                clearItem(plan.id, mHolderMap[plan.id])
            }
        }

        /**
         * Keeps the list order, not the order in which the plans were selected.
         */
        fun selectedItems(): List<Plan> {
            return items.filter { mSelected.contains(it.id) }
        }

        /**
         * Reverse lookup in mHolderMap; null or an unmapped holder gives an empty string.
         */
        fun getPlanId(holder: PlanListViewHolder?): String {
            return mHolderMap.entries.firstOrNull { it.value == holder }?.key ?: ""
        }

        fun getViewHolder(planId: String?): PlanListViewHolder? {
            return planId?.let {
                mHolderMap[it]
            }
        }

    }

    companion object {

        /**
         * View types returned by getItemViewType; the ItemTouchHelper callback uses them to keep
         * the ad row from being swiped or dragged.
         */
        private const val ITEM_VIEW_TYPE_CARD: Int = 1
        private const val ITEM_VIEW_TYPE_AD: Int = 2

        const val PERIOD_TO_KEEP_IN_TRASH_DAYS: Int = 30

        /**
         * Stores the mode under "mode", which onCreateView reads back; fragment arguments are kept
         * when the fragment is recreated.
         */
        fun newInstance(mode: MODE = MODE.LIST): PlanListFragment {
            val f = PlanListFragment()
            val args = Bundle()
            args.putSerializable("mode", mode)
            f.arguments = args
            return f
        }
    }

    /**
     * Holds the card views, looked up once when the holder is created; container is the view that
     * is faded and clicked, internalContainer the one that shows selection.
     */
    class PlanListViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val container: View = itemView.findViewById(R.id.cv_container)
        val internalContainer: View = itemView.findViewById(R.id.rl_container)
        val appIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val appName: TextView = itemView.findViewById(R.id.tv_app_name)
        val enabled: SwitchMaterial = itemView.findViewById(R.id.sw_enabled)
        val next: TextView = itemView.findViewById(R.id.tv_next_notification_text)
        val expand: ImageButton = itemView.findViewById(R.id.ib_expand)
        val more: ImageButton = itemView.findViewById(R.id.ib_more)
        val label: TextView = itemView.findViewById(R.id.tv_label)
        val patternExpandableLayout: ExpandableLayout = itemView.findViewById(R.id.el_pattern)
        val patternLinearLayout: LinearLayout = itemView.findViewById(R.id.ll_pattern)
        val footer: View = itemView.findViewById(R.id.ll_footer)
    }

    class AdViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set only by onAdLoaded, so a failed load is retried the next time the row is bound.
         */
        var isLoaded: Boolean = false
        val adView: AdView = itemView.findViewById(R.id.ad_view)
    }

    /**
     * A plain wrapper, not a RecyclerView holder: pattern rows are inflated into a card's
     * LinearLayout, and a new wrapper is made each time one is bound or unbound.
     */
    class PatternListViewHolder(itemView: View) {
        val container: View = itemView.findViewById(R.id.gl_container)
        val translate: TextView = itemView.findViewById(R.id.tv_pattern_translate)
        val next: TextView = itemView.findViewById(R.id.tv_next_notification_text)
        val enabled: SwitchMaterial = itemView.findViewById(R.id.sw_enabled)
    }

    /**
     * Compares two plan lists that each end with the ad row. Plans match by id and count as
     * unchanged while their updatedAt time matches, so an edited plan is rebound.
     */
    inner class PlanDiffCallback(
        private val oldList: List<Plan>, private val newList: List<Plan>
    ) : DiffUtil.Callback() {
        /**
         * The extra position is the ad row, matching getItemCount in the adapter.
         */
        override fun getOldListSize(): Int {
            return oldList.size + 1 // For ad view
        }

        override fun getNewListSize(): Int {
            return newList.size + 1 // For ad view
        }

        /**
         * Any pair that includes an ad position is reported as the same item.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldItemPosition < oldList.size && newItemPosition < newList.size) {
                return oldList[oldItemPosition].id == newList[newItemPosition].id
            }
            return true
        }

        /**
         * Two null updatedAt values compare as equal; any pair that includes an ad position counts
         * as unchanged.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (oldItemPosition < oldList.size && newItemPosition < newList.size) {
                return oldList[oldItemPosition].updatedAt?.time ==
                        newList[newItemPosition].updatedAt?.time
            }
            return true
        }
    }

}
