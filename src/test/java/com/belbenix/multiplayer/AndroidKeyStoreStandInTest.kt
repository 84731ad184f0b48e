/*
 * Checks under Robolectric that a string written through EncryptedSharedPreferences reads back
 * unchanged from a second instance opened with the same file name, master key scheme and
 * encryption schemes.
 */
package com.belbenix.multiplayer

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidKeyStoreStandInTest {
    @Test
    fun encryptedPreferencesKeepAValue() {
        // Called before any MasterKey is built, because build() works through the Android
        // Keystore.
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        fun open() = EncryptedSharedPreferences.create(
            context,
            "panel_installation",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // commit() writes at once and returns only when it is done, so the read below comes after
        // the write.
        open().edit().putString("secret", "abc123").commit()

        assertEquals("abc123", open().getString("secret", null))
    }
}
