// Dialer routes (/api/...) of the Sydedex backend stand-in: calls, messages, voicemail, contacts, cases, team, onboarding.
package com.sydedex.stub

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.dialer(r: Req): Any {
    val a = r.account; val j = r.json
    val calls = a.list("calls")
    return when {
        r.m("GET /users/profile") -> a.profile
        r.m("GET /users/onboarding-policy") -> seed.getJSONObject("Dialer").getJSONObject("onboardingPolicy")
        r.m("POST /users/onboarding") -> onboard(a, j)
        r.m("GET /native/calling") -> calling(a)
        r.m("GET /dashboard") -> JSONObject().put("calls", calls.size).put("missedCalls", calls.count(::missed))
            .put("messages", a.list("messages").size).put("voicemail", a.list("voicemail").size)
            .put("contacts", a.list("contacts").size).put("recordings", calls.count(::playable))
        r.m("GET /performance") -> {
            val answered = calls.count { it.optInt("duration") > 0 }; val talk = calls.sumOf { it.optInt("duration") }
            JSONObject().put("totalCalls", calls.size).put("incoming", calls.count { it.optString("type") == "incoming" })
                .put("outgoing", calls.count { it.optString("type") == "outgoing" }).put("missed", calls.count(::missed))
                .put("answered", answered).put("talkSeconds", talk).put("averageSeconds", if (answered == 0) 0 else talk / answered)
        }
        r.m("GET /calls") -> items(calls)
        r.m("POST /calls") -> JSONObject().put("call", newCall(a, j.optString("number"), j.optString("type", "outgoing"), j.optString("status", "Calling")))
        r.m("GET /calls/*/recording/play") -> find(calls, r[0], what = "Call").let { if (playable(it)) Bytes(wav(), "audio/wav") else throw HttpError(404, "This recording is not available.") }
        r.m("GET /recordings") -> items(calls.filter(::playable))
        r.m("POST /native/calls/*") -> callAction(a, r[0], j)
        r.m("POST /native/calls/record/*") -> callAction(a, "record/" + r[0], j)
        r.m("GET /messages") -> items(a.list("messages"))
        r.m("POST /messages/check-access") -> { checkMessage(a, j); JSONObject().put("allowed", true).put("message", "Allowed.") }
        r.m("POST /messages/queue") -> queueMessage(a, j)
        r.m("GET /messages/queue") -> items(a.list("queue"))
        r.m("GET /voicemail") -> items(a.list("voicemail"))
        r.m("GET /voicemail/greeting/status") -> JSONObject().put("hasCustomGreeting", a.greeting != null)
        r.m("POST /voicemail/greeting") -> {
            val audio = r.parts["audio"] ?: throw HttpError(400, "Attach the greeting audio.")
            if (audio.size < 44 || String(audio, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(audio, 8, 4, Charsets.ISO_8859_1) != "WAVE") throw HttpError(400, "The greeting must be a WAV file.")
            a.greeting = audio
            message("Greeting saved.").put("hasCustomGreeting", true)
        }
        r.m("DELETE /voicemail/greeting") -> { a.greeting = null; message("Default greeting restored.").put("hasCustomGreeting", false) }
        r.m("GET /voicemail/*/play") -> { find(a.list("voicemail"), r[0], what = "Voicemail"); Bytes(wav(330.0), "audio/wav") }
        r.m("POST /voicemail/*/heard") -> { find(a.list("voicemail"), r[0], what = "Voicemail").put("heard", true).put("status", "Heard"); message("Marked as heard.") }
        r.m("GET /contacts") -> items(a.list("contacts"))
        r.m("DELETE /contacts/*") -> { a.list("contacts").remove(find(a.list("contacts"), r[0], what = "Contact")); message("Contact removed.") }
        r.m("GET /notifications") -> items(a.list("notifications"))
        r.m("GET /contact-form/cases") -> items(a.list("cases"))
        r.m("POST /contact-form/cases/quote") -> numberQuote(j)
        r.m("POST /contact-form/cases/number-request") -> newCase(a, j, "number")
        r.m("POST /contact-form/cases") -> newCase(a, j, "support")
        r.m("GET /contact-form/cases/*") -> find(a.list("cases"), r[0], what = "Case")
        r.m("POST /contact-form/cases/*/message") -> caseMessage(a, r[0], j.optString("body"), j.optString("image"), false)
        r.m("POST /contact-form/cases/*/reply") -> caseMessage(a, r[0], j.optString("message"), j.optString("image"), false)
        r.m("POST /contact-form/cases/*/follow-up") -> caseMessage(a, r[0], j.optString("message").ifBlank { "Customer requested a follow-up." }, j.optString("image"), true)
        r.m("POST /contact-form/cases/*/status") -> {
            if (j.optString("status") != "closed") throw HttpError(400, "A case can only be closed here.")
            find(a.list("cases"), r[0], what = "Case").put("status", "closed").put("closedAt", now()); message("Case closed.")
        }
        r.m("GET /team") -> JSONObject(a.team?.toString() ?: "{}").put("invites", JSONArray(a.list("invites")))
        r.m("POST /team/invitations/*") -> answerInvite(a, r[0], j.optString("action"))
        r.m("POST /team/invites/*/accept") -> answerInvite(a, r[0], "accept")
        r.m("POST /team/invites/*/decline") -> answerInvite(a, r[0], "decline")
        r.m("POST /team/invite") -> invite(a, j)
        r.m("POST /team/members/*") -> {
            val (team, member) = member(a, r[0]); val wanted = j.optInt("minuteAllocation", 0)
            if (wanted <= 0) throw HttpError(400, "Enter a positive number of minutes.")
            moveMinutes(team, member, wanted - member.optInt("minutesRemaining")); message("Minutes updated.")
        }
        r.m("POST /team/members/*/minutes") -> {
            val (team, member) = member(a, r[0]); val amount = j.optInt("amount", 0)
            if (amount < 10) throw HttpError(400, "Move at least 10 minutes.")
            when (j.optString("operation")) {
                "allocate" -> { moveMinutes(team, member, amount); message("Allocated $amount minutes.") }
                "reclaim" -> { moveMinutes(team, member, -amount); message("Reclaimed $amount minutes.") }
                else -> throw HttpError(400, "Choose allocate or reclaim.")
            }
        }
        else -> throw HttpError(404, "Not found.")
    }
}

private fun missed(call: JSONObject) = call.optString("status").contains("missed", ignoreCase = true)
private fun playable(call: JSONObject) = call.optBoolean("hasRecording") && call.optString("recordingDeletedAt").let { it.isBlank() || it == "null" }
private fun businessNumber(a: Account) = listOf("telnyxNumber", "phoneNumber").map { a.profile.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" }
private fun nameFor(a: Account, number: String) = a.list("contacts").firstOrNull { it.optString("phone") == number }?.optString("name").orEmpty()

private fun StubServer.onboard(a: Account, j: JSONObject): JSONObject {
    fun text(key: String) = j.optString(key).trim()
    if (text("legalName").length < 2) throw HttpError(400, "Enter your full legal name.")
    val phoneNumber = phone(text("phone")) ?: throw HttpError(400, "Enter a contact phone number with its country code.")
    if (text("address").length < 5) throw HttpError(400, "Enter your full address.")
    if (text("country").length < 2) throw HttpError(400, "Enter your country of residence.")
    if (text("useCase").length < 100) throw HttpError(400, "Describe your intended business use in at least 100 characters.")
    if (text("businessEmail").isNotEmpty() && '@' !in text("businessEmail")) throw HttpError(400, "Enter a valid business email.")
    listOf("legalName", "address", "country", "useCase", "company", "businessEmail", "linkedin").forEach { a.profile.put(it, text(it)) }
    return a.profile.put("onboardingPhone", phoneNumber).put("onboardingComplete", true).put("onboardedAt", now())
        .put("policyVersion", seed.getJSONObject("Dialer").getJSONObject("onboardingPolicy").optString("version"))
}

private fun calling(a: Account): JSONObject = when (a.callingMode) {
    "voice_api" -> JSONObject().put("enabled", true).put("mode", "voice_api").put("token", "sdk-" + sha256(a.email.toByteArray()).take(24)).put("phoneNumber", businessNumber(a).orEmpty())
    "sip_trunk" -> JSONObject().put("enabled", true).put("mode", "sip_trunk").put("phoneNumber", businessNumber(a).orEmpty())
        .put("sipUsername", a.email.substringBefore('@')).put("sipPassword", "trunk-" + sha256(a.email.toByteArray()).take(12)).put("sipDomain", "sip.sydedex.test")
        .put("iceServers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478"))))
    else -> JSONObject().put("enabled", false).put("mode", "")
}

private fun newCall(a: Account, raw: String, type: String, status: String): JSONObject {
    val number = phone(raw) ?: throw HttpError(400, "Enter a valid phone number.")
    return JSONObject().put("_id", newId()).put("number", number).put("name", nameFor(a, number)).put("type", type).put("status", status)
        .put("duration", 0).put("hasRecording", false).put("recordingDeletedAt", JSONObject.NULL).put("recording", false).put("live", true)
        .put("createdAt", now()).also { a.list("calls").add(0, it) }
}

internal fun ring(a: Account, from: String): String {
    val call = newCall(a, from, "incoming", "Ringing").put("callId", UUID.randomUUID().toString())
    return JSONObject().put("call_id", call.getString("callId")).put("caller_number", call.getString("number"))
        .put("caller_name", call.optString("name")).put("voice_sdk_id", call.getString("_id")).toString()
}

private fun callAction(a: Account, action: String, j: JSONObject): JSONObject {
    val control = j.optString("controlId").ifBlank { j.optString("dialogId") }
    val calls = a.list("calls")
    val call = calls.firstOrNull { control.isNotBlank() && it.optString("controlId") == control } ?: calls.firstOrNull { it.optBoolean("live") }
        ?: throw HttpError(404, "No active call to control.")
    if (control.isNotBlank()) call.put("controlId", control)
    return when (action) {
        "resolve" -> {
            if (call.optString("status") in listOf("Calling", "Ringing")) call.put("status", "answered")
            JSONObject().put("recording", call.optBoolean("recording")).put("recordId", call.getString("_id")).put("canRecord", true).put("canTransfer", true).put("canAdd", true)
        }
        "record/start" -> { call.put("recording", true).put("hasRecording", true).put("recordingDeletedAt", JSONObject.NULL); message("Recording started.").put("recording", true) }
        "record/stop" -> { call.put("recording", false); message("Recording stopped.").put("recording", false) }
        "transfer" -> {
            val target = phone(j.optString("number")) ?: throw HttpError(400, "Enter a valid number to transfer to.")
            call.put("transferredTo", target).put("live", false); message("Call transferred to $target.")
        }
        "add" -> {
            val added = newCall(a, j.optString("number"), "outgoing", "Calling").put("conferenceWith", call.getString("_id"))
            message("Adding ${added.getString("number")} to the call.").put("call", added)
        }
        else -> throw HttpError(404, "Unknown call action.")
    }
}

private fun checkMessage(a: Account, j: JSONObject): String {
    businessNumber(a) ?: throw HttpError(403, "Assign a business number before sending messages.")
    phone(j.optString("number")) ?: throw HttpError(400, "Enter a valid phone number.")
    val text = j.optString("text")
    if (text.isBlank()) throw HttpError(400, "Type a message first.")
    if (text.length > 1600) throw HttpError(400, "Messages are limited to 1600 characters.")
    return j.optString("number").trim()
}

private fun StubServer.queueMessage(a: Account, j: JSONObject): JSONObject {
    val number = checkMessage(a, j)
    val requestId = j.optString("requestId").ifBlank { throw HttpError(400, "requestId is required.") }
    a.list("queue").firstOrNull { it.optString("requestId") == requestId }?.let { return message("Message already queued.").put("item", it) }
    if (j.optString("expectedNumber") != businessNumber(a)) throw HttpError(409, "Your business number changed. Refresh and try again.")
    val id = newId()
    a.list("messages").add(0, JSONObject().put("_id", id).put("number", number).put("name", nameFor(a, number)).put("text", j.optString("text"))
        .put("type", "outgoing").put("status", "queued").put("locked", false).put("createdAt", now()))
    val item = JSONObject().put("_id", id).put("requestId", requestId).put("number", number).put("queueState", "queued").put("createdAt", now())
    a.list("queue").add(0, item)
    if (!holdQueue) dispatch(a)
    return message("Message queued.").put("item", item)
}

internal fun dispatch(a: Account): Int {
    val waiting = a.lists["queue"].orEmpty().filter { it.optString("queueState") == "queued" }
    waiting.forEach { q ->
        q.put("queueState", "sent").put("sentAt", now())
        a.list("messages").firstOrNull { it.optString("_id") == q.optString("_id") }?.put("status", "sent")
    }
    return waiting.size
}

private fun numberQuote(j: JSONObject): JSONObject {
    val numbers = j.optInt("numbers"); val minutes = j.optInt("minutes"); val sms = j.optInt("sms"); val recording = j.optInt("recording")
    if (numbers < 1) throw HttpError(400, "Choose at least one number.")
    val plan = listOf(Triple("Starter", 500, 25.0), Triple("Growth", 2000, 79.0), Triple("Scale", 5000, 179.0)).firstOrNull { minutes <= it.second }
        ?: Triple("Custom", minutes, minutes * 0.035)
    fun cents(v: Double) = Math.round(v * 100) / 100.0
    val parts = mapOf("package" to plan.third, "extraNumbers" to (numbers - 1) * 5.0, "sms" to sms * 0.01, "recording" to recording * 0.002).mapValues { cents(it.value) }
    return JSONObject().put("plan", "${plan.first} ${plan.second}").put("includedMinutes", plan.second).put("includedNumbers", 1)
        .put("components", JSONObject(parts)).put("total", cents(parts.values.sum())).put("currency", "USD")
}

private fun newCase(a: Account, j: JSONObject, kind: String): JSONObject {
    val cases = a.list("cases")
    cases.firstOrNull { it.optString("requestId") == j.optString("requestId") && j.optString("requestId").isNotBlank() }?.let { return message("Request submitted.").put("case", it) }
    if (!j.optBoolean("privacyConsent")) throw HttpError(400, "Please agree to be contacted about this request.")
    val subject = j.optString("subject").trim(); val body = j.optString("message").trim()
    if (subject.length !in 3..120) throw HttpError(400, "Enter a subject of 3 to 120 characters.")
    if (body.length !in 10..3000) throw HttpError(400, "Describe your request in 10 to 3000 characters.")
    checkImage(j.optString("image"), "screenshot")
    if (kind == "support" && cases.any { it.optString("kind") == "support" && it.optString("status") == "open" })
        throw HttpError(409, "You already have an open support case. Close it or wait for it to be resolved before creating another.")
    val case = JSONObject().put("_id", newId()).put("kind", kind).put("status", if (kind == "number") "pending" else "open").put("subject", subject)
        .put("requestId", j.optString("requestId")).put("createdAt", now())
        .put("messages", JSONArray().put(JSONObject().put("role", "customer").put("body", body).put("image", j.optString("image")).put("createdAt", now())))
    if (kind == "number") case.put("package", numberQuote(j).put("numbers", j.optInt("numbers")).put("minutes", j.optInt("minutes")).put("sms", j.optInt("sms")).put("recording", j.optInt("recording")))
    cases.add(0, case)
    return message("Request submitted.").put("case", case)
}

private fun caseMessage(a: Account, id: String, body: String, image: String, followUp: Boolean): JSONObject {
    val case = find(a.list("cases"), id, what = "Case")
    if (case.optString("kind") != "support" || case.optString("status") != "open") throw HttpError(409, "This case is not open.")
    if (body.isBlank()) throw HttpError(400, "Type a message first.")
    checkImage(image, "screenshot")
    case.getJSONArray("messages").put(JSONObject().put("role", "customer").put("body", body.trim()).put("image", image).put("createdAt", now()))
    if (followUp) case.put("followUpRequested", true)
    return message(if (followUp) "Follow-up requested." else "Sent.")
}

internal fun StubServer.approveNumber(id: String) {
    val (a, case) = ownerOf("cases", id, "_id")
    check(case.optString("kind") == "number") { "Case $id is not a number request" }
    case.put("status", "approved").put("approvedAt", now())
    if (businessNumber(a) == null) a.profile.put("phoneNumber", "+1415555" + (1000..9999).random()).put("numberAssignedAt", now())
}

private fun StubServer.answerInvite(a: Account, id: String, action: String): JSONObject {
    val invite = a.list("invites").firstOrNull { it.optString("id") == id || it.optString("_id") == id } ?: throw HttpError(404, "Invitation not found.")
    if (action !in listOf("accept", "decline")) throw HttpError(400, "Choose accept or decline.")
    a.list("invites").remove(invite)
    val team = accounts["Dialer:${invite.optString("managerEmail").lowercase()}"]?.team
    team?.optJSONArray("sentInvites")?.objs()?.filter { it.optJSONObject("recipient")?.optString("email") == a.email }?.forEach { it.put("status", if (action == "accept") "accepted" else "declined") }
    if (action == "accept") {
        team?.getJSONArray("members")?.put(JSONObject().put("_id", a.profile.optString("_id")).put("name", a.profile.optString("name")).put("email", a.email)
            .put("minutesRemaining", 0).put("phoneNumber", a.profile.opt("phoneNumber") ?: JSONObject.NULL))
        a.profile.put("teamManager", invite.optString("managerEmail"))
    }
    return message(if (action == "accept") "Invitation accepted." else "Invitation declined.")
}

private fun StubServer.invite(a: Account, j: JSONObject): JSONObject {
    val team = a.team ?: throw HttpError(403, "Only managers can invite members.")
    val email = j.optString("email").trim().lowercase()
    if ('@' !in email) throw HttpError(400, "Enter a valid email address.")
    if (team.getJSONArray("members").objs().any { it.optString("email") == email } ||
        team.getJSONArray("sentInvites").objs().any { it.optJSONObject("recipient")?.optString("email") == email && it.optString("status") == "pending" })
        throw HttpError(409, "$email is already in your team or invited.")
    val id = newId()
    team.getJSONArray("sentInvites").put(JSONObject().put("_id", id).put("recipient", JSONObject().put("email", email).put("name", j.optString("name"))).put("status", "pending").put("createdAt", now()))
    accounts["Dialer:$email"]?.list("invites")?.add(JSONObject().put("id", id).put("_id", id).put("organizationName", team.optString("organizationName"))
        .put("managerName", a.profile.optString("name")).put("managerEmail", a.email).put("manager", JSONObject().put("name", a.profile.optString("name"))).put("role", "member"))
    return message("Invitation sent to $email.")
}

private fun member(a: Account, id: String): Pair<JSONObject, JSONObject> {
    val team = a.team ?: throw HttpError(403, "Only managers can manage members.")
    return team to find(team.getJSONArray("members").objs(), id, what = "Member")
}

private fun moveMinutes(team: JSONObject, member: JSONObject, delta: Int) {
    if (delta > team.optInt("pool")) throw HttpError(400, "Not enough minutes in the pool.")
    if (-delta > member.optInt("minutesRemaining")) throw HttpError(400, "The member does not have that many minutes.")
    team.put("pool", team.optInt("pool") - delta)
    member.put("minutesRemaining", member.optInt("minutesRemaining") + delta)
}
