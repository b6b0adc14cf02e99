/*
 * Owns the channel handler and, in onCreate, gives it the application context and the window
 * manager service.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager

class MainActivity : Activity() {
    @JvmField val deviceControl = DeviceControlHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceControl.context = applicationContext
        deviceControl.store = applicationContext.getSystemService(WindowManager::class.java)
    }
}
