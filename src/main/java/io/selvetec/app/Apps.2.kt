package io.selvetec.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

// Lists Selvetec's apps with their install state and lets each be installed or updated, one at a time
// or all pending updates together.
@Composable
fun AppsList(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    var latest by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the id of the app being fetched, or is empty when idle. Every button is disabled while
    // it is set, so only one install runs at a time.
    var busy by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Bumping this re-runs the remembered lookups, so installed versions are read again after an
    // install.
    var rev by remember { mutableStateOf(0) }

    // Runs once. If it fails, latest stays null, so no install buttons are shown.
    LaunchedEffect(Unit) {
        try { latest = withContext(Dispatchers.IO) { Apps.latest() } }
        catch (e: IOException) { note = e.message ?: "" }
        catch (e: JSONException) { note = "The list of apps could not be read." }
    }

    Text("Install and update Selvetec's apps from here. Android then trusts them as it does apps from a store.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (note.isNotEmpty()) Text(note, color = MaterialTheme.colorScheme.error)

    // Installed apps with a newer build on offer, with this app itself last.
    val ours = remember(rev, latest) {
        // A null from Apps.have drops the app, so Update all never installs a missing app. Sorting
        // on a Boolean puts false first, so this app's own package is updated last.
        Apps.ALL.filter {
            val id = Apps.have(activity, it.second) ?: return@filter false
            // A missing entry or code counts as 0, so it is never newer.
            id < (latest?.optJSONObject(it.first)?.optLong("code") ?: 0L)
        }.sortedBy { it.second == activity.packageName }
    }
    if (ours.isNotEmpty()) {
        Button(
            onClick = {
                note = ""
                scope.launch {
                    var what = ""
                    try {
                        // The first failure ends the loop, and later apps stay pending.
                        for ((id, pkg, label) in ours) {
                            // The label is kept so an error names the app that failed.
                            busy = id; what = label
                            withContext(Dispatchers.IO) {
                                Apps.install(activity, id, pkg, latest!!.getJSONObject(id).optString("sha256"))
                            }
                            rev++
                        }
                    } catch (e: SecurityException) {
                        note = "Allow Selvetec to install apps in the phone's settings, then try again."
                    } catch (e: IOException) {
                        note = "$what: ${e.message ?: "that did not work."}"
                    }
                    busy = ""
                }
            },
            enabled = busy.isEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy.isNotEmpty()) "Updating…" else "Update all (${ours.size})") }
    } else if (latest != null) {
        Text("Everything is up to date.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    for ((id, pkg, label) in Apps.ALL) {
        val ref = latest?.optJSONObject(id)
        val code = remember(rev, pkg) { Apps.have(activity, pkg) }
        val new = ref != null && code != null && code < ref.optLong("code")
        val word = when {
            // The status is blank when the list has not loaded or does not offer this app.
            ref == null -> ""
            code == null -> "Not installed"
            new -> "An update is ready"
            else -> "Up to date"
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label)
                Text(word, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (ref == null) return@Row
            Button(
                onClick = {
                    busy = id; note = ""
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                Apps.install(activity, id, pkg, ref.optString("sha256"))
                            }
                        } catch (e: IOException) { note = e.message ?: "That did not work. Try again." }
                        catch (e: SecurityException) { note = "Allow Selvetec to install apps in the phone's settings, then try again." }
                        // Bumped even after a failure, so the row reflects whatever did install.
                        busy = ""; rev++
                    }
                },
                enabled = busy.isEmpty(),
            ) { Text(if (busy == id) "Fetching…" else when {
                code == null -> "Install"
                new -> "Update"
                else -> "Install again"
            }) }
        }
        HorizontalDivider()
    }
}
