package org.apache.oltu.oauth2.rsfilter;

import java.security.Principal;

/**
 * Interface describing the result of evaluating an OAuth token against a particular resource/request
 */
public interface OAuthDecision {
    /**
     * @return the Principal to associate with the request
     */
    Principal getPrincipal();

    /**
     * @return the OAuthClient to associate with the request
     */
    OAuthClient getOAuthClient();
}
