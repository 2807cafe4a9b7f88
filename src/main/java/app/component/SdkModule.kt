/*
 * Builds the SDK's shared dependencies: a Retrofit API client and a JSON parser that share one
 * Jackson mapper, a fused location client, and a Room database with its DAO. Before opening the
 * database, the provider inspects the stored file and converts it between encrypted and plain
 * form. This makes the file match the open-helper factory chosen by the encryption flag, using a
 * key from the preferences manager. The database must be provided before the DAO can be taken
 * from it.
 */
package app.component

import android.content.Context

import androidx.room.Room
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import app.core.DeviceHelper
import app.core.JsonParser
import app.core.PreferencesManager
import app.db.EncryptionStateChecker
import app.db.EncryptionStateChecker.EncryptionState
import app.locus.factories.HttpClientFactory
import app.locus.factories.LotrApi

import java.io.IOException
import java.nio.charset.StandardCharsets

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

import sh.locus.lotr.sdk.ApiConfig
import sh.locus.lotr.sdk.db.AsyncUpdateDao
import sh.locus.lotr.sdk.db.LotrSdkDatabase

class SdkModule {

  companion object SdkModuleCompanion {

    /**
     * One mapper serves both the API converter and JsonParser, so network bodies and locally
     * stored JSON follow the same rules. Unknown properties are ignored, unknown enum values are
     * read as null, dates are written as text rather than numbers, and null fields are left out.
     */
    private val objectMapper = ObjectMapper().apply {
      configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
      configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
      setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
  }

  fun createApiService(httpClientFactory: HttpClientFactory): LotrApi {
    val retrofit = Retrofit.Builder()
        .addConverterFactory(JacksonConverterFactory.create(objectMapper))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .baseUrl(ApiConfig.getApiBaseUrl())
        .client(httpClientFactory.createClient())
        .build()
    return retrofit.create(LotrApi::class.java)
  }

  fun createJsonParser(): JsonParser {
    return JsonParser(objectMapper)
  }

  fun provideLocationClient(appContext: Context): FusedLocationProviderClient {
    return LocationServices.getFusedLocationProviderClient(appContext)
  }

  fun provideDatabase(
      appContext: Context,
      preferencesManager: PreferencesManager
  ): LotrSdkDatabase {
    val databaseName = "lotr-sdk-db"
    val encryptedState = EncryptionStateChecker.getDatabaseState(appContext, databaseName)
    // The same key is used to convert the file and to open it through SQLCipher, so it has to
    // match the key the existing file was encrypted with.
    val databasePassword = preferencesManager.getOrCreateDbKey()

    // Bring the stored database into the state expected by the chosen helper factory
    val helperFactory = if (DeviceHelper.getDatabaseEncryption()) {
      // With encryption on, the database is opened through SQLCipher, so a plain file is encrypted
      // first. An IOException is rethrown unchecked, which stops database creation.
      System.loadLibrary("sqlcipher")
      if (encryptedState == EncryptionState.UNENCRYPTED) {
        try {
          EncryptionStateChecker.encryptDatabase(appContext, databaseName, databasePassword)
        }
        catch (e: IOException) {
          throw RuntimeException(e)
        }
      }
      // The password string is handed to SQLCipher as its UTF-8 bytes.
      SupportOpenHelperFactory(databasePassword.toByteArray(StandardCharsets.UTF_8))
    }
    else {
      // Otherwise the plain framework helper is used, so an encrypted file must be decrypted first
      // or Room could not read it.
      if (encryptedState == EncryptionState.ENCRYPTED) {
        System.loadLibrary("sqlcipher")
        try {
          EncryptionStateChecker.decryptDatabase(
              appContext,
              appContext.getDatabasePath(databaseName),
              databasePassword
          )
        }
        catch (e: IOException) {
          throw RuntimeException(e)
        }
      }
      FrameworkSQLiteOpenHelperFactory()
    }

    return Room.databaseBuilder(appContext, LotrSdkDatabase::class.java, databaseName)
        .openHelperFactory(helperFactory)
        .build()
  }

  fun provideAsyncUpdateDao(lotrSdkDatabase: LotrSdkDatabase): AsyncUpdateDao {
    return lotrSdkDatabase.dao()
  }
}
