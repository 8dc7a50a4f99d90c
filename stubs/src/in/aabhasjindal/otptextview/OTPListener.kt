// Stands in for aabhasjindal's OTPListener (library not served): told of every edit and of a complete code.
package `in`.aabhasjindal.otptextview

interface OTPListener {
    fun onInteractionListener()
    fun onOTPComplete(otp: String)
}
