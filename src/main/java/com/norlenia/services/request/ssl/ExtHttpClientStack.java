package com.norlenia.services.request.ssl;

import com.android.volley.toolbox.HurlStack;

/**
 * Volley stack whose https connections trust only the key store of the given SslHttpClient. Plain
 * http URLs are opened as usual.
 */
public class ExtHttpClientStack extends HurlStack {

    public ExtHttpClientStack(SslHttpClient sslHttpClient) {
        super(null, sslHttpClient.getSslSocketFactory());
    }
}
