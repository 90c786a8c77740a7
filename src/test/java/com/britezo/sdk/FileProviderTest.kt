/*
 * Checks under Robolectric that a file in filesDir maps through the SDK's FileProvider authority
 * to a files/ content URI and reads back through it.
 */
package com.britezo.sdk

import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

// The host shares a file through the SDK's provider and its paths resource.
@RunWith(RobolectricTestRunner::class)
class FileProviderTest {
    @Test
    fun hostSharesAFile() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "shot.png").apply { writeText("x") }
        // Works only when the manifest declares a provider with this authority and its paths
        // resource maps filesDir under the name files.
        val uri = FileProvider.getUriForFile(app, "com.britezo.sdk.fileprovider", file)
        assertEquals("content://com.britezo.sdk.fileprovider/files/shot.png", uri.toString())
        // Reading through the content resolver shows that the provider serves the file, not just
        // that the URI is built.
        assertEquals("x", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
