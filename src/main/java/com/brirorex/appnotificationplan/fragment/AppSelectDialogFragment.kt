/*
 * Shows a dialog that loads App.AppInfo entries, lists them with icon and label, filters them as
 * the user types, and returns the chosen package name to the fragment that opened it. show
 * registers a result listener on the target's child fragment manager and then shows the dialog
 * there. onCreateDialog shows a progress view and calls fetch, which runs App.load on a background
 * coroutine and calls init on the main thread. Clicking an item posts the package name as a
 * fragment result and dismisses. onDestroy cancels any fetch still running.
 */
package com.brirorex.appnotificationplan.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.brirorex.appnotificationplan.DialogFragment
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.App
import com.brirorex.appnotificationplan.lib.Helper
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppSelectDialogFragment : DialogFragment() {
	companion object {
		private val REQUEST_KEY = AppSelectDialogFragment::class.java.name
		private val RESULT_KEY_PACKAGE_NAME = REQUEST_KEY + "::packageName"

		/**
		 * The listener is tied to target.viewLifecycleOwner, so it is removed when the target's
		 * view is destroyed, and the target must have a view when this is called.
		 */
		fun show(target: Fragment, onSelected: ((String) -> Unit)? = null) {
			newInstance().apply {
				target.childFragmentManager.setFragmentResultListener(
					REQUEST_KEY,
					target.viewLifecycleOwner
				) { requestKey, bundle ->
					if (requestKey != REQUEST_KEY)
						return@setFragmentResultListener

					// A result without the package key, or with a null value, is ignored, and with
					// no onSelected the result is consumed without effect.
					if (bundle.containsKey(RESULT_KEY_PACKAGE_NAME)) {
						val packageName = bundle.getString(RESULT_KEY_PACKAGE_NAME)
						if (packageName != null && onSelected != null)
							onSelected(packageName)
					}
				}
				// Showing through target.childFragmentManager makes that manager this dialog's
				// parentFragmentManager, which is where init posts the result.
				show(target.childFragmentManager, mTag)
			}
		}

		private fun newInstance() = AppSelectDialogFragment()
	}

	private val mTag: String = this::class.java.name

	private lateinit var mAdapter: AppListAdapter

	private var mFetchJob: Job? = null

	private val mTextWatcher: TextWatcher = object : TextWatcher {
		override fun beforeTextChanged(
			s: CharSequence,
			start: Int,
			count: Int,
			after: Int
		) {}

		override fun onTextChanged(
			s: CharSequence,
			start: Int,
			before: Int,
			count: Int
		) {
			// The adapter is lateinit and only exists after init, so text changes before then are
			// skipped.
			if (::mAdapter.isInitialized)
				mAdapter.filter.filter(s)
		}

		override fun afterTextChanged(s: Editable) {}
	}

	class AppListAdapter(context: Context, data: List<App.AppInfo>) :
		ArrayAdapter<App.AppInfo>(context, 0, data) {
		/**
		 * Recycled rows reuse convertView and the ViewHolder kept in its tag, so findViewById runs
		 * once per inflated row.
		 */
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val (view, holder) = if (convertView == null) {
				val v = LayoutInflater.from(parent.context)
					.inflate(R.layout.list_view_item_app, parent, false)
				val h = ViewHolder(
					label = v.findViewById(R.id.tv_app_name),
					icon = v.findViewById(R.id.iv_app_icon)
				)
				v.tag = h
				v to h
			} else {
				convertView to (convertView.tag as ViewHolder)
			}

			// getItem reads the filtered list, so positions refer to what is shown now.
			getItem(position)?.let { appInfo ->
				holder.icon.setImageDrawable(appInfo.icon)
				holder.label.text = appInfo.label
			}

			return view
		}

		data class ViewHolder(val label: TextView, val icon: ImageView)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		super.onCreateDialog(savedInstanceState)

		// Throws if mContext is null when the dialog is built.
		val context = mContext!!

		@SuppressLint("InflateParams")
		val rootView =
			(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
				.inflate(R.layout.fragment_dialog_app_select, null)

		val dialog = AlertDialog.Builder(context)
			.setView(rootView)
			.setNegativeButton(R.string.cancel) { _, _ -> dismiss() }
			.create()

		// The dialog is returned at once with a progress view, and the list is filled later when
		// fetch resolves.
		showProgress(rootView, R.id.progress)
		fetch(
			resolve = {
				init(rootView)
				hideProgress(rootView, R.id.progress)
			},
			reject = { _ ->
				dismiss()
			}
		)

		return dialog
	}

	override fun onDestroy() {
		Helper.cancelJobIfNeeded(mFetchJob)

		super.onDestroy()
	}

	private fun fetch(
		resolve: (() -> Unit)? = null,
		reject: ((Throwable) -> Unit)? = null
	) {
		// Cancelling the previous job keeps at most one load running for this dialog.
		Helper.cancelJobIfNeeded(mFetchJob)

		// This scope is not bound to any lifecycle, so the cancel in onDestroy is what stops a
		// pending load.
		mFetchJob = CoroutineScope(Dispatchers.Default).launch {
			try {
				App.load()
				// Callbacks run on Main because they touch views and dismiss the dialog.
				launch(coroutineContext + Dispatchers.Main) { resolve?.invoke() }
			} catch (e: Exception) {
				Log.e(mTag, e.message, e)
				FirebaseCrashlytics.getInstance().recordException(e)

				// On failure the dialog is dismissed and a long toast reports it.
				launch(coroutineContext + Dispatchers.Main) {
					reject?.invoke(e)
					Toast.makeText(mContext, R.string.failed_to_fetch_data, Toast.LENGTH_LONG)
						.show()
				}
			}
		}
	}

	private fun init(view: View) {
		// If the context is gone, no adapter is built and the progress view stays hidden only if
		// resolve continues.
		val context = mContext ?: return

		mAdapter = AppListAdapter(context, App.list())
		val listView = view.findViewById<ListView>(R.id.lv_apps)
		listView?.run {
			adapter = mAdapter
			onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
				mAdapter.getItem(position)?.let { appInfo ->
					parentFragmentManager.setFragmentResult(
						REQUEST_KEY,
						bundleOf(RESULT_KEY_PACKAGE_NAME to appInfo.packageName)
					)
					dismiss()
				}
			}
		}

		val editText = view.findViewById<TextInputEditText>(R.id.te_filter_text)
		editText.addTextChangedListener(mTextWatcher)
		// Applies any text already in the field, so the list matches it from the start; empty text
		// shows every entry.
		mAdapter.filter.filter(editText.text)
	}
}
