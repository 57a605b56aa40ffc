/*
 * Checks the refresh-data section. Each refresh button fetches one content type from stubbed
 * answers and reports category and item counts through the fetched string, and the all button
 * reports the summed counts. connect must run first, since it sets the connection on both the SDK
 * and AppState and then opens the section. An M3U login relabels the live button and hides the all
 * button, and a failed all refresh leaves no live content stored.
 */
package com.alletec.player

import android.view.View
import android.widget.TextView
import com.alletec.player.utils.AppState
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.PSConnection
import com.purple.purplesdk.sdknums.PSLoginType
import com.purple.purplesdk.sdknums.PSPlaylistType
import com.purple.purplesdk.sdknums.PSStreamType
import com.zuapp.zuplay.oficial.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RefreshDataTest : AppTest() {
    private fun connect(connection: PSConnection) {
        PurpleSDK.connection = connection
        AppState.updateConnection(connection)
        open(12)
    }

    /** Presses a refresh button and gives what the dialog reported when it closed. */
    private fun refresh(id: Int): String? {
        // The reset makes the wait below end on this press's toast, not on one left over from an
        // earlier refresh.
        ShadowToast.reset()
        screen.findViewById<View>(id).performClick()
        idleUntil { toast() != null }
        return toast()
    }

    /**
     * The first placeholder is the category count and the second is the item count.
     */
    private fun fetched(categories: Int, items: Int) = app.getString(R.string.fetched, categories, items)

    @Test
    fun eachButtonFetchesAndStoresItsTypeAndAllFetchesEveryType() {
        routes["get_live_categories"] = 200 to """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Kids"}]"""
        // Three empty objects are counted as three live streams, matching fetched(2, 3).
        routes["get_live_streams"] = 200 to "[{},{},{}]"
        routes["get_vod_categories"] = 200 to """[{"category_id":"3","category_name":"Drama"}]"""
        routes["get_vod_streams"] = 200 to "[{}]"
        routes["get_series_categories"] = 200 to "[]"
        routes["get_series"] = 200 to "[{},{}]"
        // The guide gives no categories and counts its two programme elements as items, so it
        // reports fetched(0, 2).
        routes["/xmltv.php"] = 200 to "<tv><programme start=\"1\"/><programme start=\"2\"/></tv>"
        connect(PSConnection(domainUrl = serve(), username = "u", password = "p"))
        assertEquals(fetched(2, 3), refresh(R.id.layoutRefreshLiveTv))
        assertEquals(listOf("News", "Kids"), PurpleSDK.db.content(PSStreamType.LIVE)!!.categories.map { it.category_name })
        assertEquals(fetched(0, 2), refresh(R.id.layoutRefreshEpg))
        assertEquals(fetched(1, 1), refresh(R.id.layoutRefreshMovie))
        assertEquals(fetched(0, 2), refresh(R.id.layoutRefreshSeries))
        // All sums live, movie and series: categories 2 + 1 + 0 = 3, and items 3 + 1 + 2 = 6, plus
        // the 2 guide programmes, giving 8.
        assertEquals(fetched(3, 8), refresh(R.id.layoutRefreshAll))
        assertEquals("REFRESH_DATA" to "ALL", PurpleSDK.countly.events.last())
    }

    @Test
    fun m3uLoginRefreshesItsPlaylistAndGuide() {
        val base = serve()
        // The playlist header points at the guide on the same server. Two group-title values give
        // two categories, and three entries give three items.
        routes["/list.m3u"] = 200 to "#EXTM3U url-tvg=\"$base/guide.xml\"\n#EXTINF:-1 group-title=\"News\",A\nhttp://a\n" +
            "#EXTINF:-1 group-title=\"News\",B\nhttp://b\n#EXTINF:-1 group-title=\"Sport\",C\nhttp://c\n"
        routes["/guide.xml"] = 200 to "<tv><programme start=\"1\"></programme></tv>"
        connect(PSConnection(PSLoginType.M3U, PSPlaylistType.M3U, "$base/list.m3u"))
        assertEquals(app.getString(R.string.refresh_m3u_playlist), screen.findViewById<TextView>(R.id.txtRefreshLiveTv).text)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutRefreshAll).visibility)
        assertEquals(fetched(2, 3), refresh(R.id.layoutRefreshLiveTv))
        assertEquals(fetched(0, 1), refresh(R.id.layoutRefreshEpg))
    }

    @Test
    fun serverErrorIsReportedAndNothingHalfStored() {
        // Only the live routes are stubbed, so the all refresh meets unstubbed routes. The assert
        // below expects live content to stay unstored even though its own routes answer.
        routes["get_live_categories"] = 200 to "[]"
        routes["get_live_streams"] = 200 to "[]"
        connect(PSConnection(domainUrl = serve()))
        assertEquals(app.getString(R.string.fetch_failed), refresh(R.id.layoutRefreshAll))
        assertNull(PurpleSDK.db.content(PSStreamType.LIVE))
    }
}
