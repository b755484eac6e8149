/*
 * Obtains an OAuth 2 access token and refresh token from a token endpoint and writes them to a
 * file. main reads seven positional arguments and first tries to exchange the authorization code.
 * Only if that attempt returns null does it try the refresh-token grant. The resulting pair is
 * written as two CRLF-terminated lines. Any failure, including missing arguments, ends up printed
 * as a message on standard output rather than propagated out of main.
 */
package com.talrelix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class Main {
    public static void main(String[] args) {
        try {
            // Arguments are positional; with fewer than seven, the index lookup throws, main's
            // catch prints the message, and no file is written.
            String clientId = args[0];
            String clientSecret = args[1];
            String redirectUri = args[2];
            String urlToken = args[3];
            String authorizationCode = args[4];
            String refreshToken = args[5];
            String outputFile = args[6];

            Tuple2<String,String> tokens = GetAccessToken(clientId, clientSecret, authorizationCode,
                    redirectUri, urlToken);

            // Fall back to the refresh grant when the authorization code cannot be exchanged
            if(tokens == null)
                tokens = RefreshToken(clientId, clientSecret, refreshToken, urlToken);

            // Access token goes first and refresh token second, each followed by CR LF, so tokens
            // "abc" and "def" give "abc\r\ndef\r\n".
            String content = String.format("%s\r\n%s\r\n", tokens.getItem1(), tokens.getItem2());

            // CREATE together with TRUNCATE_EXISTING replaces any earlier contents of the file
            // instead of appending to them.
            Files.write(Paths.get(outputFile), content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) {
            // Only the message is printed, and main then returns normally.
            System.out.println(ex.getMessage());
        }
    }

    private static Tuple2<String,String> RefreshToken(final String clientId, final String clientSecret,
                                                      final String oldRefreshToken, final String tokenUri)
    {
        try
        {
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            // buildBodyMessage places the grant parameters in the request body rather than in the
            // URL.
            OAuthClientRequest request = OAuthClientRequest.tokenLocation(tokenUri)
                    .setGrantType(GrantType.REFRESH_TOKEN)
                    .setClientId(clientId)
                    .setClientSecret(clientSecret)
                    .setRefreshToken(oldRefreshToken)
                    .buildBodyMessage();

            OAuthJSONAccessTokenResponse response = oAuthClient.accessToken(request);

            return new Tuple2<>(response.getAccessToken(), response.getRefreshToken());
        }
        catch (Exception ex)
        {
            // The last grant failed too: its error goes on to main, which prints it.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    private static Tuple2<String,String> GetAccessToken(final String clientId, final String clientSecret,
                                                        final String authorizationCode, final String redirectUri,
                                                        final String tokenUri)
    {
        try
        {
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            OAuthClientRequest request = OAuthClientRequest.tokenLocation(tokenUri)
                .setGrantType(GrantType.AUTHORIZATION_CODE)
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setRedirectURI(redirectUri)
                .setCode(authorizationCode)
                .buildBodyMessage();

            OAuthJSONAccessTokenResponse response = oAuthClient.accessToken(request);

            return new Tuple2<>(response.getAccessToken(), response.getRefreshToken());
        }
        catch (Exception ex)
        {
            // Any exception, whether from the network or from an error response, becomes null here
            // and its cause is discarded; main treats that null as the signal to try the refresh
            // grant.
            return null;
        }
    }
}
