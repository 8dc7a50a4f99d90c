/*
 * Payload wrapper that gives each message holder its ChatItems host.
 */
package com.tallenia.bowerchat.ui.chat.adapter.base

class ChatPayload (
    val chatItems: ChatItems)
