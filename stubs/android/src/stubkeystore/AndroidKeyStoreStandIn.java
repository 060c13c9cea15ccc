/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider (hardware-backed key store).
 * Why: the key store is a device service; Robolectric 4.18.1 (SDK 35) neither shadows nor
 * registers an "AndroidKeyStore" provider, so KeyStore.getInstance("AndroidKeyStore") fails.
 * Written from the callers utils/DataHandler.kt generateKey/getCipher (used by
 * SettingsLoginActivities and LoginViewModel for the fingerprint sign-in):
 *   - KeyStore "AndroidKeyStore": load(null), getKey(alias, null) -> SecretKey (kept in memory,
 *     shared by all instances, like the device-wide store);
 *   - KeyGenerator "AES" with an android.security.keystore.KeyGenParameterSpec: generates an AES
 *     key and stores it under spec.getKeystoreAlias();
 *   - Cipher "AES/CBC/PKCS7Padding": PKCS7 == PKCS5 padding for 16-byte AES blocks, so this maps
 *     to the JDK's AES/CBC/PKCS5Padding (the JDK has no PKCS7Padding name).
 * User-authentication requirements of the spec are not enforced (no fingerprint hardware).
 * Call AndroidKeyStoreStandIn.install() once before the app runs.
 */
package stubkeystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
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
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** In-memory key entries: alias -> key. Shared by every KeyStore instance. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Date> DATES = new ConcurrentHashMap<>();

    /**
     * Registers the provider (at the end of the list) unless one named "AndroidKeyStore" exists.
     * A copy of this stand-in loaded by another class loader (an earlier Robolectric sandbox) is
     * replaced, since it would not recognise this loader's KeyGenParameterSpec class.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() != AndroidKeyStoreStandIn.class
                && existing.getClass().getName().equals(AndroidKeyStoreStandIn.class.getName())) {
            Security.removeProvider(NAME);
            existing = null;
        }
        if (existing == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Direct("KeyStore", "AndroidKeyStore", KeyStoreImpl.class.getName()));
        putService(new Direct("KeyGenerator", "AES", AesKeyGenerator.class.getName()));
        putService(new Direct("Cipher", "AES/CBC/PKCS7Padding", Pkcs7Cipher.class.getName()));
    }

    /** Service that builds its SPI directly (no reflection / class-loader lookup). */
    private final class Direct extends Service {
        Direct(String type, String algorithm, String className) {
            super(AndroidKeyStoreStandIn.this, type, algorithm, className, null, null);
        }

        @Override public Object newInstance(Object param) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore": return new KeyStoreImpl();
                case "KeyGenerator": return new AesKeyGenerator();
                case "Cipher": return new Pkcs7Cipher();
                default: throw new NoSuchAlgorithmException(getType());
            }
        }
    }

    /** KeyStoreSpi keeping secret keys in memory; no certificates, nothing persisted. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return DATES.get(alias); }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
            DATES.put(alias, new Date());
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); DATES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored to a stream");
        }

        @Override public void engineLoad(InputStream stream, char[] password) { /* always loaded */ }
        @Override public void engineLoad(java.security.KeyStore.LoadStoreParameter param) { /* always loaded */ }
    }

    /** AES KeyGenerator taking a KeyGenParameterSpec; stores the key under its alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            int size = ((KeyGenParameterSpec) params).getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            this.spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialize with a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            int size = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            DATES.put(spec.getKeystoreAlias(), new Date());
            return key;
        }
    }

    /** AES/CBC/PKCS7Padding, delegating to the JDK's AES/CBC/PKCS5Padding (same padding for AES). */
    public static final class Pkcs7Cipher extends CipherSpi {
        private final Cipher inner;

        public Pkcs7Cipher() throws NoSuchAlgorithmException {
            try {
                inner = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchPaddingException e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"CBC".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException("Only CBC: " + mode);
        }

        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS7Padding".equalsIgnoreCase(padding) && !"PKCS5Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException("Only PKCS7Padding: " + padding);
            }
        }

        @Override protected int engineGetBlockSize() { return inner.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return inner.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return inner.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return inner.getParameters(); }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            inner.init(opmode, key, random);
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            inner.init(opmode, key, params, random);
        }

        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            inner.init(opmode, key, params, random);
        }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return inner.update(input, offset, len);
        }

        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return inner.update(input, offset, len, output, outOffset);
        }

        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return inner.doFinal(input, offset, len);
        }

        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return inner.doFinal(input, offset, len, output, outOffset);
        }
    }
}
