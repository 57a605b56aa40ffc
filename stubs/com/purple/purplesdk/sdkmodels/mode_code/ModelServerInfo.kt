// Stand-in for the PurpleSDK IPTV SDK (not served by any registry): the code-login account data.
package com.purple.purplesdk.sdkmodels.mode_code

import com.google.gson.annotations.SerializedName

class ModelServerInfo(@SerializedName("user_info") val userInfo: UserInfo = UserInfo())

class UserInfo(val status: String? = null, @SerializedName("exp_date") val expDate: String = "")
