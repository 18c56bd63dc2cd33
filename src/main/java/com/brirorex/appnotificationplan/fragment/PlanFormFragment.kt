/*
 * Shows a form for creating or editing a notification plan: the target app, an enabled switch, an
 * energy-saving switch, the notification text, and a list of patterns that can be dragged to
 * reorder and swiped to remove. onViewCreated binds the views, registers with Dispatcher and
 * starts fetch, which builds a Plan on a background coroutine and hands it to setData on the main
 * thread. Menu items never save or delete directly; they dispatch request events, and update sends
 * PLAN requests on to save or delete, which write through PlanApi in Realm and report back as
 * Dispatcher events. Switch and text edits stay in the views until syncPlanFromView copies them
 * into mPlan, while pattern edits go straight into the adapter's list; onDestroyView unregisters
 * and cancels the jobs.
 */
package com.brirorex.appnotificationplan.fragment

import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brirorex.appnotificationplan.Activity
import com.brirorex.appnotificationplan.Fragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.api.PlanApi
import com.brirorex.appnotificationplan.exception.NotFoundException
import com.brirorex.appnotificationplan.lib.App
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.brirorex.appnotificationplan.lib.Helper
import com.brirorex.appnotificationplan.model.Pattern
import com.brirorex.appnotificationplan.model.Plan
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlanFormFragment : Fragment(), Observer {
    val mTag = this.javaClass.name
    private lateinit var mView: View
    private lateinit var mEnabled: SwitchMaterial
    private lateinit var mEnergySaving: SwitchMaterial
    private lateinit var mNotificationText: TextInputEditText
    lateinit var mAppIcon: ImageView
    lateinit var mAppName: TextView

    /**
     * Empty means a new plan; it is read from the "id" argument in onCreateView and decides both
     * what fetch loads and whether the delete item is shown.
     */
    private var mId: String = ""
    /**
     * Set by setData, or by syncPlanFromView if it runs first; the app picker writes packageName
     * here directly, since that field has no view that syncPlanFromView reads.
     */
    private lateinit var mPlan: Plan
    /**
     * Stays false until fetch has finished, on either outcome; save, delete and
     * onSaveInstanceState do nothing while it is false.
     */
    private var mInitialized: Boolean = false
    private var mFetchJob: Job? = null
    /**
     * Collects every save and delete job, so onDestroyView can cancel them all.
     */
    private val mJobs: MutableList<Job> = mutableListOf()
    private lateinit var mAdapter: RecyclerAdapter
    private var mFetchAppJob: Job? = null
    lateinit var mScrollView: NestedScrollView

    companion object {
        /**
         * A null id is stored as a null string, and onCreateView turns it into "" through the
         * elvis operator.
         */
        fun newInstance(id: String? = null): PlanFormFragment {
            return PlanFormFragment().apply {
                arguments = Bundle().apply { putString("id", id) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mId = this.arguments?.getString("id", "") ?: ""
        mView = inflater.inflate(R.layout.fragment_plan_form, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = mContext as Activity
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        val formContainer = view.findViewById<RelativeLayout>(R.id.rl_form)
        val padding = Helper.getOptimumPaddingValue()
        formContainer.setPadding(padding, formContainer.paddingTop, padding, formContainer.paddingBottom)
        mScrollView = view.findViewById<NestedScrollView>(R.id.sv_form)
        mAppIcon = view.findViewById<ImageView>(R.id.iv_app_icon)
        mAppName = view.findViewById<TextView>(R.id.tv_app_name)
        mEnabled = view.findViewById(R.id.sw_enabled)
        mEnergySaving = view.findViewById(R.id.sw_energy_saving)
        mNotificationText = view.findViewById(R.id.te_notification_text)
        // The picker callback gets a package name, shows that app's icon and label at once, and
        // records the name on mPlan for the next save.
        view.findViewById<View>(R.id.ll_app).setOnClickListener(Helper.debounce {
            AppSelectDialogFragment.show(this) {
                val alternative = App.getAlternative(it)
                mAppIcon.setImageDrawable(alternative.icon)
                mAppName.text = alternative.label
                mPlan.packageName = it
            }
        })
        view.findViewById<View>(R.id.gl_enabled).setOnClickListener(Helper.debounce {
            mEnabled.isChecked = !mEnabled.isChecked
        })
        view.findViewById<View>(R.id.gl_energy_saving).setOnClickListener(Helper.debounce {
            mEnergySaving.isChecked = !mEnergySaving.isChecked
        })
        view.findViewById<Button>(R.id.bt_add_pattern).setOnClickListener(Helper.debounce {
            // The callback reuses the pattern that already has this id, or creates a new one, so
            // the same dialog handles both adding and editing; after clearState the pattern goes
            // to mAdapter.update, which then either inserts or replaces it.
            PatternDialogFragment.show(this) { id, rule, enabled ->
                mAdapter.update((mAdapter.items.find { it.id == id } ?: Pattern()).apply {
                    this.id = id
                    this.rule = rule
                    this.enabled = enabled
                    clearState()
                })
            }
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_pattern)
        val layoutManager = LinearLayoutManager(mContext)
        recyclerView?.layoutManager = layoutManager
        mAdapter = RecyclerAdapter(mutableListOf())
        mItemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView?.adapter = mAdapter
        // A cache this large keeps off-screen rows bound instead of recycling them.
        recyclerView?.setItemViewCacheSize(9999)
        val itemDecoration = DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL)
        recyclerView?.addItemDecoration(itemDecoration)
        // Each pattern row is rebound whenever the plan's enabled switch changes.
        mEnabled.setOnCheckedChangeListener { _, _ -> mAdapter.notifyDataSetChanged() }

        // Registered before fetch, so the RECEIVE_ITEM or RECEIVE_NOT_FOUND event that fetch
        // dispatches can reach this fragment's update as well.
        Dispatcher.addObserver(this)
        fetch(savedInstanceState)
        Helper.cancelJobIfNeeded(mFetchAppJob)
        // Loads app data in the background; a failure is only logged and recorded, so the form
        // keeps working.
        mFetchAppJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                App.load()
            } catch (e: Exception) {
                Log.e(mTag, e.message, e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    override fun onDestroyView() {
        // The observer is removed first, so no event can reach update after the view is gone; the
        // cancels then stop any pending work.
        Dispatcher.deleteObserver(this)
        mJobs.forEach { Helper.cancelJobIfNeeded(it) }
        Helper.cancelJobIfNeeded(mFetchJob)
        Helper.cancelJobIfNeeded(mFetchAppJob)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Before fetch has finished the views may still be empty, so nothing is saved; fetch later
        // reads this "plan" bundle back through Plan.restore.
        if (mInitialized) {
            outState.putBundle("plan", Plan.toBundle(syncPlanFromView(), mAdapter.items))
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // A new plan, with an empty id, has nothing stored to delete, so the item is hidden.
        if (mId.isEmpty()) menu.findItem(R.id.delete).isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.plan_form, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {
                // Save, delete and finish are sent through the Dispatcher; save and delete come
                // back to this fragment in update as PLAN requests.
                Dispatcher.dispatch(this, Dispatcher.Action.REQUEST_SAVE, Dispatcher.Category.PLAN, this)
            }
            R.id.delete -> {
                Dispatcher.dispatch(this, Dispatcher.Action.REQUEST_LOGICAL_DELETE, Dispatcher.Category.PLAN, this)
            }
            android.R.id.home -> {
                Dispatcher.dispatch(this, Dispatcher.Action.REQUEST_FINISH, Dispatcher.Category.INSTANCE, this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Anything that is not a Dispatcher.Event is ignored.
        val event = arg as? Dispatcher.Event ?: return
        when(event.category) {
            Dispatcher.Category.PLAN -> {
                when(event.action) {
                    Dispatcher.Action.REQUEST_SAVE -> {
                        save()
                    }
                    Dispatcher.Action.REQUEST_LOGICAL_DELETE -> {
                        delete()
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.MINUTE -> {
                when(event.action) {
                    Dispatcher.Action.CHANGE -> {
                        // Every pattern row is refreshed on each minute tick, which rebinds its
                        // next-notification time.
                        mAdapter.updateAll()
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.WINDOW -> {
                when(event.action) {
                    // The warning is checked only when the window gains focus, that is, when data
                    // is true.
                    Dispatcher.Action.FOCUS_CHANGE -> if (event.data == true) {
                        Helper.toggleNotificationWarning(mContext, mView.findViewById(R.id.vw_warning))
                    }
                    else -> {}
                }
            }
            Dispatcher.Category.INSTANCE -> {
                // INSTANCE events are shared by all observers, so only those that name this
                // fragment as data or as sender are handled.
                if (event.data == this || event.sender == this) {
                    when (event.action) {
                        Dispatcher.Action.RESUME -> {
                            Helper.toggleNotificationWarning(mContext, mView.findViewById(R.id.vw_warning))
                        }
                        else -> {}
                    }
                }
            }
            else -> {}
        }
    }

    private fun syncPlanFromView(): Plan {
        // Creates a Plan here if setData has not run yet; the same object is then updated in place
        // and returned.
        if (!::mPlan.isInitialized) mPlan = Plan()
        val plan = mPlan
        plan.enabled = mEnabled.isChecked
        plan.energySaving = mEnergySaving.isChecked
        plan.label = mNotificationText.text.toString()
        return plan
    }

    /**
     * Fills every view from the plan and replaces the pattern list; an app that cannot be found
     * shows the "select notification app" prompt instead of a label.
     */
    fun setData(plan: Plan) {
        val app = App.getAlternative(plan.packageName)
        mAppIcon.setImageDrawable(app.icon)
        mAppName.text = if (app.notFound) getString(R.string.select_notification_app) else app.label
        mEnabled.isChecked = plan.enabled
        mEnergySaving.isChecked = plan.energySaving
        mNotificationText.setText(plan.label)
        mAdapter.replace(plan.patterns)
        // Assigned last, so the plan is kept only after all the views show it; later calls to
        // syncPlanFromView write into this same object.
        mPlan = plan
    }

    private val mItemTouchHelper: ItemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Rows can be swiped left or right to remove them and dragged up or down to reorder
            // them.
            val swipeFlags = makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            val dragFlags = makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                ItemTouchHelper.UP or ItemTouchHelper.DOWN)
            return swipeFlags or dragFlags
        }

        override fun onMove(recyclerView: RecyclerView,
                            source: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            return true
        }

        override fun onMoved(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, fromPos: Int, target: RecyclerView.ViewHolder, toPos: Int, X: Int, Y: Int) {
            // Swaps the two rows by their current adapter positions instead of the fromPos and
            // toPos arguments.
            mAdapter.move(source.bindingAdapterPosition, target.bindingAdapterPosition)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            mAdapter.remove(viewHolder.bindingAdapterPosition)
        }
        override fun onChildDraw(c: Canvas,
                                 recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // Fade the item out as it is swiped away
            (viewHolder as? ViewHolder)?.let {
                // Swiping 270 px across a 1080 px wide list gives 1 - 270/1080 = 0.75; any other
                // action state keeps the current alpha.
                val opacity = if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) (1f - Math.abs(dX) / recyclerView.width) else it.container.alpha
                if (it.container.alpha != opacity) it.container.alpha = opacity
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // A dragged row is shown at 0.7 alpha until clearView puts it back to 1.0.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                (viewHolder as? ViewHolder)?.let { it.container.alpha = 0.7f }
            }
        }
        // Runs when a swipe or drag ends and sets the row back to full opacity.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            (viewHolder as ViewHolder).container.alpha = 1.0f
        }
    })

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: View = itemView.findViewById(R.id.gl_container)
        val translate: TextView = itemView.findViewById(R.id.tv_pattern_translate)
        val next: TextView = itemView.findViewById(R.id.tv_next_notification_text)
        val enabled: SwitchMaterial = itemView.findViewById(R.id.sw_enabled)
    }

    /**
     * An inner class, so it can reach mScrollView, mContext and getString; items is the list that
     * save reads and that onSaveInstanceState writes out.
     */
    inner class RecyclerAdapter(val items: MutableList<Pattern>) : RecyclerView.Adapter<ViewHolder>() {
        override fun onBindViewHolder(holder: ViewHolder, index: Int) {
            // Listeners from the holder's previous binding are cleared first, so that setting
            // isChecked on a reused holder does not write into the wrong pattern.
            holder.container.setOnClickListener(null)
            val pattern = items[index]
            holder.translate.text = pattern.translated ?: ""
            // With no first time, the "unspecified" string is shown instead of a formatted date.
            holder.next.text = pattern.first?.let {
                SimpleDateFormat(getString(R.string.datetime_format_01), Locale.getDefault()).format(it)
            } ?: getString(R.string.unspecified)
            holder.enabled.setOnCheckedChangeListener(null)
            holder.enabled.isChecked = pattern.enabled
            holder.container.setOnClickListener(Helper.debounce {
                PatternDialogFragment.show(this@PlanFormFragment, pattern.id, pattern.rule, pattern.enabled) { id, rule, enabled ->
                    mAdapter.update((mAdapter.items.find { it.id == id } ?: Pattern()).apply {
                        this.id = id
                        this.rule = rule
                        this.enabled = enabled
                        clearState()
                    })
                }
            })
            // Attached only after isChecked has been set, so only a toggle by the user writes to
            // the pattern.
            holder.enabled.setOnCheckedChangeListener { _, isChecked -> pattern.enabled = isChecked }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.recycler_view_item_pattern, parent, false))
        }

        override fun getItemCount(): Int = items.size

        /**
         * Patterns are matched by id: an unknown id is appended, and a known one replaces the
         * first entry with that id in place.
         */
        fun update(pattern: Pattern) {
            val index = items.indexOfFirst { it.id == pattern.id }
            if (index == -1) {
                items.add(pattern)
                notifyItemInserted(items.size - 1)
                // Launched on Main so the scroll runs after this call returns; Int.MAX_VALUE
                // scrolls to the bottom, where the new row is.
                CoroutineScope(Dispatchers.Main).launch { mScrollView.smoothScrollTo(0, Int.MAX_VALUE) }
            } else {
                items[index] = pattern
                notifyItemChanged(index)
            }
        }

        /**
         * Each pattern's id is already in the list, so update takes its replace branch and rebinds
         * the row in place.
         */
        fun updateAll() {
            items.forEach {
                it.clearState()
                update(it)
            }
        }

        fun remove(index: Int) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }

        /**
         * Swaps the two entries: move(1, 2) on [A, B, C] gives [A, C, B].
         */
        fun move(index1: Int, index2: Int) {
            val tmp = items[index1]
            items[index1] = items[index2]
            items[index2] = tmp
            notifyItemMoved(index1, index2)
        }

        /**
         * Clears and refills the same list object instead of assigning a new one, because items is
         * a val.
         */
        fun replace(patterns: List<Pattern>) {
            items.clear()
            items.addAll(patterns)
            notifyDataSetChanged()
        }
    }

    /**
     * Synchronized, so two calls cannot interleave the cancel and the reassignment of mFetchJob.
     */
    @Synchronized
    private fun fetch(savedInstanceState: Bundle?) {
        Helper.cancelJobIfNeeded(mFetchJob)
        showProgress(R.id.progress)
        mFetchJob = CoroutineScope(Dispatchers.Default).launch {
            try {
                // Restore from saved state, otherwise start empty or load the stored plan
                val plan = if (savedInstanceState != null && savedInstanceState.containsKey("plan")) {
                    Plan.restore(savedInstanceState.getBundle("plan"))
                } else if (mId.isEmpty()) Plan() else Realm.getDefaultInstance().use {
                    // An entry that exists but is no longer valid is treated as a failure.
                    val item = PlanApi.get(it, mId)
                    if (!item.isValid) throw RuntimeException("Item invalid")
                    // Copied out of Realm before use closes the instance, so the plan can still be
                    // used afterwards.
                    it.copyFromRealm(item)
                }
                // Runs before setData, which looks up the app with App.getAlternative.
                if (plan.packageName.isNotEmpty()) App.load(listOf(plan.packageName))
                this.launch(Dispatchers.Main) {
                    setData(plan)
                    hideProgress(R.id.progress)
                    Dispatcher.dispatch(this@PlanFormFragment, Dispatcher.Action.RECEIVE_ITEM, Dispatcher.Category.PLAN)
                }
            } catch (e: Throwable) {
                // A missing plan gets the "already been deleted" message and is neither logged nor
                // reported; every other failure is logged and recorded.
                val messageId = when(e) {
                    is NullPointerException, is NotFoundException -> R.string.already_been_deleted
                    else -> {
                        Log.e(mTag, e.message, e)
                        FirebaseCrashlytics.getInstance().recordException(e)
                        R.string.failed_to_fetch_data
                    }
                }
                this.launch(Dispatchers.Main) {
                    // The form still gets an empty plan, so the user can keep editing after a
                    // failed load.
                    setData(Plan())
                    Toast.makeText(mContext, messageId, Toast.LENGTH_LONG).show()
                    Dispatcher.dispatch(this@PlanFormFragment, Dispatcher.Action.RECEIVE_NOT_FOUND, Dispatcher.Category.PLAN)
                }
            } finally {
                // Set in finally so save, delete and onSaveInstanceState are allowed after either
                // outcome; it is posted to Main after the view update, so they never run before it.
                this.launch(Dispatchers.Main) { mInitialized = true }
            }
        }
    }

    @Synchronized
    private fun save() {
        // A save request that arrives before fetch has finished is dropped.
        if (!mInitialized) return
        // The views and the adapter's list are read here on the main thread, where they change.
        val plan = syncPlanFromView()
        // A copy of the list is taken, so later edits in the adapter do not change what the
        // background job saves.
        val patterns = mAdapter.items.toList()
        mJobs.add(
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    val result = Realm.getDefaultInstance().use {
                        PlanApi.save(it, plan, patterns)
                    }
                    this.launch(Dispatchers.Main) {
                        // The result from PlanApi.save goes out as the RECEIVE_SAVE event data.
                        Dispatcher.dispatch(this@PlanFormFragment, Dispatcher.Action.RECEIVE_SAVE, Dispatcher.Category.PLAN, result)
                    }
                } catch (e: Exception) {
                    Log.e(mTag, e.message, e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    this.launch(Dispatchers.Main) {
                        Toast.makeText(mContext, R.string.failed_to_save_data, Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    @Synchronized
    private fun delete() {
        // Like save, this does nothing until fetch has finished.
        if (!mInitialized) return
        mJobs.add(
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    val plan = syncPlanFromView()
                    val result = Realm.getDefaultInstance().use {
                        // Only the plan's id is passed, so a delete works even on a plan that has
                        // unsaved edits.
                        PlanApi.logicalDelete(it, plan.id)
                    }
                    this.launch(Dispatchers.Main) {
                        Dispatcher.dispatch(this@PlanFormFragment,
                            Dispatcher.Action.RECEIVE_LOGICAL_DELETE, Dispatcher.Category.PLAN, result)
                    }
                } catch (e: Exception) {
                    Log.e(mTag, e.message, e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    this.launch(Dispatchers.Main) {
                        Toast.makeText(mContext, R.string.failed_to_delete_data, Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }
}
