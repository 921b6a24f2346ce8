/*
 * Callbacks HSURLConnection invokes, mostly on its worker thread, to report a finished or failed
 * request.
 */
package com.tormerio.http;

public interface HSURLConnectionListener {
    void hsurlConnectionDidFinishLoading(com.tormerio.http.HSURLConnection con);

    void hsurlConnectionFailed(com.tormerio.http.HSURLConnection con, Exception e);
}
