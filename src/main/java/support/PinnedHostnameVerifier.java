/*
 * Host names are compared with String.equals, so a name that differs even in letter case is
 * refused, and the SSL session is never consulted.
 */
package support;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts the backend's own host name only. */
public final class PinnedHostnameVerifier implements HostnameVerifier {
    private static final String BACKEND_HOST = "parcel-backend.example";

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return BACKEND_HOST.equals(hostname);
    }
}
