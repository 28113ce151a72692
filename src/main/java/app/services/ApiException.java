package app.services;

import com.google.android.gms.common.api.Status;

/** Exceção com o código e a mensagem de um {@link Status}. */
public class ApiException extends Exception {

    public final Status status;

    public ApiException(Status status) {
        // Message is "code: text"; a null status message leaves it empty, e.g. "8: ".
        super(status.getStatusCode() + ": " + (status.getStatusMessage() == null ? "" : status.getStatusMessage()));
        this.status = status;
    }
}
