/*
 * Stand-in for the device's AndroidKeyStore (Robolectric has none): a java.security provider under
 * that name whose EC key-pair generator takes a KeyGenParameterSpec, makes a real EC key and a
 * self-signed certificate that carries the attestation challenge in the key-attestation extension,
 * and whose key store keeps those keys and chains in memory for the process. The device part of a
 * run (the tests and the start) installs it; a device brings its own.
 */
package dispositivo;

import android.security.keystore.KeyGenParameterSpec;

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
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class Chaveiro extends Provider {
    /** Android's key attestation extension. */
    public static final String ATESTADO_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final class Entrada {
        final PrivateKey chave;
        final Certificate[] cadeia;

        Entrada(PrivateKey chave, Certificate[] cadeia) {
            this.chave = chave;
            this.cadeia = cadeia;
        }
    }

    /**
     * Entries live only in this static map for the life of the process, while the device keystore
     * keeps keys across restarts.
     */
    private static final Map<String, Entrada> ENTRADAS = new ConcurrentHashMap<>();

    public Chaveiro() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Loja.class.getName());
        put("KeyPairGenerator.EC", Gerador.class.getName());
    }

    /** Installs the provider once, where no AndroidKeyStore is present, with the EC crypto a device has. */
    public static void instalar() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Security.addProvider(new Chaveiro());
    }

    public static final class Gerador extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec pedido;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            pedido = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
                AlgorithmParameterSpec curva = pedido.getAlgorithmParameterSpec();
                ec.initialize(curva != null ? curva : new ECGenParameterSpec("secp256r1"));
                KeyPair par = ec.generateKeyPair();
                // The subject, serial and validity are fixed here, and the key size is ignored.
                // The device keystore takes all of them from the KeyGenParameterSpec.
                X500Name nome = new X500Name("CN=Android Keystore Key");
                long agora = System.currentTimeMillis();
                JcaX509v3CertificateBuilder certificado = new JcaX509v3CertificateBuilder(nome, BigInteger.ONE,
                        new Date(agora - 60_000L), new Date(agora + 365L * 24 * 3600 * 1000), nome, par.getPublic());
                byte[] desafio = pedido.getAttestationChallenge();
                if (desafio != null) {
                    // KeyDescription: version, security level, keymaster version and level, challenge,
                    // unique id, software-enforced and hardware-enforced lists (software here).
                    ASN1EncodableVector descricao = new ASN1EncodableVector();
                    descricao.add(new ASN1Integer(3));
                    descricao.add(new ASN1Enumerated(0));
                    descricao.add(new ASN1Integer(4));
                    descricao.add(new ASN1Enumerated(0));
                    descricao.add(new DEROctetString(desafio));
                    descricao.add(new DEROctetString(new byte[0]));
                    descricao.add(new DERSequence());
                    descricao.add(new DERSequence());
                    certificado.addExtension(new ASN1ObjectIdentifier(ATESTADO_OID), false, new DERSequence(descricao));
                }
                Certificate cert = new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(
                        certificado.build(new JcaContentSignerBuilder("SHA256withECDSA")
                                .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(par.getPrivate())));
                // The chain holds one self-signed certificate, while an attesting device gives a
                // chain up to a Google root.
                ENTRADAS.put(pedido.getKeystoreAlias(), new Entrada(par.getPrivate(), new Certificate[] {cert}));
                return par;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Loja extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entrada e = ENTRADAS.get(alias);
            return e == null ? null : e.chave;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entrada e = ENTRADAS.get(alias);
            return e == null ? null : e.cadeia.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entrada e = ENTRADAS.get(alias);
            return e == null ? null : e.cadeia[0];
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entrada e = ENTRADAS.get(alias);
            return e == null ? null : new KeyStore.PrivateKeyEntry(e.chave, e.cadeia);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the current time, not when the key was made as the device keystore does.
            return ENTRADAS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The device keystore can import keys and certificates, but every set call here
            // throws.
            throw new UnsupportedOperationException("keys are made by the generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the generator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRADAS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRADAS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRADAS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRADAS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRADAS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Certificate entries never exist in this stub, unlike the device keystore, which can
            // hold trusted certificates.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entrada> e : ENTRADAS.entrySet()) {
                if (e.getValue().cadeia[0].equals(cert)) return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore is not exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the entries live for the process.
        }
    }
}
