/*
 * A text list of VPN servers, labelled country then city in parentheses.
 */
package adapters

import com.purple.purplesdk.sdkmodels.VPN

class VpnAdapter(list: ArrayList<VPN>, onClick: (VPN) -> Unit) :
    TextListAdapter<VPN>(list, { it.country + " (" + it.city + ")" }, onClick)
