/*
 * Holds everything an approval answer needs except the signature, and serves as a (String) -> Unit
 * callback that launches homeAnswerApproval in the given scope once the signature arrives.
 */
package io.selvetec.app

import androidx.compose.runtime.MutableState
import io.selvetec.core.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Takes the signature for an approval answer and sends the answer in the background.
internal class HomeSignedAnswer(
    private val scope: CoroutineScope, private val ask: JSONObject, private val yes: Boolean,
    private val number: String, private val phone: MutableState<String?>, private val activity: MainActivity,
    private val slot: String, private val session: Session, private val note: MutableState<String?>,
    private val waiting: MutableState<List<JSONObject>>,
) : (String) -> Unit {
    override fun invoke(sig: String) {
        // Returns before the answer is sent; the launched work runs in scope and is cancelled with
        // it.
        scope.launch { homeAnswerApproval(activity, slot, session, note, waiting, phone, ask, yes, number, sig) }
    }
}
