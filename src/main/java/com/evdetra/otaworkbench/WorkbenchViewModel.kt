/*
 * Shares one Console between MeshCoreCompanion and OtaUploader, both built with the application
 * context and viewModelScope.
 */
package com.evdetra.otaworkbench

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

class WorkbenchViewModel(app: Application) : AndroidViewModel(app) {
    val console = Console()
    val ble = MeshCoreCompanion(app.applicationContext, console, viewModelScope)
    val wifi = OtaUploader(app.applicationContext, console, viewModelScope)
}
