/*
 * Builds, on first use, a process-wide map from package name to AppInfo for every activity that
 * answers the launcher main intent, and lets callers look up, list and preload entries. Each
 * AppInfo reads its package name, label and icon from its ResolveInfo only when first asked and
 * caches each one, so load simply warms those caches. list sorts by label, which itself loads
 * every label. get fails for unknown packages, while getAlternative turns empty or unknown names
 * into placeholder entries flagged notFound.
 */
package com.brirorex.appnotificationplan.lib

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import com.brirorex.appnotificationplan.Application
import com.brirorex.appnotificationplan.R

object App {

    /**
     * The primary constructor builds placeholders from given values; the ResolveInfo constructor
     * leaves every field null so the getters fill them lazily.
     */
    class AppInfo(
        private var _packageName: String? = null,
        private var _label: String? = null,
        private var _icon: Drawable? = null,
        val notFound: Boolean = false
    ) {

        companion object {
            /**
             * Fallback for entries whose ResolveInfo gives no icon, including placeholders built
             * with a null icon.
             */
            private val defaultIcon: Drawable? = ResourcesCompat.getDrawable(Application.applicationContext.resources, R.drawable.ic_app_monochrome, null)
        }

        private var _resolveInfo: ResolveInfo? = null

        constructor(resolveInfo: ResolveInfo) : this() {
            _resolveInfo = resolveInfo
        }

        val packageName: String
            /**
             * Without activityInfo this returns "" and leaves the field null, so the lookup is
             * retried on the next call.
             */
            @Synchronized get() {
                if (_packageName == null) {
                    _packageName = _resolveInfo?.activityInfo?.packageName
                }
                return _packageName ?: ""
            }

        val label: String
            @Synchronized get() {
                if (_label == null) {
                    _label = _resolveInfo?.loadLabel(Application.applicationContext.packageManager).let { it as String }
                }
                return _label ?: ""
            }

        val icon: Drawable
            @Synchronized get() {
                if (_icon == null) {
                    _icon = _resolveInfo?.loadIcon(Application.applicationContext.packageManager) ?: defaultIcon
                }
                // Throws only when both the ResolveInfo icon and the default drawable are null.
                return _icon ?: throw RuntimeException("Drawable is null")
            }

        @Synchronized
        fun load(): Boolean {
            packageName
            label
            icon
            return isLoaded()
        }

        fun isLoaded(): Boolean {
            return _packageName != null && _label != null && _icon != null
        }

        override fun toString(): String {
            return label
        }
    }

    private val DEFAULT_ICON_RESOURCE_ID = R.drawable.ic_app_monochrome

    private var mCache: Map<String, AppInfo>? = null
    /**
     * Counts calls to load; its parity picks the walk order below.
     */
    private var mLoadCalledCount: Int = 0

    @Synchronized
    private fun map(): Map<String, AppInfo> {
        // Built once under the object lock; an app with several launcher activities keeps only the
        // last one, because toMap keeps the last value for a duplicate key.
        if (mCache == null) {
            val pm = Application.applicationContext.packageManager
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            mCache = pm.queryIntentActivities(intent, 0).map {
                it.activityInfo.packageName to AppInfo(it)
            }.toMap()
        }
        return mCache!!
    }

    /**
     * アプリ情報を読み込む。
     *
     * @param packageNames パッケージ名リスト。指定した場合、そのリストを処理する。
     */
    fun load(packageNames: List<String>? = null) {
        // 現在のカウントを保持する。
        var count = 0
        // クリティカルセクションを実行する。
        synchronized (this) {
            // 現在のカウントを取得する。
            count = mLoadCalledCount
            // カウントを加算する。
            mLoadCalledCount++
        }
        // シーケンスを取得する。
        var seq: Sequence<String>
        // パッケージ一覧が渡されていたらそれを処理する。
        if (packageNames != null) {
            // 渡されたリストを使用する。
            seq = packageNames.asSequence()
        } else {
            // パッケージ一覧の取得シーケンスをもとに登録する。
            seq = list().asSequence().map { it.packageName }.distinct()
            // 偶数回目の場合は逆順にする。
            if (count % 2 == 0) {
                // Calls numbered 0, 2, 4 walk the label order backwards and 1, 3, 5 walk it
                // forwards, so two concurrent calls start from opposite ends.
                seq = seq.toList().reversed().asSequence()
            }
        }
        // 用意したシーケンスの情報を元に取得する。
        val map = map()
        // Names not in the map are skipped, and entries already loaded by an overlapping call are
        // not loaded again.
        seq.forEach {
            val info = map[it]
            if (info != null) {
                if (info.isLoaded()) return@forEach
                info.load()
            }
        }
    }

    /**
     * ラベル順に並べたアプリ情報一覧を返す。
     *
     * @return アプリ情報一覧リスト
     */
    fun list(): List<AppInfo> {
        // Sorting reads every label, so the first call loads each label through the package
        // manager.
        return map().asSequence().map { it.value }.sortedBy { it.label }.toList()
    }

    /**
     * パッケージ名に対するアプリ情報を返す。
     *
     * @param packageName パッケージ名文字列
     * @return パッケージ名に対するアプリ情報
     * @exception NullPointerException パッケージ名に対するアプリ情報が存在しなかった場合
     */
    fun get(packageName: String): AppInfo {
        // The !! throws NullPointerException for a package missing from the map, which
        // getAlternative catches.
        return map()[packageName]!!
    }

    /**
     * アプリ情報マップから文字列をキーに情報を取得し、その値に応じた代替値を返す。
     *
     * パッケージ名文字列が空文字列の場合、Application.getString(R.string.unselected)を名前とし、デフォルトアイコンを設定したインスタンスを返す。
     * パッケージ名に対するアプリが見つからない場合、Application.getString(R.string.not_installed)を名前とし、デフォルトアイコンを設定したインスタンスを返す。
     *
     * @param packageName パッケージ名の文字列
     */
    fun getAlternative(packageName: String): AppInfo {
        // まず明示的にアプリケーションコンテキストを取得する。
        val appContext = Application.applicationContext
        // パッケージ名文字列が空文字列の場合は「選択無し」の値を返す。
        if (packageName.isEmpty()) {
            // The null icon makes the icon getter return the default drawable, and packageName
            // returns "" for this entry.
            return AppInfo(packageName, appContext.getString(R.string.unselected), null, true)
        }
        // 渡された文字列をキーとして情報マップから取得を試みる。
        return try {
            get(packageName)
        } catch (e: Exception) {
            // 取得できなかった場合は「取得できなかった」インスタンスを返す。
            AppInfo(packageName, appContext.getString(R.string.not_installed), null, true)
        }
    }
}
