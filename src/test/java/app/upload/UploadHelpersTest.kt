/*
 * Checks two upload helpers on their own. One test covers how PresignedFormBuilder turns a
 * presigned model into a map of form parts. The other covers how SingleEventLiveData delivers a
 * value to observers. Robolectric supplies the main looper, which the second test drains before it
 * checks what was delivered.
 */
package app.upload

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedFields
import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadHelpersTest {

    @Test
    fun presignedFormCarriesTheFieldsOfTheModel() {
        val form = PresignedFormBuilder().buildPresignedForm(
            PresignedUrlModel(PresignedFields("uploads/front.png", "access-id", "sig", "policy-doc"))
        )!!
        // Each form part is written into an okio Buffer and read back as UTF-8, so the assertion
        // compares plain strings instead of request-body objects.
        val text = form.mapValues { Buffer().also { b -> it.value.writeTo(b) }.readUtf8() }
        // The expected map also holds Content-Type image/png, which none of the model's four
        // fields carries, so the builder must add it itself.
        assertEquals(
            mapOf("Content-Type" to "image/png", "key" to "uploads/front.png", "AWSAccessKeyId" to "access-id",
                "signature" to "sig", "policy" to "policy-doc"),
            text
        )
        // A null model gives null, not an empty form.
        assertNull(PresignedFormBuilder().buildPresignedForm(null))
    }

    @Test
    fun singleEventIsDeliveredOnce() {
        val owner = object : LifecycleOwner {
            // The registry is set to RESUMED at once, so both observers added below count as
            // active and could receive values.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val event = SingleEventLiveData<String>()
        val received = mutableListOf<String?>()
        event.observe(owner) { received.add(it) }
        event.value = "open camera"
        // A new observer (as after a configuration change) does not get the consumed value again.
        event.observe(owner) { received.add("again: $it") }
        // Draining the main looper before asserting lets any pending delivery run, so a repeat
        // delivery to either observer would show up in received.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>("open camera"), received)
    }
}
