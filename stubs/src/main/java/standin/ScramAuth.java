// Stand-in for the cluster manager's SCRAM-SHA authentication over HTTP, not the real one.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of a SCRAM-SHA-1/256/512 exchange (RFC 5802) carried in HTTP headers, as the
 * remote-link client speaks it:
 * <ol>
 * <li>request {@code Authorization: SCRAM-SHA-512 data=<base64 client-first>} is answered 401 with
 * {@code WWW-Authenticate: SCRAM-SHA-512 sid=<sid>,data=<base64 server-first>};</li>
 * <li>request {@code Authorization: SCRAM-SHA-512 sid=<sid>,data=<base64 client-final>} is served
 * as that user when the proof holds, with {@code Authentication-Info: sid=<sid>,data=<base64 v=...>}.
 * </li>
 * </ol>
 * The salted password is derived from the password the stand-in keeps for the user.
 */
final class ScramAuth {
    private static final Pattern HEADER = Pattern.compile("SCRAM-SHA-(1|256|512) (?:sid=([^,]*),)?data=(.*)");
    private static final int ITERATIONS = 4096;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Exchanges waiting for their client-final message, by sid. */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    private static final class Pending {
        final Users.User user;
        final String bits;
        final String serverNonce;
        final byte[] saltedPassword;
        final String firstMessages;

        Pending(Users.User user, String bits, String serverNonce, byte[] saltedPassword, String firstMessages) {
            this.user = user;
            this.bits = bits;
            this.serverNonce = serverNonce;
            this.saltedPassword = saltedPassword;
            this.firstMessages = firstMessages;
        }
    }

    private ScramAuth() {
    }

    static boolean isScram(String authorization) {
        return authorization != null && authorization.startsWith("SCRAM-SHA-");
    }

    /**
     * For a client-first message of a known user: the WWW-Authenticate value that starts the
     * exchange. Null for anything else (an unknown user, a final message, a malformed header).
     */
    static String challenge(String authorization, Users users) {
        Matcher m = isScram(authorization) ? HEADER.matcher(authorization) : null;
        if (m == null || !m.matches() || m.group(2) != null) {
            return null;
        }
        String clientFirst = decode(m.group(3));
        if (clientFirst == null || !clientFirst.startsWith("n,,")) {
            return null;
        }
        String bare = clientFirst.substring(3);
        Map<String, String> fields = fields(bare);
        Users.User user = fields.get("n") == null ? null : users.get(fields.get("n"));
        if (user == null || fields.get("r") == null) {
            return null;
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String serverNonce = fields.get("r") + randomText();
        String serverFirst = "r=" + serverNonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        String sid = randomText();
        PENDING.put(sid, new Pending(user, m.group(1), serverNonce,
                hi(m.group(1), user.password().getBytes(StandardCharsets.UTF_8), salt), bare + "," + serverFirst));
        return "SCRAM-SHA-" + m.group(1) + " sid=" + sid + ",data=" + encode(serverFirst);
    }

    /**
     * For a client-final message whose proof holds: the user, after the Authentication-Info value
     * has been put into {@code responseHeaders}. Null otherwise; the exchange is used up either way.
     */
    static Users.User finish(String authorization, Map<String, String> responseHeaders) {
        Matcher m = isScram(authorization) ? HEADER.matcher(authorization) : null;
        if (m == null || !m.matches() || m.group(2) == null) {
            return null;
        }
        Pending pending = PENDING.remove(m.group(2));
        String clientFinal = decode(m.group(3));
        int proofAt = clientFinal == null ? -1 : clientFinal.lastIndexOf(",p=");
        if (pending == null || !pending.bits.equals(m.group(1)) || proofAt < 0) {
            return null;
        }
        String withoutProof = clientFinal.substring(0, proofAt);
        if (!pending.serverNonce.equals(fields(withoutProof).get("r"))) {
            return null;
        }
        byte[] proof;
        try {
            proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
        } catch (IllegalArgumentException e) {
            return null;
        }
        String authMessage = pending.firstMessages + "," + withoutProof;
        byte[] clientKey = hmac(pending.bits, pending.saltedPassword, "Client Key".getBytes(StandardCharsets.US_ASCII));
        byte[] storedKey = digest(pending.bits, clientKey);
        byte[] signature = hmac(pending.bits, storedKey, authMessage.getBytes(StandardCharsets.UTF_8));
        if (proof.length != signature.length) {
            return null;
        }
        // ClientKey = ClientProof XOR ClientSignature; the proof holds when H(ClientKey) = StoredKey
        byte[] candidate = new byte[proof.length];
        for (int i = 0; i < proof.length; i++) {
            candidate[i] = (byte) (proof[i] ^ signature[i]);
        }
        if (!MessageDigest.isEqual(digest(pending.bits, candidate), storedKey)) {
            return null;
        }
        byte[] serverKey = hmac(pending.bits, pending.saltedPassword, "Server Key".getBytes(StandardCharsets.US_ASCII));
        byte[] serverSignature = hmac(pending.bits, serverKey, authMessage.getBytes(StandardCharsets.UTF_8));
        responseHeaders.put("Authentication-Info",
                "sid=" + m.group(2) + ",data=" + encode("v=" + Base64.getEncoder().encodeToString(serverSignature)));
        return pending.user;
    }

    /** Hi(password, salt, i) of RFC 5802: PBKDF2 with one block. */
    private static byte[] hi(String bits, byte[] password, byte[] salt) {
        byte[] block = new byte[salt.length + 4];
        System.arraycopy(salt, 0, block, 0, salt.length);
        block[block.length - 1] = 1;
        byte[] u = hmac(bits, password, block);
        byte[] result = u.clone();
        for (int i = 1; i < ITERATIONS; i++) {
            u = hmac(bits, password, u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    private static byte[] hmac(String bits, byte[] key, byte[] data) {
        try {
            String algorithm = "HmacSHA" + bits;
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String bits, byte[] data) {
        try {
            return MessageDigest.getInstance(bits.equals("1") ? "SHA-1" : "SHA-" + bits).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> fields(String message) {
        Map<String, String> fields = new ConcurrentHashMap<>();
        for (String field : message.split(",")) {
            if (field.length() > 2 && field.charAt(1) == '=') {
                fields.put(field.substring(0, 1), field.substring(2));
            }
        }
        return fields;
    }

    private static String randomText() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
