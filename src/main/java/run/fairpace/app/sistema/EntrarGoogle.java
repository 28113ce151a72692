/*
 * Runs Google sign-in through Android's Credential Manager and reports the result to a
 * three-argument callback: either an ID token, or an error code with a message for the user. The
 * client id check, the nonce check and the Google services check answer right away, before any
 * request is built. Otherwise the code sends one request with a single Google ID option and
 * translates its success or error on the main thread. The singleton keeps no state, and each call
 * builds its own request, executor and callback.
 */
package run.fairpace.app.sistema;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;

import androidx.credentials.CredentialManager;

import androidx.credentials.CredentialManagerCallback;

import androidx.credentials.CredentialOption;

import androidx.credentials.Credential;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import kotlin.jvm.functions.Function3;


import run.fairpace.app.gravacao.FonteLocalizacao;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Entrar com o Google, pelo Credential Manager.
 */
public final class EntrarGoogle {

    /**
     * Used for every error the code does not map to cancellation, a missing account or a missing
     * provider.
     */
    private static final String TEXTO_FALHA =
            "Não foi possível entrar com o Google. Tente de novo.";

    /**
     * Used both by the services check before the request and by provider configuration or
     * unsupported errors, so the caller gets the same code and text in either case.
     */
    private static final String TEXTO_SEM_GOOGLE =
            "Este celular não tem os serviços do Google em dia. "
                    + "Entre com e-mail e senha.";

    public static final EntrarGoogle INSTANCE = new EntrarGoogle();

    private EntrarGoogle() {
    }

    /**
     * Abre o seletor de conta. O resultado volta em {@code aoTerminar}:
     * - {@code id_token} != null: a entrada deu certo;
     * - {@code erro} = "cancelado": a pessoa fechou, nada acontece;
     * - {@code erro} = "sem_google": o celular não tem os serviços do Google
     *   em dia, e o caminho manual fica liberado;
     * - {@code erro} = "sem_conta": aparelho sem conta Google;
     * - {@code erro} = "falha": qualquer outra coisa.
     */
    public static void entrar(Activity activity, String serverClientId, String nonce,
                             Function3<String, String, String, Object> aoTerminar) {
        // A null-safe blank check: an empty or whitespace-only client id means sign-in is not set
        // up, so the caller gets "falha" and no request is made.
        if (StringsKt.isBlank(serverClientId)) {
            aoTerminar.invoke(null, "falha", "A entrada pelo Google não está configurada.");
            return;
        }

        // The nonce goes into the Google ID option below, so a blank one stops the flow here with
        // "falha".
        if (StringsKt.isBlank(nonce)) {
            aoTerminar.invoke(null, "falha",
                    "O servidor não mandou a confirmação da entrada. Tente de novo.");
            return;
        }

        // Runs before the request is built, so a device without up-to-date Google services goes
        // straight to the manual path with "sem_google".
        if (!FonteLocalizacao.Companion.temServicosGoogle(activity)) {
            aoTerminar.invoke(null, "sem_google", TEXTO_SEM_GOOGLE);
            return;
        }

        if (serverClientId.length() == 0) {
            throw new IllegalArgumentException("serverClientId should not be empty");
        }

        // The request has only this option, so the token that comes back is issued for this server
        // client id and carries this nonce.
        CredentialOption opcao = new GetGoogleIdOption.Builder().setServerClientId(serverClientId).setNonce(nonce).build();

        List<CredentialOption> opcoes = new ArrayList<>();
        opcoes.add(opcao);
        GetCredentialRequest pedido = new GetCredentialRequest.Builder().setCredentialOptions(opcoes).build();

        CancellationSignal cancelamento = new CancellationSignal();
        // Both branches deliver the callbacks on the main thread: the main executor from API 28,
        // and a Handler on the main looper before that. This means aoTerminar can touch the UI.
        Executor executor =
                Build.VERSION.SDK_INT >= 28
                        ? ContextCompat.getMainExecutor(activity)
                        : ExecutorCompat.create(new Handler(activity.getMainLooper()));

        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback =
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse resposta) {
                        Credential credencial = resposta.getCredential();
                        // Only a CustomCredential of the Google ID token type carries the token.
                        // Any other credential, such as a password, ends as "falha" with "Tipo de
                        // credencial inesperado."
                        if (credencial instanceof CustomCredential
                                && credencial.getType()
                                .equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
                            try {
                                // createFrom parses the credential's data bundle. If the bundle
                                // cannot be read, it throws and the caller gets "Resposta do
                                // Google inválida."
                                String idToken =
                                        GoogleIdTokenCredential.createFrom(credencial.getData()).getIdToken();
                                aoTerminar.invoke(idToken, null, null);
                            } catch (Exception erro) {
                                aoTerminar.invoke(null, "falha", "Resposta do Google inválida.");
                            }
                        } else {
                            aoTerminar.invoke(null, "falha", "Tipo de credencial inesperado.");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException erro) {
                        // Cancellation is checked first and passes a null message, so closing the
                        // picker shows nothing to the person.
                        if (erro instanceof GetCredentialCancellationException) {
                            aoTerminar.invoke(null, "cancelado", null);
                        } else if (erro instanceof NoCredentialException) {
                            // NoCredentialException is reported as "sem_conta", which lets the
                            // caller tell a device with no Google account apart from a generic
                            // failure.
                            aoTerminar.invoke(null, "sem_conta",
                                    "Nenhuma conta do Google neste aparelho.");
                        } else if (erro instanceof GetCredentialProviderConfigurationException
                                || erro instanceof GetCredentialUnsupportedException) {
                            // Sem provedor de credenciais que atenda: o caminho
                            // manual fica liberado.
                            Log.w("Fairpace",
                                    "entrar com o Google: "
                                            + erro.getClass().getSimpleName());
                            aoTerminar.invoke(null, "sem_google", TEXTO_SEM_GOOGLE);
                        } else {
                            // Only the exception's class name is logged, not its message, before
                            // the generic "falha" text goes to the caller.
                            Log.w("Fairpace",
                                    "entrar com o Google: "
                                            + erro.getClass().getSimpleName());
                            aoTerminar.invoke(null, "falha", TEXTO_FALHA);
                        }
                    }
                };

        // O Credential Manager escolhe o provedor: o do sistema a partir do Android 14, se houver;
        // senão, o padrão. With no provider, the error goes through the same callback, so the
        // caller gets "sem_google" as for any missing provider.
        CredentialManager.create(activity).getCredentialAsync(activity, pedido, cancelamento, executor, callback);
    }
}
