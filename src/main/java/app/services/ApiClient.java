package app.services;

import java.util.Set;

public interface ApiClient {

    void connect(u1.f_2 opcoes, Set escopos);

    void disconnect();

    boolean isConnected();

    boolean isConnecting();

    /**
     * Raw Set; this interface doesn't fix the element type.
     */
    Set getScopes();

    void setAccountName(String accountName);

    r1.c_2[] getAvailableFeatures();

    int getClientVersion();

    void setConnectionCallbacks(u1.b_2 callbacks);

    void setConnectionFailedListener(d1.a_2 listener);

    String getEndpointPackageName();

    boolean requiresSignIn();
}
