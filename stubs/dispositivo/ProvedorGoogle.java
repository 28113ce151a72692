/*
 * Stand-in for Google's sign-in on the device (a sign-in service, not rebuilt here): the credential
 * provider that androidx.credentials takes from the manifest's CREDENTIAL_PROVIDER_KEY, as a real
 * build's merged manifest names Google's. It answers a GetGoogleIdOption with a
 * GoogleIdTokenCredential for the device's first Google account, whose ID token it mints from the
 * request: an unsigned JWT with iss, aud (the server client id), nonce, sub and email. With no
 * Google account on the device it fails with NoCredentialException, as Google's does.
 */
package dispositivo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProvedorGoogle implements CredentialProvider {
    /** The service entry under which the manifest names this provider; it is never started. */
    public static final class Registro extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private final Context context;

    public ProvedorGoogle(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] contas = AccountManager.get(context).getAccountsByType("com.google");
        for (CredentialOption opcao : request.getCredentialOptions()) {
            if (!(opcao instanceof GetGoogleIdOption) || contas.length == 0) continue;
            GetGoogleIdOption google = (GetGoogleIdOption) opcao;
            String token;
            try {
                JSONObject carga = new JSONObject()
                        .put("iss", "https://accounts.google.com")
                        .put("aud", google.getServerClientId())
                        .put("nonce", google.getNonce())
                        .put("sub", UUID.nameUUIDFromBytes(contas[0].name.getBytes(StandardCharsets.UTF_8)).toString())
                        .put("email", contas[0].name);
                token = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(carga.toString()) + ".";
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            GoogleIdTokenCredential credencial =
                    new GoogleIdTokenCredential.Builder().setId(contas[0].name).setIdToken(token).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credencial)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("Nenhuma conta do Google no aparelho.")));
    }

    private static String base64Url(String texto) {
        return Base64.encodeToString(texto.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Só entrada com o Google.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Keeps no sign-in state, so there is nothing to clear.
        executor.execute(() -> callback.onResult(null));
    }
}
