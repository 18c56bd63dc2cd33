/*
 * Shows a dialog for editing one notification schedule rule: minute, hour, day and month fields,
 * seven weekday checkboxes, an end-of-month checkbox, and an enabled switch in the custom title.
 * show() builds the fragment from an id, rule and enabled flag and registers a result listener on
 * the caller's child fragment manager. onCreateDialog reads those arguments, builds the
 * AlertDialog and fills the inputs from Analyzer.parse. Every edit passes through
 * filterTextChanged or a checkbox listener into setAnalyzedItem, which rebuilds an Analyzer.Item
 * from the views, shows its translation and next date, and enables or disables OK. OK sends the
 * id, tokenized rule and switch state back as a fragment result, while Dispatcher events refresh
 * the preview while the dialog lives.
 */
package com.brirorex.appnotificationplan.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.brirorex.appnotificationplan.DialogFragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Analyzer
import com.brirorex.appnotificationplan.lib.Dispatcher
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.UUID

class PatternDialogFragment : DialogFragment(), Observer {
    /**
     * Class name, used as the log tag and as the fragment tag in show().
     */
    private val mTag = this.javaClass.name
    /**
     * Id returned with the result; comes from the "id" argument or a fresh random UUID.
     */
    private var mId: String = ""
    /**
     * Rule text from the arguments; an empty string leaves the inputs blank.
     */
    private var mRule: String = ""
    private var mEnabled: Boolean = true

    /**
     * Body layout holding the inputs; every lookup in this class goes through it, except the
     * enabled switch, which lives in mTitleView.
     */
    private lateinit var mView: View
    private lateinit var mTitleView: View

    /**
     * Assigned in onCreateDialog before init() runs, because setAnalyzedItem reaches the buttons
     * through it.
     */
    private lateinit var mDialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so newInstance(null, ...) ends up with a new random UUID here.
        mId = arguments?.getString("id", UUID.randomUUID().toString()) ?: ""
        mRule = arguments?.getString("rule", "") ?: ""
        mEnabled = arguments?.getBoolean("enabled", true) ?: true
        val inflater =
            mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mView = inflater.inflate(R.layout.fragment_dialog_pattern, null)
        mTitleView = inflater.inflate(R.layout.dialog_pattern, null)
        // OK publishes the result on parentFragmentManager, which is the caller's
        // childFragmentManager passed to fragment.show, so the listener registered in show()
        // receives it.
        this.mDialog = AlertDialog.Builder(mContext)
            .setView(mView)
            .setCustomTitle(mTitleView)
            .setNegativeButton(R.string.cancel) { _, _ -> dismiss() }
            .setPositiveButton(R.string.ok) { _, _ ->
                parentFragmentManager.setFragmentResult(
                    REQUEST_KEY,
                    bundleOf(
                        RESULT_KEY_ID to mId,
                        RESULT_KEY_RULE to Analyzer.tokenize(getAnalyzerItem()),
                        RESULT_KEY_ENABLED to mTitleView.findViewById<SwitchMaterial>(R.id.sw_enabled)?.isChecked!!
                    )
                )
                dismiss()
            }.create()
        // Runs after create() but before the dialog is shown, so getButton still returns null here
        // and the OK state set during init has no effect until onStart.
        init()
        // Paired with deleteObserver in onDestroy so the dispatcher does not keep calling a
        // destroyed fragment.
        Dispatcher.addObserver(this)
        return this.mDialog
    }

    override fun onStart() {
        super.onStart()
        // Buttons exist only once the dialog is shown, so the OK state is applied again here from
        // the current inputs.
        setPositiveButtonEnabled(Analyzer.validate(getAnalyzerItem()))
    }

    override fun onDestroy() {
        Dispatcher.deleteObserver(this)
        super.onDestroy()
    }

    /**
     * Only a MINUTE-category CHANGE event re-runs setAnalyzedItem so the next-notification text is
     * recomputed; any other argument or event is ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg !is Dispatcher.Event) {
            return
        }
        when (arg.category) {
            Dispatcher.Category.MINUTE -> {
                when (arg.action) {
                    Dispatcher.Action.CHANGE -> {
                        try {
                            // Failures are logged and sent to Crashlytics instead of propagating
                            // back into the dispatcher's notify loop.
                            setAnalyzedItem()
                        } catch (e: Exception) {
                            Log.e(mTag, e.message, e)
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * このフラグメント特有のイニシャライズ処理
     */
    private fun init() {
        // Guards on the base class's context before any view work.
        if (mContext == null) {
            return
        }
        // 初期化
        initView()
        // Order matters: fields are cleared, filled from the rule, previewed, and only then get
        // listeners, so the setText and setChecked calls made while filling trigger no listener.
        setDataToView()
        setAnalyzedItem()
        // ビューにイベントリスナーをセットする
        bindEventListener()
    }

    private fun initView() {
        // Empties the four number fields; missing views are skipped.
        listOf(R.id.te_minute, R.id.te_hour, R.id.te_day, R.id.te_month).forEach {
            val editText = mView.findViewById<TextInputEditText>(it) ?: return@forEach
            editText.setText("")
        }
        listOf(
            R.id.ib_clear_minute,
            R.id.ib_clear_hour,
            R.id.ib_clear_day,
            R.id.ib_clear_month
        ).forEach {
            val imageButton = mView.findViewById<ImageButton>(it) ?: return@forEach
            // Clear buttons start hidden and become visible only once their field holds text.
            imageButton.visibility = View.GONE
        }
    }

    private fun bindEventListener() {
        listOf(
            R.id.te_minute to R.id.ib_clear_minute,
            R.id.te_hour to R.id.ib_clear_hour,
            R.id.te_day to R.id.ib_clear_day,
            R.id.te_month to R.id.ib_clear_month,
        ).forEach {
            val editText = mView.findViewById<TextInputEditText>(it.first) ?: return@forEach
            val imageButton = mView.findViewById<ImageButton>(it.second) ?: return@forEach
            // テキストが変更された時にテキストのフィルタリングとクリアボタンの表示・非表示を行う。
            editText.addTextChangedListener(object : TextWatcher {
                // Text from just before the edit, so an invalid edit can be rolled back to it.
                private var before: String = ""
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    this.before = s.toString()
                }

                override fun afterTextChanged(s: Editable?) {
                    // `it` is the outer forEach pair. A rejected edit is replaced with the old
                    // text, which fires this watcher again: typing "7a" over "7" reverts to "7",
                    // and the nested call then validates "7" and refreshes the preview.
                    filterTextChanged(it.first, it.second, this.before)
                }
            })
            // 「クリア」ボタンに処理を割り当てる。
            imageButton.setOnClickListener {
                // Setting empty text goes through the watcher, which accepts it, refreshes the
                // preview and hides this button.
                editText.setText("")
            }
        }
        val onCheckedChangeListener =
            CompoundButton.OnCheckedChangeListener { _, _ ->
                this.setAnalyzedItem()
            }
        listOf(
            R.id.tv_day_of_the_week_sunday to R.id.cb_day_of_the_week_sunday,
            R.id.tv_day_of_the_week_monday to R.id.cb_day_of_the_week_monday,
            R.id.tv_day_of_the_week_tuesday to R.id.cb_day_of_the_week_tuesday,
            R.id.tv_day_of_the_week_wednesday to R.id.cb_day_of_the_week_wednesday,
            R.id.tv_day_of_the_week_thursday to R.id.cb_day_of_the_week_thursday,
            R.id.tv_day_of_the_week_friday to R.id.cb_day_of_the_week_friday,
            R.id.tv_day_of_the_week_saturday to R.id.cb_day_of_the_week_saturday
        ).forEach {
            // TextViewをクリックした時にチェックボックスを切り替える処理をセットする
            val label = mView.findViewById<TextView>(it.first) ?: return@forEach
            // The label's tag holds its checkbox id so one shared click handler can find the
            // matching box.
            label.tag = it.second
            label.setOnClickListener { view ->
                if (view.tag is Int) {
                    val checkbox = mView.findViewById<CheckBox>(view.tag as Int)
                    // performClick toggles the box and so fires its checked-change listener, which
                    // reruns the preview.
                    checkbox?.performClick()
                }
            }
            // チェックボックスの値が変化した時に、解析結果を表示する処理をセットする
            val checkbox = mView.findViewById<CheckBox>(it.second) ?: return@forEach
            // One listener instance is shared by all seven weekday boxes and the end-of-month box.
            checkbox.setOnCheckedChangeListener(onCheckedChangeListener)
        }
        // 月末のチェックボックスにも同じ処理をセットする
        mView.findViewById<CheckBox>(R.id.cb_end_of_month)
            ?.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    private fun setDataToView() {
        if (mRule != "") {
            // Only the first value of each parsed list is shown, because each field holds a single
            // number.
            val item = Analyzer.parse(mRule)
            // 解析結果の数値を各入力欄にセットする。(月は0始まりのため+1する)
            listOf(
                R.id.te_minute to item.minutes.firstOrNull(),
                R.id.te_hour to item.hours.firstOrNull(),
                R.id.te_day to item.days.firstOrNull(),
                R.id.te_month to item.months.firstOrNull()
            ).forEach {
                if (it.second != null) {
                    val number = if (it.first == R.id.te_month) {
                        // Months are stored 0-based, so parsed month 0 is shown as "1".
                        it.second!! + 1
                    } else {
                        it.second!!
                    }
                    mView.findViewById<TextInputEditText>(it.first)
                        .setText(number.toString())
                }
            }
            // 全入力欄について、クリア用アイコンのビューを更新する。
            listOf(
                R.id.te_minute to R.id.ib_clear_minute,
                R.id.te_hour to R.id.ib_clear_hour,
                R.id.te_day to R.id.ib_clear_day,
                R.id.te_month to R.id.ib_clear_month
            ).forEach {
                // Validates each filled field with an empty previous text, so an out-of-range
                // parsed value is cleared: a parsed minute of 75 fails 0..59 and the field becomes
                // "". The day is checked after the month field is already filled, so its range
                // follows that month.
                filterTextChanged(it.first, it.second)
            }
            // 曜日の部分を判定し、その曜日のチェックボックスにチェックを入れる。
            item.weeks.forEach {
                // Weekday numbers run 1 for Sunday through 7 for Saturday, matching
                // getAnalyzerItem; any other value is ignored.
                val id = when (it) {
                    1 -> R.id.cb_day_of_the_week_sunday
                    2 -> R.id.cb_day_of_the_week_monday
                    3 -> R.id.cb_day_of_the_week_tuesday
                    4 -> R.id.cb_day_of_the_week_wednesday
                    5 -> R.id.cb_day_of_the_week_thursday
                    6 -> R.id.cb_day_of_the_week_friday
                    7 -> R.id.cb_day_of_the_week_saturday
                    else -> -1
                }
                if (id != -1) {
                    mView.findViewById<CheckBox>(id).isChecked = true
                }
            }
            // 月末のチェックボックスにチェックを入れるかどうかを判定する。
            mView.findViewById<CheckBox>(R.id.cb_end_of_month).isChecked = item.endOfMonth
        }
        // Applied whether or not a rule was given, so the switch always reflects the "enabled"
        // argument.
        mTitleView.findViewById<SwitchMaterial>(R.id.sw_enabled)?.isChecked = mEnabled
    }

    /**
     * 1月～12月の月の配列を返す
     */
    private fun getMonths(): IntRange {
        return (1..12)
    }

    /**
     * 対象月の日の配列を返す
     */
    private fun getDays(month: Int = -1): IntRange {
        // Takes a 0-based month: 3, 5, 8 and 10 are April, June, September and November with 30
        // days, 1 is February with 29, and -1 (no month) or any other month allows 31.
        return when (month) {
            3, 5, 8, 10 -> (1..30)
            1 -> (1..29) // うるう年判定は厳密ではない。(2100年に2月29日が入力できてしまう)
            else -> (1..31)
        }
    }

    /**
     * 0時～23時の時刻の配列を返す
     */
    private fun getHours(): IntRange {
        return (0..23)
    }

    /**
     * 0分～59分の分の配列を返す。
     */
    private fun getMinutes(): IntRange {
        return (0..59)
    }

    /**
     * TextView(tId)の値変化時の動作を行う。
     *   * Textの値が入力条件に適しているかどうかを判定する。
     *   * 適していなければTextを値の変更以前の内容に戻す
     *   * クリアボタン(iId)の表示・非表示を切り替える
     *
     * @param tId 入力欄のID
     * @param iId クリアボタンのID
     * @param before 変更前のテキスト
     */
    private fun filterTextChanged(tId: Int, iId: Int, before: String = "") {
        val view = mView.findViewById<TextInputEditText>(tId) ?: return
        val imageButton = mView.findViewById<ImageButton>(iId) ?: return
        val month = mView.findViewById<TextInputEditText>(R.id.te_month)
        val day = mView.findViewById<TextInputEditText>(R.id.te_day)
        // Only plain digits pass; signs, spaces and decimals are rejected.
        val regex = Regex("^[0-9]+$")
        val valid =
            if (view.text.toString() == "") {
                true
            } else if (view.text.toString().matches(regex)) {
                val number = view.text.toString().toInt()
                val numberRange: IntRange? = when (tId) {
                    R.id.te_minute -> this.getMinutes()
                    R.id.te_hour -> this.getHours()
                    // The month field holds 1..12, so "4" becomes 3 here and the day range is
                    // 1..30.
                    R.id.te_day -> this.getDays(
                        if (!month?.text?.toString().isNullOrEmpty())
                            month!!.text.toString().toInt() - 1
                        else
                            -1
                    )
                    R.id.te_month -> this.getMonths()
                    else -> null
                }
                // indexOf on the range returns -1 when the number lies outside it, so this is a
                // bounds check.
                if (numberRange != null && numberRange.indexOf(number) > -1) {
                    if (tId == R.id.te_month) {
                        val dSource = day?.text?.toString() ?: ""
                        val mSource = month?.text?.toString() ?: ""
                        if (dSource.isNotEmpty() && mSource.isNotEmpty()) {
                            val daysRange = this.getDays(mSource.toInt() - 1)
                            if (dSource.toInt() > daysRange.last) {
                                // After a month change the day is clamped: day "31" with month
                                // changed to "2" uses 1..29 and becomes "29". That setText runs
                                // the day field's own watcher.
                                day?.setText(daysRange.last.toString())
                            }
                        }
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        if (valid) {
            // Only accepted text refreshes the preview; rejected text is restored to `before`,
            // which re-enters the watcher.
            this.setAnalyzedItem()
        } else {
            view.text?.replace(0, view.text!!.length, before)
        }
        // Evaluated after any rollback so the clear button matches the text finally shown.
        imageButton.visibility = if (view.text.toString() == "") View.GONE else View.VISIBLE
    }

    private fun setAnalyzedItem() {
        val item = getAnalyzerItem()
        val message = Analyzer.translate(item)
        // An empty translation marks the current inputs as an invalid pattern, which also disables
        // OK.
        val valid = message.isNotEmpty()
        // Next matching time for the pattern, or null when Analyzer.first finds none; it is shown
        // with datetime_format_01 in the default locale.
        val date = Analyzer.first(item)
        val tvPatternTranslate: TextView = mView.findViewById(R.id.tv_pattern_translate)
        if (valid) {
            tvPatternTranslate.text = message
        } else {
            tvPatternTranslate.text = getString(R.string.notification_translate_default)
        }
        setPositiveButtonEnabled(valid)
        mView.findViewById<TextView>(R.id.tv_next_notification_text).text =
            if (date == null) {
                getString(R.string.unspecified)
            } else {
                SimpleDateFormat(
                    getString(R.string.datetime_format_01),
                    Locale.getDefault()
                ).format(date)
            }
    }

    private fun setPositiveButtonEnabled(enabled: Boolean) {
        // getButton is null until the dialog has been shown, and the safe call then skips the
        // update.
        this.mDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = enabled
    }

    private fun getAnalyzerItem(): Analyzer.Item {
        // 分、時、日、月の情報を取得
        val (minutes, hours, days, months) = listOf(
            R.id.te_minute,
            R.id.te_hour,
            R.id.te_day,
            R.id.te_month
        ).map {
            // Each field becomes a list of zero or one numbers; destructuring the four resulting
            // lists gives minutes, hours, days and months in that order.
            val number = mView.findViewById<TextInputEditText>(it).text.toString()
            if (number.isNotEmpty()) {
                // Turns the shown 1-based month back into the 0-based value that setDataToView
                // added 1 to.
                listOf(if (it == R.id.te_month) number.toInt() - 1 else number.toInt())
            } else {
                listOf()
            }
        }
        // 曜日を取得
        val weeks = listOf(
            R.id.cb_day_of_the_week_sunday to 1,
            R.id.cb_day_of_the_week_monday to 2,
            R.id.cb_day_of_the_week_tuesday to 3,
            R.id.cb_day_of_the_week_wednesday to 4,
            R.id.cb_day_of_the_week_thursday to 5,
            R.id.cb_day_of_the_week_friday to 6,
            R.id.cb_day_of_the_week_saturday to 7
        ).asSequence().map {
            // Keeps only checked weekdays, in Sunday-first order: Monday and Friday checked gives
            // [2, 6].
            it.second to mView.findViewById<CheckBox>(it.first).isChecked
        }.filter {
            it.second
        }.map {
            it.first
        }.toList()
        val endOfMonth = mView.findViewById<CheckBox>(R.id.cb_end_of_month).isChecked
        return Analyzer.Item(minutes, hours, days, months, weeks, endOfMonth)
    }

    companion object {
        /**
         * Request and result keys are prefixed with the class name so they do not collide with
         * other results on the same fragment manager.
         */
        private val REQUEST_KEY = PatternDialogFragment::class.java.name
        private val RESULT_KEY_ID = "${PatternDialogFragment::class.java.name}::id"
        private val RESULT_KEY_RULE = "${PatternDialogFragment::class.java.name}::rule"
        private val RESULT_KEY_ENABLED = "${PatternDialogFragment::class.java.name}::enabled"
        fun show(
            target: Fragment,
            id: String? = null,
            rule: String = "",
            enabled: Boolean = true,
            onSelected: ((id: String, rule: String, enabled: Boolean) -> Unit)? = null
        ) {
            val fragment = newInstance(id, rule, enabled)
            // The listener lives on the target's child manager and is tied to the target's view
            // lifecycle, so show() needs a target whose view exists, and the callback is dropped
            // once that view is destroyed.
            target.childFragmentManager.setFragmentResultListener(
                REQUEST_KEY,
                target.viewLifecycleOwner
            ) { requestKey, bundle ->
                if (requestKey != REQUEST_KEY) return@setFragmentResultListener
                val id = bundle.getString(RESULT_KEY_ID)
                val rule = bundle.getString(RESULT_KEY_RULE)
                // getBoolean returns false if the key is missing.
                val enabled = bundle.getBoolean(RESULT_KEY_ENABLED)
                if (id != null && rule != null) {
                    // The callback runs only when both id and rule are present.
                    onSelected?.invoke(id, rule, enabled)
                }
            }
            // Shown on the same child manager the listener is registered on, which the dialog then
            // sees as its parentFragmentManager.
            fragment.show(target.childFragmentManager, fragment.mTag)
        }

        private fun newInstance(id: String?, rule: String, enabled: Boolean) =
            PatternDialogFragment().apply {
                arguments = Bundle().apply {
                    // These keys must match the ones read in onCreateDialog; a null id is stored
                    // as null and replaced there by a random UUID.
                    putString("id", id)
                    putString("rule", rule)
                    putBoolean("enabled", enabled)
                }
            }
    }
}
