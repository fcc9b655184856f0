/*
 * Sends the composed text as one of three request types, chosen by product and by whether a case
 * is selected. On success it clears the message, issues a new request key, sets the notice and
 * bumps the refresh counter. Errors go to the error text, and busy is reset in finally.
 */
package com.sydedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

private suspend fun submitCustomerRequest(
  product: Product,
  api: ServiceApi,
  name: MutableState<String>,
  email: MutableState<String>,
  message: MutableState<String>,
  subject: MutableState<String>,
  consent: MutableState<Boolean>,
  selected: MutableState<String>,
  requestKey: MutableState<String>,
  dirty: MutableState<Boolean>,
  notice: MutableState<String>,
  refresh: MutableIntState,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    val response =
      when {
        // The Dialer product always posts to the contact form and ignores any selected case; only
        // this path sends name, email, consent and the subject as purpose.
        product == Product.Dialer ->
          api.request(
            product,
            "/contact-form",
            JSONObject()
              .put("name", name.value)
              .put("email", email.value)
              .put("message", message.value)
              .put("purpose", subject.value)
              .put("consent", consent.value)
          )
        // With no case selected (empty or whitespace-only id), a new case is opened. Otherwise the
        // message is posted as a reply to that case.
        selected.value.isBlank() ->
          api.request(
            product,
            "/support",
            JSONObject()
              .put("subject", subject.value)
              .put("message", message.value)
          )
        else ->
          api.request(
            product,
            "/support/${selected.value}/reply",
            JSONObject()
              .put("reply", message.value)
              .put("requestKey", requestKey.value)
          )
      }
    message.value = ""
    dirty.value = false
    // The key is renewed only after success, so retrying a failed reply sends the same requestKey
    // again.
    requestKey.value = UUID.randomUUID().toString()
    // Shows the response's message field when present, otherwise the fixed fallback text.
    notice.value = response.optString("message", "Sent to Northwind support")
    refresh.intValue += 1
  } catch (exception: Exception) {
    error.value = exception.message ?: "Couldn't send. Please retry."
  } finally {
    busy.value = false
  }
}
