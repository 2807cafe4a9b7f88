/*
 * Moves string entries from a plain shared-preferences file into an encrypted preferences file,
 * then removes every entry from the plain file. It runs only on API 23 and later, and only when
 * the plain file has entries. Non-string values are deleted without being copied.
 */
package app.core

import android.content.Context
import android.os.Build

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object PreferenceMigrator {

  fun migrate(context: Context) {
    // Nothing to migrate on < api 23
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

    val legacy =
      context.getSharedPreferences("locus-lotr-sdk", Context.MODE_PRIVATE)
    val legacyPrefMap = legacy.all
    // Nothing to migrate if empty
    if (legacyPrefMap.isEmpty()) return

    // Creates the AES-256-GCM master key in the Android keystore on first use and reuses it on
    // later calls.
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    val encryptedPrefs = EncryptedSharedPreferences.create(
        "locus-lotr-sdk-prefs",
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    val encryptedEditor = encryptedPrefs.edit()
    val legacyEditor = legacy.edit()

    // Migrate string values and clear every legacy entry
    for (entry in legacyPrefMap) {
      if (entry.value is String) {
        encryptedEditor.putString(entry.key, entry.value as String)
      }
      legacyEditor.remove(entry.key)
    }
    encryptedEditor.apply()
    legacyEditor.apply()
  }
}
