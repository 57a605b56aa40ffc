package analytics

import com.purple.purplesdk.sdkcore.PurpleSDK

/** Records an analytics event that has no segment. */
fun PurpleSDK.Countly.recordEvent(key: String) = recordEvent(key, "")
