/*
 * Test stand-in for Android's "AndroidKeyStore" JCA provider. Robolectric does not ship one, and
 * it is not available on this machine, yet androidx.security's MasterKeys /
 * EncryptedSharedPreferences (and Tink inside them) need it. This keeps AES keys in memory: the
 * KeyGenerator stores each generated key under the KeyGenParameterSpec's alias, and the KeyStore
 * hands the same SecretKey back, for use with the default JCE "AES/GCM/NoPadding" cipher.
 */
package sh.locus.lotr.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** One stored key and when it was stored. */
    private static final class Entry {
        final Key key;
        final Date created = new Date();

        Entry(Key key) {
            this.key = key;
        }
    }

    /** The store shared by the KeyStoreSpi and the KeyGeneratorSpi. */
    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory AndroidKeyStore stand-in for tests");
        // The services create their SPIs directly, so no class is looked up by name.
        putService(new Service(this, "KeyStore", NAME, StoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new StoreSpi();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesKeyGeneratorSpi();
            }
        });
    }

    /** Registers the provider once; does nothing when a provider named "AndroidKeyStore" is already there. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStub());
        }
    }

    public static final class StoreSpi extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new UnsupportedOperationException("AndroidKeyStore is loaded with null only");
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = STORE.get(alias);
            return e == null ? null : e.key;
        }

        // Like Android's, getEntry(alias, null) works without a password (the JDK default needs one).
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = STORE.get(alias);
            return e != null && e.key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) e.key) : null;
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return STORE.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            STORE.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(STORE.keySet());
        }

        @Override
        public int engineSize() {
            return STORE.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return STORE.containsKey(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            STORE.put(alias, new Entry(key));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = STORE.get(alias);
            return e == null ? null : e.created;
        }

        // Secret keys only: there are no certificates here.
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class AesKeyGeneratorSpi extends KeyGeneratorSpi {
        private String alias;
        private int keySizeBits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required, got " + params);
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // -1 when the spec leaves the size unset
            keySizeBits = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("init with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            byte[] bytes = new byte[keySizeBits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            STORE.put(alias, new Entry(key));
            return key;
        }
    }
}
