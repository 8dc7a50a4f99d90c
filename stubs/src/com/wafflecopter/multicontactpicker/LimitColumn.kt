// Stand-in for multicontactpicker's LimitColumn (com.wafflecopter.multicontactpicker): which contacts the picker lists.
package com.wafflecopter.multicontactpicker

enum class LimitColumn {
    /** Every contact. */
    NONE,
    /** Only contacts with a phone number. */
    PHONE
}
