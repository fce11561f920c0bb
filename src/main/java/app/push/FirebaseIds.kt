/*
 * Stores the Firebase messaging token and installation ID in preferences under the keys "ftoken"
 * and "fbid". It also reads them back.
 */
package app.push

import com.prilelia.android.persistency.Preferences
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseIds {

    /**
     * Reading task.result throws when the task failed. The catch then only prints the error, and
     * the stored token stays unchanged.
     */
    private fun storeToken(task: Task<String?>) {
        try {
            val result = task.result
            Preferences.setString("ftoken", result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun storeInstallationId(task: Task<String?>) {
        try {
            val result = task.result
            Preferences.setString("fbid", result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getFbid(): String? = Preferences.getString("fbid")

    fun getFtoken(): String? = Preferences.getString("ftoken")

    /**
     * Both lookups are asynchronous and independent. Either may finish first, and the getters
     * return older values until each listener runs.
     */
    fun fetchFirebaseIds() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            storeToken(task)
        }
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
            storeInstallationId(task)
        }
    }

    /**
     * Overwrites the same "ftoken" key that fetchFirebaseIds fills, for example when a new token
     * is delivered. A null value is passed straight to setString.
     */
    fun setToken(token: String?) {
        Preferences.setString("ftoken", token)
    }
}
