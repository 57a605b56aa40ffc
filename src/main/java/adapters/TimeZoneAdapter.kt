/*
 * A text list of time zones, labelled name, dash, GMT time.
 */
package adapters

import com.alletec.player.models.SpinnerModel

class TimeZoneAdapter(list: ArrayList<SpinnerModel>, onClick: (SpinnerModel) -> Unit) :
    TextListAdapter<SpinnerModel>(list, { it.gmtName + "-" + it.gmttime }, onClick)
