// Stand-in for Google's sign-in behind Credential Manager: Play services' credential provider does
// not exist here. It answers a Google ID token request with an unsigned ID token for the account that
// the system property `kasab.google.account` names, carrying the request's nonce and server client
// id. The stand-in membership server accepts exactly such tokens. Credential Manager finds it through
// the provider key of a service's meta-data, which the host's part registers.
package kasab.stub

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = System.getProperty(ACCOUNT_PROPERTY)
        if (option == null || email.isNullOrBlank()) {
            executor.execute { callback.onError(NoCredentialException("Tidak ada akun Google.")) }
            return
        }
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", "google:$email")
            .put("email", email)
            .put("email_verified", true)
            .put("nonce", option.nonce)
            .put("iat", now)
            .put("exp", now + 3600)
        // The header says alg none and the third part is a fixed word, so this token has no
        // signature, unlike the signed ID tokens Google issues; the account comes from the system
        // property rather than a Google account.
        val token = base64Url("""{"alg":"none","typ":"JWT"}""") + "." + base64Url(payload.toString()) + ".stand-in"
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Saving a credential always fails in this stub, whereas the Play services provider can
        // save passwords and passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Tidak didukung.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun base64Url(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        const val ACCOUNT_PROPERTY = "kasab.google.account"
    }
}
