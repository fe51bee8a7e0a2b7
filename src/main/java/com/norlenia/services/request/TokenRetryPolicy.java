package com.norlenia.services.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

/**
 * Volley's DefaultRetryPolicy for requests that send the user's token. Volley reports a 401 or 403
 * answer as an AuthFailureError; when an attempt is left, the request then fetches a new token, so
 * the retry carries fresh headers.
 */
public class TokenRetryPolicy extends DefaultRetryPolicy {

    public interface TokenRequest {
        void fetchNewTokenIfExpired() throws AuthFailureError;
    }

    private final TokenRequest mRequest;

    public TokenRetryPolicy(TokenRequest request, int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        mRequest = request;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // Throws the error when no attempt is left, so no token is fetched for a request that ends.
        super.retry(error);
        if (error instanceof AuthFailureError) {
            mRequest.fetchNewTokenIfExpired();
        }
    }
}
