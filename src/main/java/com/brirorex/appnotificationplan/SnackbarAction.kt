package com.brirorex.appnotificationplan

import android.view.View

/**
 * Snackbarに表示するアクション情報
 */
data class SnackbarAction(
        /**
         * リソースID
         */
        val labelId: Int,
        /**
         * クリック時に実行するイベント
         */
        val listener: ((View) -> Unit)?
)
