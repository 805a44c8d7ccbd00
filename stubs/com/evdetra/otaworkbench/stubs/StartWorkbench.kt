// The start (README: `mvn test -Dtest=StartWorkbench`): starts the stand-ins for the devices, has
// Robolectric play the phone (Bluetooth on, permissions granted) and launch MainActivity, points
// the endpoint field at the stand-in updater, then prints what the screen shows and saves a
// screenshot to target/workbench.png.
package com.evdetra.otaworkbench.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas

import com.evdetra.otaworkbench.MainActivity
import com.evdetra.otaworkbench.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartWorkbench {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        CompanionNode("MeshCore-Node", listOf(CompanionNode.Peer("OTA-Repeater", 2, "password"), CompanionNode.Peer("Alice"))).powerOn()
        RepeaterUpdater().use { updater ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            screen.type("Endpoint", updater.endpoint)
            println("${activity.getString(R.string.app_name)} is up; node 'MeshCore-Node', updater at ${updater.endpoint}, Wi-Fi stand-in ready")
            screen.texts().forEach { println("  | $it") }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/workbench.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/workbench.png")
        }
    }
}
