// Stand-in for quickpermissions_kotlin (com.livinglifetechway.quickpermissions_kotlin): asks for runtime permissions through a headless fragment and runs the block once all are granted.
package com.livinglifetechway.quickpermissions_kotlin

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions

/**
 * Runs callback at once (and returns its result) when every permission is already granted.
 * Otherwise asks for them, returns null, and runs callback later if the user grants them all.
 * The receiver must be a FragmentActivity.
 */
fun <T> Context.runWithPermissions(
    vararg permissions: String,
    options: QuickPermissionsOptions = QuickPermissionsOptions(),
    callback: () -> T
): Any? {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        return callback()
    }
    val fragment = QuickPermissionsFragment()
    fragment.permissions = arrayOf(*permissions)
    fragment.options = options
    fragment.onGranted = { callback() }
    (this as FragmentActivity).supportFragmentManager.beginTransaction().add(fragment, "quick_permissions").commit()
    return null
}

class QuickPermissionsFragment : Fragment() {
    lateinit var permissions: Array<String>
    lateinit var options: QuickPermissionsOptions
    lateinit var onGranted: () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across configuration changes; one restored after the process died has lost its
        // callbacks and just leaves.
        retainInstance = true
        if (savedInstanceState == null) {
            requestPermissions(permissions, 1)
        } else {
            requireFragmentManager().beginTransaction().remove(this).commit()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val activity = requireActivity()
        // An interrupted request comes back with no results and counts as refused.
        val denied = this.permissions.filter { grantResults.getOrNull(permissions.indexOf(it)) != PackageManager.PERMISSION_GRANTED }
        val permanently = denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        requireFragmentManager().beginTransaction().remove(this).commit()
        when {
            denied.isEmpty() -> onGranted()
            permanently -> options.permanentDeniedMethod?.invoke() ?: toast(activity, options.permanentlyDeniedMessage)
            options.rationaleMethod != null -> options.rationaleMethod?.invoke()
            options.handleRationale -> AlertDialog.Builder(activity)
                .setMessage(options.rationaleMessage)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    activity.runWithPermissions(*this.permissions, options = options) { onGranted() }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            else -> toast(activity, options.rationaleMessage)
        }
    }

    private fun toast(context: Context, message: String) {
        if (message.isNotEmpty()) Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
