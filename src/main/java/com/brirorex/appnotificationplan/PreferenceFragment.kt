package com.brirorex.appnotificationplan

import androidx.preference.PreferenceFragmentCompat

/**
 * 設定画面フラグメントの基底クラス
 */
abstract class PreferenceFragment : PreferenceFragmentCompat()
