/*
 * Marks the selected support case as closed on the server, then clears the selection and open
 * thread and bumps the refresh counter so views reload. Errors go to the error text, and busy is
 * reset either way.
 */
package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

private suspend fun closeCustomerCase(
  api: ServiceApi,
  product: Product,
  selected: MutableState<String>,
  thread: MutableState<JSONObject?>,
  refresh: MutableIntState,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    // Each call builds a new random requestKey, so a retry after a failure sends a different key.
    api.request(
      product,
      "/support/${selected.value}/status",
      JSONObject().put("status", "closed").put("requestKey", UUID.randomUUID().toString()),
    )
    selected.value = ""
    thread.value = null
    refresh.intValue += 1
  } catch (exception: Exception) {
    error.value = exception.message ?: "Couldn't close case"
  } finally {
    busy.value = false
  }
}
