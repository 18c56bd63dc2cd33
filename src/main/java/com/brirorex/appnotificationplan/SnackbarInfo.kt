package com.brirorex.appnotificationplan

/**
 * Snackbarに表示する情報
 */
data class SnackbarInfo(
        /**
         * メッセージのリソースID
         */
        val messageId: Int,

        /**
         * アクション情報
         */
        val actions: List<SnackbarAction>? = null,

        /**
         * Snackbarの表示時間
         */
        val duration: Int = 5000
)
