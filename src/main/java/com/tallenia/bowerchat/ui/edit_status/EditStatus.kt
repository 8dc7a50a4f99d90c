package com.tallenia.bowerchat.ui.edit_status

/**
 * One preset status row; isSelected marks the one in use.
 */
class EditStatus(val statusName: String) {
    var isSelected = false
}
