// Stand-in for the device's Android Keystore JCA provider "AndroidKeyStore" (absent under Robolectric/JVM): keys are made and kept in software, in this process. Install it with AndroidKeyStoreProvider.install() (tests' setup), as a device always has the provider.
package androidkeystore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Software "AndroidKeyStore": KeyStore (load, aliases, getEntry, getKey, getCertificate(Chain), deleteEntry),
 * KeyPairGenerator EC/RSA and KeyGenerator AES, each initialised with a KeyGenParameterSpec (read by its
 * getters, so the class of any Android runtime works). A generated key pair gets a certificate chain:
 * a leaf signed by a software attestation root, carrying the Android key attestation extension with the
 * spec's attestation challenge (security level: software).
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * Entries live only in these static maps, so every KeyStore instance in the process shares
     * them and they vanish when the process ends, unlike the Android Keystore, which keeps keys
     * across restarts.
     */
    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Date> DATES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static KeyPair attestationRoot;
    private static X509Certificate attestationRootCert;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the Android Keystore");
        put("KeyStore." + NAME, Spi.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.EC.class.getName());
        put("KeyPairGenerator.RSA", PairGenerator.RSA.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once (replacing one of another class loader). */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            current = null;
        }
        if (current == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static Object call(Object spec, String getter) {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new ProviderException("Not a KeyGenParameterSpec: " + spec, e);
        }
    }

    /** The key store of the "device". */
    public static final class Spi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            return null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return ENTRIES.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return DATES.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey) {
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            } else if (key instanceof SecretKey) {
                ENTRIES.put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            } else {
                throw new UnsupportedOperationException("Unsupported key " + key);
            }
            DATES.put(alias, new Date());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys cannot be imported");
        }

        /**
         * The Android Keystore accepts trusted certificate entries; this stub throws, so
         * engineIsCertificateEntry is always false and engineGetCertificateAlias always null,
         * where the real store would look for a matching certificate.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            DATES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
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
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store cannot be exported");
        }

        /**
         * The stream and password are ignored here, while the Android Keystore rejects a non-null
         * stream or password.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the device key store is always loaded
        }
    }

    /** Key pair generation from a KeyGenParameterSpec. */
    public abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private Object spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        public static final class EC extends PairGenerator {
            public EC() {
                super("EC");
            }
        }

        public static final class RSA extends PairGenerator {
            public RSA() {
                super("RSA");
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialised");
            }
            try {
                String alias = (String) call(spec, "getKeystoreAlias");
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                AlgorithmParameterSpec parameters = (AlgorithmParameterSpec) call(spec, "getAlgorithmParameterSpec");
                int keySize = (Integer) call(spec, "getKeySize");
                if (parameters != null) {
                    generator.initialize(parameters);
                } else if ("EC".equals(algorithm)) {
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(keySize > 0 ? keySize : 2048);
                }
                // The returned keys are ordinary software keys whose private key can be encoded,
                // unlike Android Keystore keys, whose private key material cannot be exported.
                KeyPair pair = generator.generateKeyPair();
                byte[] challenge = (byte[]) call(spec, "getAttestationChallenge");
                X509Certificate root = attestationRoot();
                // The leaf is always signed by the per-process software root, with the alias as
                // subject, even when there is no challenge; the Android Keystore gives a single
                // self-signed or fake-signed certificate when no attestation challenge is set, and
                // takes the subject, serial and validity from the spec.
                X509Certificate leaf = Certs.create(alias, pair.getPublic(), "Android Keystore Software Attestation", attestationRoot.getPrivate(), challenge);
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{leaf, root}));
                DATES.put(alias, new Date());
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new ProviderException("Key pair generation failed", e);
            }
        }
    }

    private static synchronized X509Certificate attestationRoot() throws java.security.GeneralSecurityException {
        if (attestationRoot == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            attestationRoot = generator.generateKeyPair();
            attestationRootCert = Certs.create("Android Keystore Software Attestation", attestationRoot.getPublic(),
                    "Android Keystore Software Attestation", attestationRoot.getPrivate(), null);
        }
        return attestationRootCert;
    }

    /** AES key generation from a KeyGenParameterSpec. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private Object spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                String alias = (String) call(spec, "getKeystoreAlias");
                int keySize = (Integer) call(spec, "getKeySize");
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // An AES spec with no key size gives 256 bits here, while the Android Keystore
                // defaults to 128.
                generator.init(keySize > 0 ? keySize : 256);
                SecretKey key = generator.generateKey();
                ENTRIES.put(alias, new KeyStore.SecretKeyEntry(key));
                DATES.put(alias, new Date());
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new ProviderException("Key generation failed", e);
            }
        }
    }

    /** Minimal DER writer for X.509 v3 certificates signed with ECDSA/SHA-256. */
    static final class Certs {
        private static final String ECDSA_SHA256 = "1.2.840.10045.4.3.2";
        private static final String COMMON_NAME = "2.5.4.3";
        private static final String KEY_ATTESTATION = "1.3.6.1.4.1.11129.2.1.17";

        static X509Certificate create(String subject, java.security.PublicKey publicKey, String issuer, PrivateKey signer, byte[] challenge)
                throws java.security.GeneralSecurityException {
            byte[] algorithm = der(0x30, oid(ECDSA_SHA256));
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 60000L)).getBytes()),
                    der(0x17, utc.format(new Date(now + 365L * 24 * 3600 * 1000)).getBytes()));
            byte[] extensions = new byte[0];
            if (challenge != null) {
                // KeyDescription: attestationVersion 3, software security levels, challenge, empty uniqueId and lists
                byte[] keyDescription = der(0x30, integer(BigInteger.valueOf(3)), der(0x0A, new byte[]{0}),
                        integer(BigInteger.valueOf(4)), der(0x0A, new byte[]{0}), der(0x04, challenge), der(0x04, new byte[0]),
                        der(0x30), der(0x30));
                extensions = der(0xA3, der(0x30, der(0x30, oid(KEY_ATTESTATION), der(0x04, keyDescription))));
            }
            byte[] tbs = der(0x30, der(0xA0, integer(BigInteger.valueOf(2))), integer(new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE)),
                    algorithm, name(issuer), validity, name(subject), publicKey.getEncoded(), extensions);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(signer);
            signature.update(tbs);
            byte[] signed = signature.sign();
            byte[] bitString = new byte[signed.length + 1];
            System.arraycopy(signed, 0, bitString, 1, signed.length);
            byte[] certificate = der(0x30, tbs, algorithm, der(0x03, bitString));
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(certificate));
        }

        private static byte[] name(String commonName) {
            return der(0x30, der(0x31, der(0x30, oid(COMMON_NAME), der(0x0C, commonName.getBytes(java.nio.charset.StandardCharsets.UTF_8)))));
        }

        private static byte[] integer(BigInteger value) {
            return der(0x02, value.toByteArray());
        }

        private static byte[] oid(String dotted) {
            String[] parts = dotted.split("\\.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
            for (int i = 2; i < parts.length; i++) {
                long value = Long.parseLong(parts[i]);
                int shift = 63 - Long.numberOfLeadingZeros(value | 1);
                shift -= shift % 7;
                for (; shift > 0; shift -= 7) {
                    out.write((int) (((value >> shift) & 0x7F) | 0x80));
                }
                out.write((int) (value & 0x7F));
            }
            return der(0x06, out.toByteArray());
        }

        private static byte[] der(int tag, byte[]... parts) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                content.write(part, 0, part.length);
            }
            int length = content.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            if (length < 0x80) {
                out.write(length);
            } else if (length < 0x100) {
                out.write(0x81);
                out.write(length);
            } else {
                out.write(0x82);
                out.write(length >> 8);
                out.write(length & 0xFF);
            }
            out.write(content.toByteArray(), 0, length);
            return out.toByteArray();
        }
    }
}
