/*
 * Logs in to the contact through the companion, using the password state's value as read at call
 * time.
 */
package com.evdetra.otaworkbench.ui

import androidx.compose.runtime.MutableState

import com.evdetra.otaworkbench.MCContact
import com.evdetra.otaworkbench.MeshCoreCompanion

internal suspend fun loginContact(
    ble: MeshCoreCompanion,
    contact: MCContact,
    passwordState: MutableState<String>,
) {
    ble.login(contact, passwordState.value)
}
