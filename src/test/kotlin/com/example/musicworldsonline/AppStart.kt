/*
 * Boots the package's launcher activity under Robolectric with native graphics, prints its title,
 * loaded URL and menu titles, and saves a PNG of the window. The activity class comes from the
 * launch intent, so whatever the manifest marks as launcher is run. The main looper is idled
 * before any view is read, so work posted during setup has already run.
 */
package com.example.musicworldsonline

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Starts the app with Robolectric as its host (see README): not part of the test run.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, resume and visible, which gives the
        // decor view a laid-out size.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        val webView = root.findViewById<WebView>(R.id.webView)
        // The menu is read from AppCompat's action bar Toolbar, so this needs an action bar theme.
        val menu = root.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        println("Activity: ${type.name}")
        println("Title: ${activity.title}")
        println("WebView URL: ${shadowOf(webView).lastLoadedUrl}")
        println("Menu: ${(0 until menu.size()).joinToString { menu.getItem(it).title.toString() }}")

        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        // The path is relative to the directory the test runs in.
        val file = File("target/start.png")
        file.outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
