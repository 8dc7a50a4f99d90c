/*
 * Declares the Retrofit contract for the chat backend, where each method maps to one POST path and
 * Retrofit builds the request from the annotations: fields go into a form-encoded or multipart
 * body, and headers are set per call. Most methods take the same two header values, a session
 * token for x-access-token and a key for authorization, and nothing here stores them, so callers
 * pass both on every call. Methods returning Observable or Flowable need an RxJava call adapter on
 * the Retrofit instance and send when subscribed. Methods returning Call send only when execute or
 * enqueue is invoked, which is why several paths come in an Rx and a Sync pair.
 */
package com.tallenia.bowerchat.network

import com.tallenia.bowerchat.model.BaseResponse
import com.tallenia.bowerchat.model.BaseResponseMessage
import com.tallenia.bowerchat.model.BaseResult
import com.tallenia.bowerchat.model.CreateGroup
import com.tallenia.bowerchat.model.ImageResponse
import com.tallenia.bowerchat.model.LastSeen
import com.tallenia.bowerchat.model.OtpVerification
import com.tallenia.bowerchat.model.RefreshTokenResponse
import com.tallenia.bowerchat.model.SmsVerification
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.model.UserListResponse

import io.reactivex.Flowable
import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface RestApi {

    /**
     * Posts the received code together with j_id and phone number. Like sendSmsRequest and
     * refreshToken, it sends only the authorization header and no x-access-token.
     */
    @FormUrlEncoded
    @POST("user/v1/check_verification")
    fun verifySms(@Field("j_id") jID: String, @Field("code") smsCode: String, @Field("phone_number") phone_number: String, @Header("authorization") apiKey: String): Observable<OtpVerification>

    /**
     * type is sent as given, with no check on this side, so the caller decides its value.
     */
    @FormUrlEncoded
    @POST("user/v1/send_verification")
    fun sendSmsRequest(@Field("j_id") jID: String, @Field("phone_number") phoneNumber: String, @Field("type") type: String, @Header("authorization") apiKey: String): Observable<SmsVerification>

    /**
     * Registration sends both header values, so a session token must already be held before this
     * is called.
     */
    @FormUrlEncoded
    @POST("user/v1/register")
    fun userRegister(@Field("user_name") userName: String, @Field("phone_number") phoneNumber: String, @Field("xmpp") xmpp: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<BaseResponse<User>>

    /**
     * Every map entry becomes one form field, and non-string values are sent as their toString
     * text. The value wildcard is suppressed so the Java signature Retrofit reflects on reads
     * Map<String, Object>.
     */
    @FormUrlEncoded
    @POST("user/v1/push_notification_content_available")
    fun sendPushNotification(@FieldMap map: Map<String, @JvmSuppressWildcards Any>, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<Any>

    /**
     * Same path and body as sendPushNotification, but it returns a Call that the caller runs
     * itself, for example with execute on a background thread.
     */
    @FormUrlEncoded
    @POST("user/v1/push_notification_content_available")
    fun sendPushNotificationSync(@FieldMap map: Map<String, @JvmSuppressWildcards Any>, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Returns a Call rather than an Observable, so the caller can run it inline with execute. It
     * needs only j_id and the authorization key.
     */
    @FormUrlEncoded
    @POST("user/v1/refresh_token")
    fun refreshToken(@Field("j_id") jID: String, @Header("authorization") apiKey: String): Call<RefreshTokenResponse>

    /**
     * Posts to the same path as sendPushNotification with an identical signature. The two differ
     * only in name.
     */
    @FormUrlEncoded
    @POST("user/v1/push_notification_content_available")
    fun sendPushNotificationContentAvailable(@FieldMap map: Map<String, @JvmSuppressWildcards Any>, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<Any>

    @FormUrlEncoded
    @POST("user/v1/push_notification_content_available")
    fun sendPushNotificationContentSync(@FieldMap map: Map<String, @JvmSuppressWildcards Any>, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Looks up another user by j_id. The result is wrapped in BaseResult, not the BaseResponse
     * used by userRegister.
     */
    @FormUrlEncoded
    @POST("user/v1/get_user_info")
    fun getUserInformation(@Field("j_id") jId: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<BaseResult<User>>

    @FormUrlEncoded
    @POST("user/v1/get_user_info")
    fun getUserInformationSync(@Field("j_id") jId: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<BaseResult<User>>

    /**
     * Posts to set_user_info. Each set method here sends a different subset of fields to that same
     * path, and this one sends only profilePictureURL.
     */
    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserInformationProfilePicture(@Field("profilePictureURL") profilePictureURL: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<@JvmSuppressWildcards Any>

    /**
     * The flag is an Int and is form-encoded as its decimal text, so 1 is sent as "1". Call<Void>
     * means the response body is not converted.
     */
    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserInformationShowlastSeenEnabled(@Field("lastSeenEnabled") lastSeenEnabled: Int, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Void>

    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserInformationShowStatus(@Field("showStatus") showStatus: Int, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Void>

    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserInformationShowProfilePicture(@Field("showProfilePicture") showProfilePicture: Int, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Void>

    /**
     * expireDate is a Long, sent as decimal text, alongside the isPremium flag as an Int.
     */
    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserPremiumStatus(@Field("expireDate") expireDate: Long, @Field("isPremium") isPremium: Int, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserStatus(@Field("status") status: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    @POST("message/v1/upload_file")
    @Multipart
    fun uploadFile(@Part file: MultipartBody.Part, @Part("file_extension") extension: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<BaseResponse<ImageResponse>>

    @POST("message/v1/upload_file")
    @Multipart
    @Headers("CONNECT_TIMEOUT:30000", "READ_TIMEOUT:30000", "WRITE_TIMEOUT:30000")
    fun uploadFileSync(@Part file: MultipartBody.Part, @Part("file_extension") extension: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<BaseResponse<ImageResponse>>

    @POST("user/v1/delete_account")
    fun userDelete(@Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<BaseResult<String>>

    /**
     * groupUsers is a single String field, so any list of members has to be joined into one value
     * before the call. createdAt is sent as decimal text.
     */
    @FormUrlEncoded
    @POST("group/v1/createGroup")
    fun createGroup(@Field("name") groupName: String, @Field("groupPicURL") groupPictureUrL: String, @Field("createdAt") createdTime: Long, @Field("groupJID") groupJID: String, @Field("groupUsers") groupUsers: String, @Field("adminJID") adminJID: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<BaseResponseMessage<CreateGroup>>

    /**
     * Returns the same BaseResponseMessage<CreateGroup> wrapper as createGroup.
     */
    @POST("group/v1/getGroup")
    @FormUrlEncoded
    fun getGroupInformation(@Field("groupJID") groupJid: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<BaseResponseMessage<CreateGroup>>

    /**
     * phoneList is also a single String field, holding all numbers in one value.
     */
    @POST("user/v1/get_users_by_phone")
    @FormUrlEncoded
    fun getUserListSync(@Field("phoneList") phoneList: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<UserListResponse>

    @FormUrlEncoded
    @POST("group/v1/setGroupImage")
    fun setGroupImage(@Field("groupJID") groupJid: String, @Field("groupPicURL") groupPictureURL: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<@JvmSuppressWildcards Any>

    @FormUrlEncoded
    @POST("group/v1/updateGroupName")
    fun updateGroupName(@Field("groupJID") groupJid: String, @Field("name") name: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * addAdmin and changeAdmin send the same two fields (groupJID, newAdminJID) and differ only in
     * path.
     */
    @FormUrlEncoded
    @POST("group/v1/addAdmin")
    fun addAdmin(@Field("groupJID") groupJid: String, @Field("newAdminJID") newAdminJID: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    @FormUrlEncoded
    @POST("group/v1/changeAdmin")
    fun changeAdmin(@Field("groupJID") groupJid: String, @Field("newAdminJID") newAdminJID: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Names the target field removeJID, while removeFromGroup names it userJID.
     */
    @FormUrlEncoded
    @POST("group/v1/removeAdmin")
    fun removeAdmin(@Field("groupJID") groupJid: String, @Field("removeJID") removeJID: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    @FormUrlEncoded
    @POST("group/v1/removeFromGroup")
    fun removeFromGroup(@Field("groupJID") groupJid: String, @Field("userJID") userJID: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Posts to addUserToChannel, with userJID sent before groupJID in the form body.
     */
    @FormUrlEncoded
    @POST("group/v1/addUserToChannel")
    fun addUser(@Field("userJID") userJID: String, @Field("groupJID") groupJID: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * The Long value is sent as decimal text, with no unit conversion here.
     */
    @FormUrlEncoded
    @POST("user/v1/update_last_seen")
    fun updateLastSeenSync(@Field("last_seen") lastSeen: Long, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * getLastSeen and getLastSeenSync share the path and fields and differ only in return type.
     */
    @FormUrlEncoded
    @POST("user/v1/get_last_seen")
    fun getLastSeen(@Field("j_id") jId: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Observable<LastSeen>

    @FormUrlEncoded
    @POST("user/v1/get_last_seen")
    fun getLastSeenSync(@Field("j_id") jId: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<LastSeen>

    /**
     * messageAlert defaults to false, so a Kotlin caller that omits it sends messageAlert=false
     * with os and appVersion. Java callers must pass it explicitly.
     */
    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun updateUserOsAndAppVersion(@Field("os") androidOs: String, @Field("appVersion") appVersion: String, @Field("messageAlert") messageAlert: Boolean = false, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Unlike the others, this returns a Flowable. The request is sent once per subscription.
     */
    @FormUrlEncoded
    @POST("user/v1/send_invite_sms")
    fun sendInviteSms(@Field("phone_number") phoneNumber: String, @Field("message_content") messageContent: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Flowable<Any>

    /**
     * Posts to the same path as setUserPremiumStatus, but the flag field is named
     * isPremiumReminder even though the parameter is named isPremium.
     */
    @FormUrlEncoded
    @POST("user/v1/set_user_info")
    fun setUserPremiumReminderStatus(@Field("expireDate") expireDate: Long, @Field("isPremiumReminder") isPremium: Int, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * blockUser and unBlockUser take the same single j_id field and differ only in path.
     */
    @FormUrlEncoded
    @POST("user/v1/blockUser")
    fun blockUser(@Field("j_id") j_id: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    @FormUrlEncoded
    @POST("user/v1/unBlockUser")
    fun unBlockUser(@Field("j_id") j_id: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>


    /**
     * scheduleTime is a String, unlike the Long timestamps elsewhere, so any formatting happens
     * before the call. isGroupMessage is form-encoded as "true" or "false".
     */
    @FormUrlEncoded
    @POST("scheduledmessages/v1/create_ready_message")
    fun createScheduledMessage(
            @Field("from_jid") fromJid: String, @Field("to_jid") toJid: String, @Field("uid") messageId: String,
            @Field("content") content: String, @Field("schedule_time") scheduleTime: String,
            @Field("type") type: Int,
            @Field("isGroupMessage") isGroupMessage: Boolean,
            @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>


    /**
     * Addresses the message by uid. It sends a title field that createScheduledMessage does not
     * send.
     */
    @FormUrlEncoded
    @POST("scheduledmessages/v1/update_ready_message")
    fun updateScheduledMessage(@Field("uid") messageId: String, @Field("title") title: String,
                               @Field("content") content: String, @Field("schedule_time") scheduleTime: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Sends only the uid, so the message is identified by the same uid used at creation.
     */
    @FormUrlEncoded
    @POST("scheduledmessages/v1/delete_ready_message")
    fun deleteScheduledMessage(@Field("uid") messageId: String,
                               @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>

    /**
     * Sends the FCM token to the server as the fcm_token field, together with the usual two
     * headers.
     */
    @FormUrlEncoded
    @POST("user/v1/set_fcm_token")
    fun setFirebaseToken(@Field("fcm_token") firebaseToken: String, @Header("x-access-token") token: String, @Header("authorization") apiKey: String): Call<Any>
}
