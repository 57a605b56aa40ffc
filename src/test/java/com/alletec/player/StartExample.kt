/*
 * Builds a launch intent from system properties, creates the activity through Robolectric, then
 * moves the main looper forward in small steps. Between steps, background threads get real time to
 * run, and the intro video is ended by hand. Only after that time has passed does it walk the
 * visible views, read the next started activity and draw the window. Texts and the next screen
 * therefore reflect the state after start.seconds of app time, not right after setup.
 */
package com.alletec.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.alletec.player.activities.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: does the host's part. Launches the manifest's launcher activity, or the activity named by
 * `-Dstart.activity=CLASS` with `-Dstart.extras=key=value,...` (ints and booleans as such), lets it run for
 * `-Dstart.seconds` (plays the intro video to its end), then prints the texts on screen and the next screen
 * opened, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class StartExample {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("start.activity")
        val intent = if (name == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, name)
        // Entries without "=" are dropped, and limit 2 keeps everything after the first "=" as the
        // value, so "id=7,tv=true,q=a=b" puts Int 7, Boolean true and String "a=b". Only lowercase
        // true or false become Booleans; "True" stays a String.
        System.getProperty("start.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            val (key, value) = it.split("=", limit = 2)
            when {
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        if (name == null) assertEquals(SplashActivity::class.java, activity.javaClass)
        val seconds = System.getProperty("start.seconds", "3").toInt()
        // Each step idles the main looper by 100 ms of Robolectric's clock, so the default of 3
        // seconds gives 30 steps and 3 s of app time. The 20 ms real sleep lets background threads
        // post their results in between.
        for (step in 0 until seconds * 10) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Robolectric plays no video, so at step 5 (600 ms in) each visible VideoView's
            // completion listener is called with a null player. A VideoView with no listener is
            // skipped by the safe call.
            if (step == 5) visible(activity.window.decorView).filterIsInstance<VideoView>()
                .forEach { shadowOf(it).onCompletionListener?.onCompletion(null) }
        }
        println("Screen ${activity.javaClass.simpleName} shows:")
        visible(activity.window.decorView).filterIsInstance<TextView>().filter { it.text.isNotBlank() }
            .forEach { println("  " + it.text) }
        // nextStartedActivity removes the intent it returns, so it is read only once; "none" means
        // nothing was started.
        println("Next screen: " + (shadowOf(app).nextStartedActivity?.component?.shortClassName ?: "none"))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Depth-first, with each parent before its children in child order. A view that is not VISIBLE
     * drops its whole subtree, even children that are VISIBLE themselves.
     */
    private fun visible(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())
}
