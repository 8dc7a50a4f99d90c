// Stand-in for quickpermissions_kotlin's QuickPermissionsOptions: what runWithPermissions does when a permission is refused.
package com.livinglifetechway.quickpermissions_kotlin.util

/**
 * A refusal that may be asked again calls rationaleMethod, or else shows rationaleMessage (in a
 * dialog that asks again when handleRationale is true, else in a toast). A permanent refusal calls
 * permanentDeniedMethod, or else shows permanentlyDeniedMessage in a toast.
 */
class QuickPermissionsOptions(
    var handleRationale: Boolean = false,
    var rationaleMessage: String = "",
    var permanentlyDeniedMessage: String = "",
    var rationaleMethod: (() -> Unit)? = null,
    var permanentDeniedMethod: (() -> Unit)? = null
)
