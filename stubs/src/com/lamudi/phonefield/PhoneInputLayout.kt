// Stand-in for phonefield's PhoneInputLayout (com.lamudi.phonefield): a phone number field, checked and put in international form by the framework's PhoneNumberUtils.
package com.lamudi.phonefield

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import java.util.Locale

class PhoneInputLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val editText = EditText(context).apply { inputType = InputType.TYPE_CLASS_PHONE }
    private var country = Locale.getDefault().country

    init {
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** iso is a two-letter country code ("tr"), used for numbers typed without "+" and a country code. */
    fun setDefaultCountry(iso: String) {
        country = iso.toUpperCase(Locale.ROOT)
    }

    val isValid: Boolean
        get() = internationalNumber() != null

    /** The number in international form ("+905321234567"), or as typed when it is not valid. */
    val phoneNumber: String
        get() = internationalNumber() ?: editText.text.toString()

    private fun internationalNumber(): String? =
        PhoneNumberUtils.formatNumberToE164(editText.text.toString(), country)
}
