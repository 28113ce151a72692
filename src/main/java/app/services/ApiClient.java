/*
 * Declares a client contract: connect with an account accessor and a scope set, disconnect, query
 * connection state, scopes, features and version, and register connection and failure listeners.
 */
package app.services;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface ApiClient {

    /**
     * Set is a raw type, so the scope elements carry no compile-time type.
     */
    void connect(IAccountAccessor opcoes, Set escopos);

    void disconnect();

    boolean isConnected();

    boolean isConnecting();

    Set getScopes();

    void setAccountName(String accountName);

    Feature[] getAvailableFeatures();

    int getClientVersion();

    void setConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks);

    void setConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener);

    String getEndpointPackageName();

    boolean requiresSignIn();
}
