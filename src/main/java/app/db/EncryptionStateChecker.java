/*
 * Tells whether the SDK database file is missing, plain SQLite or encrypted, by reading its header,
 * and converts the file in place between the two forms through SQLCipher: the source is opened,
 * a new file is attached with the target key (bound as a parameter), sqlcipher_export copies every
 * table into it, and the new file then replaces the old one.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class EncryptionStateChecker {

  public enum EncryptionState {
    DOES_NOT_EXIST, UNENCRYPTED, ENCRYPTED
  }

  /**
   * Every plain SQLite file starts with these 16 bytes; an encrypted file starts with random bytes.
   */
  private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

  private EncryptionStateChecker() {
  }

  public static EncryptionState getDatabaseState(Context context, String databaseName) {
    File file = context.getDatabasePath(databaseName);
    if (!file.exists()) {
      return EncryptionState.DOES_NOT_EXIST;
    }
    byte[] header = new byte[SQLITE_HEADER.length];
    try (InputStream in = new FileInputStream(file)) {
      int read = in.readNBytes(header, 0, header.length);
      if (read == header.length && Arrays.equals(header, SQLITE_HEADER)) {
        return EncryptionState.UNENCRYPTED;
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return EncryptionState.ENCRYPTED;
  }

  public static void encryptDatabase(Context context, String databaseName, String password)
      throws IOException {
    export(context, context.getDatabasePath(databaseName), "", password);
  }

  public static void decryptDatabase(Context context, File file, String password)
      throws IOException {
    export(context, file, password, "");
  }

  /**
   * An empty key opens or attaches a plain database.
   */
  private static void export(Context context, File file, String sourceKey, String targetKey)
      throws IOException {
    File target = File.createTempFile("lotr-sdk-export", ".db", context.getCacheDir());
    try {
      SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), sourceKey, null,
          SQLiteDatabase.OPEN_READWRITE, null, null);
      try {
        db.execSQL("ATTACH DATABASE ? AS target KEY ?", new Object[] {target.getAbsolutePath(), targetKey});
        try (Cursor cursor = db.rawQuery("SELECT sqlcipher_export('target')", new String[0])) {
          cursor.moveToFirst();
        }
        db.execSQL("DETACH DATABASE target");
      } finally {
        db.close();
      }
      Files.move(target.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (RuntimeException e) {
      throw new IOException("Failed to convert database " + file.getName(), e);
    } finally {
      target.delete();
    }
  }
}
