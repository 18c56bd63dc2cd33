/*
 * Inflates the settings screen from an XML resource and keeps its battery_optimization switch in
 * step with whether the system exempts this app from battery optimizations. On API 23 and above,
 * tapping the switch does not toggle it; instead it opens the system settings screen, and when
 * that screen returns, the switch is re-read from PowerManager. Below API 23 the switch is hidden.
 * The fragment observes Dispatcher from onCreatePreferences until onDestroyView.
 */
package com.brirorex.appnotificationplan.fragment

import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat

import com.brirorex.appnotificationplan.Application
import com.brirorex.appnotificationplan.R
import com.brirorex.appnotificationplan.lib.Dispatcher

import java.util.Observable
import java.util.Observer

class PreferenceFragment: com.brirorex.appnotificationplan.PreferenceFragment(), Observer {
    private lateinit var mIsIgnoringBatteryOptimizations: SwitchPreferenceCompat

    /**
     * Registered when the fragment is constructed, because the Activity Result API requires
     * registration before the fragment starts. The callback ignores the result and re-queries the
     * real exemption state.
     */
    private val batteryOptimizationsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        setIsIgnoringBatteryOptimizations()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference, rootKey)

        val preference = findPreference<Preference>("battery_optimization") as? SwitchPreferenceCompat
        // Fails fast if the XML lacks this key or it is not a switch.
        mIsIgnoringBatteryOptimizations = preference ?: throw RuntimeException("battery_optimization Not Found")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setIsIgnoringBatteryOptimizations()
            mIsIgnoringBatteryOptimizations.setOnPreferenceChangeListener { _, _ ->
                val pmIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                batteryOptimizationsLauncher.launch(pmIntent)
                // Returning false rejects the toggle, so only setIsIgnoringBatteryOptimizations
                // ever changes the checked state.
                false
            }
        } else {
            mIsIgnoringBatteryOptimizations.isVisible = false
        }

        Dispatcher.addObserver(this)
    }

    override fun onDestroyView() {
        // Unregisters before super so that Dispatcher holds no reference to this fragment once its
        // view is gone.
        Dispatcher.deleteObserver(this)
        super.onDestroyView()
    }

    private fun setIsIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Queries this app's package through the application context.
            val context = Application.applicationContext
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            mIsIgnoringBatteryOptimizations.isChecked = pm.isIgnoringBatteryOptimizations(context.packageName)
        }
    }

    override fun update(o: Observable?, arg: Any?) {
    }
}
