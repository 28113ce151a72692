package run.fairpace.app.sistema;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Verificacao;

import apoio.Executores;

import colecoes.Colecoes;

import comum.Listas;

import credenciais.CallbackCredencial;
import credenciais.Credencial;
import credenciais.CredencialGoogleId;
import credenciais.PedidoCredencial;
import credenciais.Provedor;
import credenciais.ProvedorDoSistema;
import credenciais.RespostaCredencial;

import erroscredencial.ErroCancelado;
import erroscredencial.ErroCredencial;
import erroscredencial.ErroSemConta;
import erroscredencial.ErroSemProvedor;
import erroscredencial.ErroServicosGoogle;

import executores.ExecutorDoHandler;

import fabrica.FabricaCredenciais;

import funcoes.AoTerminar;

import opcoes.OpcaoCredencial;

import run.fairpace.app.MainActivityBridge;
import run.fairpace.app.gravacao.FonteLocalizacao;

import textos.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Entrar com o Google, pelo Credential Manager.
 */
public final class EntrarGoogle {

    /**
     * Shown for any credential error not mapped to "cancelado", "sem_conta" or "sem_google".
     */
    private static final String TEXTO_FALHA =
            "Não foi possível entrar com o Google. Tente de novo.";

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
    public final void entrar(Activity activity, String serverClientId, String nonce,
                             AoTerminar aoTerminar) {
        // Each early exit reports through aoTerminar once and returns, so the account picker opens
        // only with a client id, a nonce and Google services present.
        if (Textos.emBranco(serverClientId)) {
            ((MainActivityBridge) aoTerminar).query(null, "falha", "A entrada pelo Google não está configurada.");
            return;
        }

        if (Textos.emBranco(nonce)) {
            ((MainActivityBridge) aoTerminar).query(null, "falha",
                    "O servidor não mandou a confirmação da entrada. Tente de novo.");
            return;
        }

        // Checked before any request is built, so a device without up-to-date Google services gets
        // "sem_google" and the manual path, not a generic failure.
        if (!FonteLocalizacao.Companion.temServicosGoogle(activity)) {
            ((MainActivityBridge) aoTerminar).query(null, "sem_google", TEXTO_SEM_GOOGLE);
            return;
        }

        if (serverClientId.length() == 0) {
            Verificacao.falhar("serverClientId should not be empty");
            return;
        }

        OpcaoCredencial opcao = new OpcaoCredencial(serverClientId, nonce);

        List<OpcaoCredencial> opcoes = new ArrayList<>();
        opcoes.add(opcao);
        List<OpcaoCredencial> lista = Colecoes.paraLista(opcoes);
        PedidoCredencial pedido = new PedidoCredencial(lista);

        CancellationSignal cancelamento = new CancellationSignal();
        // Below API 28 the callbacks are posted through a Handler on the activity's main looper.
        Executor executor =
                Build.VERSION.SDK_INT >= 28
                        ? Executores.principal(activity)
                        : new ExecutorDoHandler(new Handler(activity.getMainLooper()), 1);

        CallbackCredencial<RespostaCredencial, ErroCredencial> callback =
                new CallbackCredencial<RespostaCredencial, ErroCredencial>() {
                    @Override
                    public void onResult(RespostaCredencial resposta) {
                        Credencial credencial = resposta.credencial;
                        // Only a Google ID token credential carries an idToken; any other class or
                        // type ends as "falha".
                        if (credencial instanceof CredencialGoogleId
                                && ((String) credencial.tipo)
                                .equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
                            // A bundle that cannot be read as a Google credential is reported as
                            // "falha" instead of escaping the callback.
                            try {
                                String idToken =
                                        Listas.lerCredencialGoogle((Bundle) credencial.dados).idToken;
                                ((MainActivityBridge) aoTerminar).query(idToken, null, null);
                            } catch (Exception erro) {
                                ((MainActivityBridge) aoTerminar).query(null, "falha", "Resposta do Google inválida.");
                            }
                        } else {
                            ((MainActivityBridge) aoTerminar).query(null, "falha", "Tipo de credencial inesperado.");
                        }
                    }

                    @Override
                    public void onError(ErroCredencial erro) {
                        // Cancelling sends no message, so the caller can close quietly.
                        if (erro instanceof ErroCancelado) {
                            ((MainActivityBridge) aoTerminar).query(null, "cancelado", null);
                        } else if (erro instanceof ErroSemConta) {
                            ((MainActivityBridge) aoTerminar).query(null, "sem_conta",
                                    "Nenhuma conta do Google neste aparelho.");
                        } else if (erro instanceof ErroSemProvedor
                                || erro instanceof ErroServicosGoogle) {
                            // Sem provedor de credenciais que atenda: o caminho
                            // manual fica liberado.
                            Log.w("Fairpace",
                                    "entrar com o Google: "
                                            + erro.getClass().getSimpleName());
                            ((MainActivityBridge) aoTerminar).query(null, "sem_google", TEXTO_SEM_GOOGLE);
                        } else {
                            // Only the error class name is logged, not its message.
                            Log.w("Fairpace",
                                    "entrar com o Google: "
                                            + erro.getClass().getSimpleName());
                            ((MainActivityBridge) aoTerminar).query(null, "falha", TEXTO_FALHA);
                        }
                    }
                };

        // Escolhe o provedor: o do sistema a partir do Android 14, se houver;
        // senão, o padrão.
        FabricaCredenciais fabrica = new FabricaCredenciais(activity);
        Provedor provedor = null;
        if (pedido.equals("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL")) {
            provedor = fabrica.provedorPadrao();
        } else {
            for (OpcaoCredencial opcaoPedida : lista) {
            }
            int versao = Build.VERSION.SDK_INT;
            // From API 34 the system provider is tried first, falling back to the default one when
            // it is not available on the device.
            if (versao >= 34) {
                ProvedorDoSistema doSistema = new ProvedorDoSistema((Context) fabrica.contexto);
                if (doSistema.isAvailableOnDevice()) {
                    provedor = doSistema;
                }
                if (provedor == null) {
                    provedor = fabrica.provedorPadrao();
                }
            } else if (versao <= 33) {
                provedor = fabrica.provedorPadrao();
            }
        }
        // With no provider, the error goes through the same callback, so the caller gets
        // "sem_google" as for any missing provider.
        if (provedor == null) {
            callback.onError(new ErroSemProvedor(
                    "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
            return;
        }
        provedor.onGetCredential(activity, pedido, cancelamento, executor, callback);
    }
}
