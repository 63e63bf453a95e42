/*
 * Runs the client side of a SCRAM-SHA exchange and keeps its progress in instance fields, so one
 * instance serves one exchange and its calls must come in order: getClientFirstMessage,
 * processServerFirstMessage, getClientFinalMessage, then processServerFinalMessage. authMessage
 * grows at each step (client-first-bare, then server-first, then client-final-without-proof), and
 * both the client proof and the expected server signature are HMACs over that whole string. Server
 * messages arrive as "[method ]sid=...,data=<Base64>" and are parsed by parseSidAndData, while
 * encodeMessage builds the same shape for outgoing text. The Method enum picks the digest and HMAC
 * (SHA-512, SHA-256 or SHA-1) used throughout.
 */
package com.couchbase.analytics.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.digest.SHA1;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.jcajce.provider.digest.SHA512;

/**
 * Implements the client side for SCRAM-SHA-{1,256,512} authentication.
 */
public class ScramShaClient {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Random RANDOM = new SecureRandom();
    /**
     * Big-endian block index 1, appended to the salt for the first round of the salted-password
     * derivation.
     */
    private static final byte[] INT1 = { 0, 0, 0, 1 };

    /**
     * Base64 of the GS2 header "n,,", sent as the channel binding in the client-final-message.
     */
    private static final String ENCODED_HEADER = Base64.encodeBase64String("n,,".getBytes(StandardCharsets.US_ASCII));
    /**
     * Random bytes per client nonce; 24 bytes encode to exactly 32 Base64 characters with no
     * padding.
     */
    private static final int NONCE_LENGTH = 24;
    private static final String SID_PREFIX = "sid=";
    private static final String DATA_PREFIX = "data=";
    /**
     * Group 2 is the optional hash size, group 3 the sid and group 4 the Base64 data; the greedy
     * sid group ends at the last ",data=".
     */
    private static final Pattern AUTH_HEADER_PATTERN =
            Pattern.compile("(SCRAM-SHA-(1|256|512) )?" + SID_PREFIX + "(.*)," + DATA_PREFIX + "(.*)");
    private static final String GS2_HEADER = "n,,";

    protected final Method method;

    /**
     * Cleared when an exchange starts and then set from each server reply; encodeMessage includes
     * it only when it is non-null.
     */
    private String sid;
    private String data;
    private String clientNonce;
    private String serverNonce;
    private byte[] salt;
    private int iterations;
    /**
     * Derived once in getClientFinalMessage and reused by processServerFinalMessage to compute the
     * server key.
     */
    private byte[] saltedPassword;
    /**
     * Running SCRAM auth message; each step appends to it, so a skipped or repeated step changes
     * every later signature.
     */
    private String authMessage;

    /**
     * Declaration order matters: bestMethod walks values() from SHA-512 down to SHA-1 and takes
     * the first match.
     */
    public enum Method {
        SCRAM_SHA_512,
        SCRAM_SHA_256,
        SCRAM_SHA_1;

        private final boolean supported = true;

        boolean isSupported() {
            return supported;
        }

        public MessageDigest getMessageDigestInstance() {
            switch (this) {
                case SCRAM_SHA_512:
                    return new SHA512.Digest();
                case SCRAM_SHA_256:
                    return new SHA256.Digest();
                case SCRAM_SHA_1:
                    return new SHA1.Digest();
                default:
                    throw new UnsupportedOperationException(String.valueOf(this));
            }
        }

        /**
         * Builds a fresh HMAC over the chosen digest, keyed with key, so each caller gets its own
         * instance per key.
         */
        public HMac getHMacInstance(byte[] key) {
            final Digest d;
            switch (this) {
                case SCRAM_SHA_512:
                    d =  new SHA512Digest();
                    break;
                case SCRAM_SHA_256:
                    d = new SHA256Digest();
                    break;
                case SCRAM_SHA_1:
                    d = new SHA1Digest();
                    break;
                default:
                    throw new UnsupportedOperationException(String.valueOf(this));
            }
            HMac hmac = new HMac(d);
            hmac.init(new KeyParameter(key));
            return hmac;
        }

        /**
         * Matching is by substring against the hyphenated names from toString. Example:
         * "SCRAM-SHA-256 SCRAM-SHA-1" skips SCRAM-SHA-512 and returns SCRAM_SHA_256, and a string
         * naming none of them returns empty.
         */
        public static Optional<Method> bestMethod(String methods) {
            for (Method method : values()) {
                if (method.isSupported() && methods.contains(method.toString())) {
                    return Optional.of(method);
                }
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            return name().replace('_', '-');
        }
    }

    public ScramShaClient(Method method) {
        this.method = method;
    }

    /**
     * Starts a new exchange. It clears sid so the first encoded message carries none, and it
     * stores the bare part, without the "n,," GS2 header, as the start of authMessage; the
     * username is first normalised by SaslPrep.saslPrepStored.
     */
    public String getClientFirstMessage(String username) {
        sid = null;
        clientNonce = generateClientNonce(NONCE_LENGTH);
        authMessage = "n=" + SaslPrep.saslPrepStored(username) + ",r=" + clientNonce;
        return GS2_HEADER + authMessage;
    }

    private void parseSidAndData(String message) {
        Matcher matcher = AUTH_HEADER_PATTERN.matcher(message);
        if (!matcher.matches()) {
            LOGGER.error("can't parse SCRAM-SHA response: {}", message);
            throw new IllegalArgumentException("unexpected SCRAM-SHA response: " + message);
        }
        sid = matcher.group(3);
        // The data is decoded from Base64 as UTF-8 here, so later steps work on the plain SCRAM
        // text.
        data = decodeBase64ToString(matcher.group(4));
    }

    public void processServerFirstMessage(String message) {
        parseSidAndData(message);
        authMessage += ("," + data);
        // Expects exactly r=, s= and i= in that order, each with a non-empty value; for example
        // "r=abc123,s=q83vEjRW,i=4096" gives serverNonce "abc123", the salt decoded from
        // "q83vEjRW", and 4096 iterations.
        String[] parts = data.split(",");
        if (parts.length != 3) {
            throw new IllegalArgumentException("expected 3 fields in server-first-message: " + data);
        }
        if (!parts[0].startsWith("r=") || parts[0].length() < 3) {
            throw new IllegalArgumentException("server sent an invalid nonce: " + parts[0]);
        }
        if (!parts[1].startsWith("s=") || parts[1].length() < 3) {
            throw new IllegalArgumentException("server sent an invalid salt: " + parts[1]);
        }
        if (!parts[2].startsWith("i=") || parts[2].length() < 3) {
            throw new IllegalArgumentException("server sent an invalid iteration count: " + parts[2]);
        }

        serverNonce = parts[0].substring(2);
        String encodedSalt = parts[1].substring(2);
        try {
            iterations = Integer.parseInt(parts[2].substring(2));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("iteration count must be an integer: " + parts[2].substring(2));
        }
        if (iterations < 1) {
            throw new IllegalArgumentException("iteration count must be positive: " + iterations);
        }
        // The server nonce must extend the client nonce: with client "abc", the server nonce
        // "abcXYZ" passes and "XYZabc" is rejected.
        if (!(serverNonce.startsWith(clientNonce))) {
            throw new IllegalArgumentException(
                    "server nonce (" + serverNonce + ") doesn't contain client nonce (" + clientNonce + ")");
        }
        salt = Base64.decodeBase64(encodedSalt);
    }

    public String getClientFinalMessage(String password) {
        // ENCODED_HEADER echoes the "n,," header, which means no channel binding, and r= carries
        // the combined nonce.
        String clientFinalMessageWithoutProof = "c=" + ENCODED_HEADER + ",r=" + serverNonce;
        authMessage += ("," + clientFinalMessageWithoutProof);

        // Relies on salt and iterations set by processServerFirstMessage.
        initSaltedPassword(SaslPrep.saslPrepStored(password));

        // ClientKey = HMAC(SaltedPassword, "Client Key"), StoredKey = H(ClientKey),
        // ClientSignature = HMAC(StoredKey, authMessage), and the proof is ClientKey XOR
        // ClientSignature; the clone keeps clientKey intact because xor writes into its first
        // argument.
        byte[] clientKey = hmacHash(saltedPassword, "Client Key");
        byte[] storedKey = hash(clientKey);

        byte[] clientSignature = hmacHash(storedKey, authMessage);
        byte[] clientProof = clientKey.clone();
        xor(clientProof, clientSignature);
        return clientFinalMessageWithoutProof + ",p=" + Base64.encodeBase64String(clientProof);
    }

    public void processServerFinalMessage(String serverFinalMessage) {
        parseSidAndData(serverFinalMessage);

        // The final reply must be exactly one v= field, so a comma or any other leading attribute
        // is rejected.
        if (data.contains(",") || !data.startsWith("v=")) {
            throw new IllegalArgumentException("Received an invalid server-final-message: " + data);
        }

        byte[] decodedMessage = Base64.decodeBase64(data.substring(2));

        // Recomputes ServerSignature = HMAC(HMAC(SaltedPassword, "Server Key"), authMessage) and
        // requires it to equal the decoded v= value byte for byte.
        byte[] serverKey = hmacHash(saltedPassword, "Server Key");
        byte[] serverSignature = hmacHash(serverKey, authMessage);
        if (!Arrays.equals(decodedMessage, serverSignature)) {
            throw new IllegalStateException("server proof (" + Hex.encodeHexString(decodedMessage)
                    + ") doesn't match expected (" + Hex.encodeHexString(serverSignature) + ")");
        }
    }

    /**
     * Protected so subclasses can override the nonce source; the default draws from the shared
     * SecureRandom.
     */
    protected String generateClientNonce(int nonceLength) {
        byte[] result = new byte[nonceLength];
        ScramShaClient.RANDOM.nextBytes(result);
        return Base64.encodeBase64String(result);
    }

    /**
     * Encodes a message for the SCRAM-SHA auth header.
     *
     * @param rawMessage
     *            the raw message to be encoded.
     * @return encoded finalMessage with an auth method prepended
     */
    protected String encodeMessage(String rawMessage) {
        // Example: SCRAM_SHA_256 with sid "s1" gives "SCRAM-SHA-256 sid=s1,data=<Base64 of
        // rawMessage>", and with no sid the "sid=...," part is left out.
        String encodedMessage = method + " ";
        if (sid != null) {
            encodedMessage += SID_PREFIX + sid + ",";
        }
        encodedMessage += DATA_PREFIX + encodeBase64ToString(rawMessage);
        return encodedMessage;
    }

    /**
     * Computes Hi(password, salt, iterations): U1 = HMAC(password, salt + INT1), each later Ui =
     * HMAC(password, Ui-1), and saltedPassword is the XOR of all Ui. BouncyCastle's doFinal resets
     * the MAC to its keyed state, so one instance serves every round, and with iterations = 1 the
     * loop is skipped and the result is U1.
     */
    private void initSaltedPassword(String password) {
        HMac mac = method.getHMacInstance(password.getBytes(StandardCharsets.UTF_8));
        mac.update(salt, 0, salt.length);
        mac.update(ScramShaClient.INT1, 0, ScramShaClient.INT1.length);
        saltedPassword = new byte[mac.getMacSize()];
        mac.doFinal(saltedPassword, 0);
        byte[] prev = saltedPassword.clone();
        for (int i = 1; i < iterations; i++) {
            mac.update(prev, 0, prev.length);
            // The output overwrites prev, which then feeds the next round.
            mac.doFinal(prev, 0);
            xor(saltedPassword, prev);
        }
    }

    private byte[] hash(byte[] value) {
        return method.getMessageDigestInstance().digest(value);
    }

    private byte[] hmacHash(byte[] secret, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        HMac hmac = method.getHMacInstance(secret);
        hmac.update(bytes, 0, bytes.length);
        byte[] result = new byte[hmac.getMacSize()];
        hmac.doFinal(result, 0);
        return result;
    }

    /**
     * XORs array2 into array1 in place; the lengths must be equal, which holds for outputs of the
     * same method's HMAC.
     */
    private void xor(byte[] array1, byte[] array2) {
        if (array1.length != array2.length) {
            throw new IllegalArgumentException(
                    "array lengths do not match: " + array1.length + "," + array2.length);
        }
        for (int i = 0; i < array1.length; i++) {
            array1[i] = (byte) (array1[i] ^ array2[i]);
        }
    }

    private static String encodeBase64ToString(String input) {
        return Base64.encodeBase64String(input.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeBase64ToString(String input) {
        return new String(Base64.decodeBase64(input), StandardCharsets.UTF_8);
    }
}
