/*
 * Marks the given ad view holder as loaded once its ad finishes loading.
 */
package com.brirorex.appnotificationplan.fragment

import com.google.android.gms.ads.AdListener

internal class AdLoadedListener(private val holder: PlanListFragment.AdViewHolder) : AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()
        holder.isLoaded = true
    }

}
