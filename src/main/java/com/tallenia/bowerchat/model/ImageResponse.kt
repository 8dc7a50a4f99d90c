/*
 * Image record linking a message and its sender and recipient identifiers to the stored names and
 * paths of an image and its thumbnail.
 */
package com.tallenia.bowerchat.model

data class ImageResponse(
    val _id: String,
    val __v: String,
    val messageId: String,
    val fromJId: String,
    val toJId: String,
    val imageName: String,
    val imagePath: String,
    val createdAt: Long,
    val thumbnailName: String,
    val thumbnailPath: String
){
    companion object{
        /**
         * Builds a new placeholder on each call: only _id carries text, "empty", every other
         * string is blank and createdAt is 0.
         */
        fun Empty():ImageResponse{
            return ImageResponse(
                _id = "empty",
                __v = "",
                messageId = "",
                fromJId = "",
                toJId = "",
                imageName = "",
                imagePath = "",
                createdAt = 0,
                thumbnailName = "",
                thumbnailPath = ""
            )
        }
    }
}
