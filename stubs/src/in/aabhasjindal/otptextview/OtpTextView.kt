// Stands in for aabhasjindal's OtpTextView (library not served): one field for a numeric code of 6 digits.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

class OtpTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {

    var otpListener: OTPListener? = null

    /**
     * The length is fixed at 6 whatever the layout says, unlike the library's view, where the
     * number of digits is set in the layout.
     */
    private val otpLength = 6

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(otpLength))
        setEms(otpLength)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                otpListener?.onInteractionListener()
                if (s.length == otpLength) otpListener?.onOTPComplete(s.toString())
            }
        })
    }

    fun requestFocusOTP() {
        requestFocus()
    }

    fun setOTP(otp: String) {
        setText(otp)
    }
}
