/*
 * Drives ScramShaClient through the client steps of a SCRAM-SHA-256 exchange with a fixed nonce,
 * so its output can be compared exactly with the RFC 7677 example values in the constants. Server
 * messages are wrapped by header into the sid/data form that the process methods parse. Calls must
 * run in protocol order (client-first, server-first, client-final, server-final), since later
 * steps use the nonce, salt, iteration count, sid and expected signature kept from earlier ones.
 * Further tests recompute the server signature independently and check refusals and method choice.
 */
package com.couchbase.analytics.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The client steps of a SCRAM-SHA exchange, checked against the SCRAM-SHA-256 example of RFC 7677
 * (user "user", password "pencil"), carried in the sid/data form of the HTTP headers.
 */
public class ScramShaClientTest {
    private static final String CLIENT_NONCE = "rOprNGfwEbeRWgbNEkqO";
    private static final String SERVER_FIRST =
            "r=rOprNGfwEbeRWgbNEkqO%hvYDpWUa2RaTCAfuxFIlj)hNlF$k0,s=W22ZaJ0SNY7soEsUEjb6gQ==,i=4096";
    private static final String CLIENT_FINAL = "c=biws,r=rOprNGfwEbeRWgbNEkqO%hvYDpWUa2RaTCAfuxFIlj)hNlF$k0,"
            + "p=dHzbZapWIk4jUhN+Ute9ytag9zjfMHgsqmmiz7AndVQ=";
    private static final String SERVER_FINAL = "v=6rriTRBi23WpRR/wtup+mMhUZUn/dB5nLTJRsjl95G4=";

    /**
     * Overrides nonce generation so the client-first message and every value derived from it are
     * deterministic.
     */
    private static ScramShaClient client(String nonce) {
        return new ScramShaClient(ScramShaClient.Method.SCRAM_SHA_256) {
            @Override
            protected String generateClientNonce(int nonceLength) {
                return nonce;
            }
        };
    }

    /**
     * Builds the server's header: the method name, sid=s1 as the session id the client must echo,
     * and the message in base64.
     */
    private static String header(String message) {
        return "SCRAM-SHA-256 sid=s1,data="
                + Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void exchangeMatchesRfcExample() {
        ScramShaClient client = client(CLIENT_NONCE);
        assertEquals("n,,n=user,r=" + CLIENT_NONCE, client.getClientFirstMessage("user"));
        assertEquals("SCRAM-SHA-256 data=" + Base64.getEncoder()
                .encodeToString(("n,,n=user,r=" + CLIENT_NONCE).getBytes(StandardCharsets.UTF_8)),
                client.encodeMessage("n,,n=user,r=" + CLIENT_NONCE));
        client.processServerFirstMessage(header(SERVER_FIRST));
        // With the RFC's nonce, salt, 4096 iterations and password, the proof must equal the RFC's
        // p= value exactly.
        assertEquals(CLIENT_FINAL, client.getClientFinalMessage("pencil"));
        // the sid the server assigned goes into every later message
        assertEquals("SCRAM-SHA-256 sid=s1,data=eA==", client.encodeMessage("x"));
        // Returns normally only when the v= signature matches the one the client expects; a
        // mismatch throws, as the wrong-password test shows.
        client.processServerFinalMessage(header(SERVER_FINAL));
    }

    @Test
    public void nonAsciiUserAndPasswordAreSignedAsUtf8() throws Exception {
        String user = "us\u00e9r";
        String password = "p\u00e9ncil";
        ScramShaClient client = client(CLIENT_NONCE);
        // Drops the gs2 header n,, to leave the client-first-bare part that enters the auth
        // message.
        String clientFirstBare = client.getClientFirstMessage(user).substring("n,,".length());
        client.processServerFirstMessage(header(SERVER_FIRST));
        String clientFinal = client.getClientFinalMessage(password);
        // the server's side of RFC 5802, over the UTF-8 bytes of the password and the messages
        String authMessage =
                clientFirstBare + "," + SERVER_FIRST + "," + clientFinal.substring(0, clientFinal.indexOf(",p="));
        byte[] salt = Base64.getDecoder().decode("W22ZaJ0SNY7soEsUEjb6gQ==");
        // PBKDF2 with the salt and iteration count from SERVER_FIRST and a 256-bit key, the length
        // of a SHA-256 output.
        byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 4096, 256)).getEncoded();
        byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
        // Passes only if the client signed the same UTF-8 bytes for the é characters as this
        // computation did.
        client.processServerFinalMessage(header("v=" + Base64.getEncoder().encodeToString(serverSignature)));
    }

    private static byte[] hmac(byte[] key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void serverThatDoesNotKnowThePasswordIsRefused() {
        ScramShaClient client = client(CLIENT_NONCE);
        client.getClientFirstMessage("user");
        client.processServerFirstMessage(header(SERVER_FIRST));
        // The proof comes from the wrong password, so the signature the client expects differs
        // from the RFC's v= value.
        client.getClientFinalMessage("not-pencil");
        assertThrows(IllegalStateException.class, () -> client.processServerFinalMessage(header(SERVER_FINAL)));
    }

    @Test
    public void malformedServerFirstMessagesAreRefused() {
        // the server nonce must extend the client nonce
        ScramShaClient other = client("someOtherNonce");
        other.getClientFirstMessage("user");
        assertThrows(IllegalArgumentException.class, () -> other.processServerFirstMessage(header(SERVER_FIRST)));
        // iteration count must be a positive integer
        ScramShaClient client = client(CLIENT_NONCE);
        client.getClientFirstMessage("user");
        assertThrows(IllegalArgumentException.class,
                () -> client.processServerFirstMessage(header(SERVER_FIRST.replace("i=4096", "i=0"))));
        // A header that is not SCRAM at all is rejected too.
        assertThrows(IllegalArgumentException.class, () -> client.processServerFirstMessage("Basic realm=x"));
    }

    @Test
    public void strongestOfferedMethodIsChosen() {
        // The order of the offer does not matter: the strongest hash listed wins.
        assertEquals(ScramShaClient.Method.SCRAM_SHA_512,
                ScramShaClient.Method.bestMethod("SCRAM-SHA-1 SCRAM-SHA-512 SCRAM-SHA-256").get());
        assertEquals(ScramShaClient.Method.SCRAM_SHA_1, ScramShaClient.Method.bestMethod("SCRAM-SHA-1").get());
    }
}
