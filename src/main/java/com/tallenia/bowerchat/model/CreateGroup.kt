/*
 * Group record whose name, picture, users and admins can be reassigned, but not its identifiers.
 */
package com.tallenia.bowerchat.model

data class CreateGroup(
    var name: String,
    var groupPicUrl: String?,
    val createdAt: Long,
    val groupJID: String,
    var groupUsers: String,
    var admins: String,
    val _id: String
)
