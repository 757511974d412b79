package com.welsalor.kasab.feature.staff

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// belong-to: JobBaruViewModel
internal suspend fun JobBaruViewModel.runUploadAttachment(
    context: Context,
    uri: Uri,
    onDone: (String) -> Unit
) {
    try {
        val id = withContext(Dispatchers.IO) { api.uploadJobAttachment(context, uri) }
        onDone(id)
    } catch (ce: CancellationException) {
        // Rethrown so cancelling stops the coroutine rather than showing an error.
        throw ce
    } catch (e: Exception) {
        // Other failures set errorMessage and skip onDone.
        _state.value = _state.value.copy(errorMessage = message(e))
    }
}
