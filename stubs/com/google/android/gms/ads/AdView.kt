// Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt here): a plain placeholder with
// the word "Ad" that reports every load to its listener as loaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    var adListener: AdListener? = null

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    fun loadAd(request: AdRequest) {
        adListener?.onAdLoaded()
    }
}
