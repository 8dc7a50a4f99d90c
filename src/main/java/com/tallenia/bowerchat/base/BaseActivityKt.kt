/*
 * Shows two upsell dialogs that are built the same way. Each inflates a layout and wires two
 * buttons: a later button that only dismisses the dialog, and a buy button that opens a purchase
 * screen and then dismisses. AlertDialog.Builder then shows the dialog. The dialog variable is
 * declared before the listeners so the click lambdas can capture it. It is assigned after show()
 * returns, and the lambdas read it only when clicked.
 */
@file:JvmName("BaseActivityKt")

package com.tallenia.bowerchat.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.assistant.AssistantActivity
import com.tallenia.bowerchat.ui.reminder.ReminderPurchaseActivity

fun showBuyAssistantDialog(context: Context) {
    var alertDialog: Dialog? = null
    val premiumDialogView = LayoutInflater.from(context).inflate(R.layout.buy_assistant_dialog, null, false)
    premiumDialogView.findViewById<View>(R.id.later).setOnClickListener {
        alertDialog?.dismiss()
    }
    premiumDialogView.findViewById<View>(R.id.buy).setOnClickListener {
        // Opens the assistant screen in its settings mode.
        context.startActivity(AssistantActivity.getIntent(context, AssistantActivity.SETTINGS_TYPE));
        alertDialog?.dismiss()
    }
    alertDialog = AlertDialog.Builder(context).setView(premiumDialogView).show();
}

fun showBuyReminderDialog(context: Context) {
    var alertDialog: Dialog? = null
    val premiumDialogView = LayoutInflater.from(context).inflate(R.layout.buy_reminder_dialog, null, false)
    premiumDialogView.findViewById<View>(R.id.later).setOnClickListener {
        alertDialog?.dismiss()
    }
    premiumDialogView.findViewById<View>(R.id.buy).setOnClickListener {
        context.startActivity(Intent(context, ReminderPurchaseActivity::class.java))
        alertDialog?.dismiss()
    }
    alertDialog = AlertDialog.Builder(context).setView(premiumDialogView).show();
}
