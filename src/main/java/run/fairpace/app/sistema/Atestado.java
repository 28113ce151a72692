/*
 * Creates a fresh EC P-256 signing key in the Android Keystore whose attestation certificate
 * embeds a challenge supplied by the caller. The certificate chain comes back as Base64 strings,
 * and later calls sign data with that same key. Flutter method-channel calls enter through tratar,
 * which checks the arguments and runs the keystore work on a new thread. Replies are posted
 * through the given Handler, so they are sent on its thread. Because every preparar replaces the
 * key, assinar returns null until preparar has succeeded at least once.
 */
package run.fairpace.app.sistema;

import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class Atestado {
    /**
     * The Dart side must register its channel under this same name.
     */
    public static final String CANAL = "run.fairpace.app/atestado";
    /**
     * preparar and assinar share this single alias, so only one attestation key exists at a time.
     */
    private static final String ALIAS = "fairpace_atestado";
    private static final String PROVEDOR = "AndroidKeyStore";
    public static final Atestado INSTANCE = new Atestado();

    private Atestado() {
    }

    public final List<String> preparar(byte[] desafio) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        desafio.getClass();
        KeyStore loja = KeyStore.getInstance(PROVEDOR);
        // The AndroidKeyStore provider is initialized with a null load parameter; no stream or
        // password is involved.
        loja.load(null);
        if (loja.containsAlias(ALIAS)) {
            // Removing the old entry leaves the alias holding only the newly generated key and a
            // chain carrying the new challenge.
            loja.deleteEntry(ALIAS);
        }
        KeyPairGenerator gerador = KeyPairGenerator.getInstance("EC", PROVEDOR);
        // propósito 4 = PURPOSE_SIGN; o desafio entra no certificado de atestado
        gerador.initialize(new KeyGenParameterSpec.Builder(ALIAS, 4).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").setAttestationChallenge(desafio).build());
        // The returned pair is discarded because the keystore keeps it under the alias and the
        // chain is read back from the store.
        gerador.generateKeyPair();
        Certificate[] cadeia = loja.getCertificateChain(ALIAS);
        // A missing chain yields an empty list instead of null.
        if (cadeia == null) {
            return Collections.emptyList();
        }
        ArrayList arrayList = new ArrayList(cadeia.length);
        for (Certificate cert : cadeia) {
            // Flag 2 is Base64.NO_WRAP, so each certificate becomes a single line. The order
            // follows getCertificateChain, starting with the certificate for the alias.
            arrayList.add(Base64.encodeToString(cert.getEncoded(), 2));
        }
        return arrayList;
    }

    public final String assinar(byte[] dados) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, CertificateException {
        dados.getClass();
        KeyStore loja = KeyStore.getInstance(PROVEDOR);
        loja.load(null);
        KeyStore.Entry entrada = loja.getEntry(ALIAS, null);
        KeyStore.PrivateKeyEntry keyEntry = entrada instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entrada : null;
        // A missing alias, or an entry that is not a private key, yields null rather than an
        // exception.
        if (keyEntry == null) {
            return null;
        }
        // SHA256withECDSA hashes the input with SHA-256, the digest authorized when the key was
        // generated.
        Signature assinatura = Signature.getInstance("SHA256withECDSA");
        assinatura.initSign(keyEntry.getPrivateKey());
        assinatura.update(dados);
        return Base64.encodeToString(assinatura.sign(), 2);
    }

    /**
     * Missing arguments are rejected at once on the calling thread, and only valid calls start a
     * worker thread. Method names other than "preparar" and "assinar" get notImplemented.
     */
    public static void tratar(MethodCall chamada, final MethodChannel.Result resultado, final Handler handler) {
        chamada.getClass();
        resultado.getClass();
        handler.getClass();
        String metodo = chamada.method;
        if (metodo.equals("preparar")) {
            // A non-byte-array argument fails this cast with ClassCastException on the calling
            // thread, not on the worker.
            final byte[] desafio = (byte[]) chamada.argument("desafio");
            if (desafio == null) {
                resultado.error("falha", "desafio ausente", null);
                return;
            } else {
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        Atestado.prepararEmThread(desafio, handler, resultado);
                    }
                }).start();
                return;
            }
        }
        if (metodo.equals("assinar")) {
            final byte[] dados = (byte[]) chamada.argument("dados");
            if (dados == null) {
                resultado.error("falha", "dados ausentes", null);
                return;
            } else {
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        Atestado.assinarEmThread(dados, handler, resultado);
                    }
                }).start();
                return;
            }
        }
        resultado.notImplemented();
    }

    static void prepararEmThread(byte[] $desafio, Handler $handler, final MethodChannel.Result $resultado) {
        try {
            // On success the chain list is posted. On any exception an error coded "sem_atestado"
            // is posted instead, and either way the reply reaches the result on the handler's
            // thread.
            final List<String> cadeia = INSTANCE.preparar($desafio);
            $handler.post(new Runnable() {
                @Override
                public final void run() {
                    Atestado.entregarLista($resultado, cadeia);
                }
            });
        } catch (final Exception e) {
            $handler.post(new Runnable() {
                @Override
                public final void run() {
                    Atestado.entregarErro($resultado, e);
                }
            });
        }
    }

    private static final void entregarLista(MethodChannel.Result resultado, List cadeia) {
        resultado.success(cadeia);
    }

    public static void entregarErro(MethodChannel.Result resultado, Exception e) {
        // Only the exception's simple class name is sent; its message and stack trace are not.
        resultado.error("sem_atestado", e.getClass().getSimpleName(), null);
    }

    // Falhas na assinatura são entregues como resultado nulo
    static void assinarEmThread(byte[] $dados, Handler $handler, final MethodChannel.Result $resultado) {
        String result;
        try {
            String assinar = INSTANCE.assinar($dados);
            result = assinar;
        } catch (Exception e) {
            result = null;
        }
        // Both a missing key and a thrown exception leave result null, so the caller receives the
        // same null reply in either case and cannot tell them apart.
        final String assinatura = result;
        $handler.post(new Runnable() {
            @Override
            public final void run() {
                Atestado.entregarAssinatura($resultado, assinatura);
            }
        });
    }

    public static void entregarAssinatura(MethodChannel.Result resultado, String assinatura) {
        // A null signature is passed to success as a null value, not reported as an error.
        resultado.success(assinatura);
    }
}
