/*
 * Loads RSA key material and JSON Web Keys. A Base64-wrapped PEM private key is decoded through
 * one shared BouncyCastle RSA key factory, and its public half is rebuilt from the private key's
 * modulus and public exponent. getPrivatePublicKeyFromPem reads a classpath resource as text and
 * Base64-encodes it, so that getPrivatePublicKey can decode it back to PEM. fromValues rebuilds a
 * Jwk from a map of field values.
 */
package com.jalrebex.auth.client;

import com.auth0.jwk.Jwk;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;

public class KeyUtils {

    // shared RSA key factory from the BouncyCastle provider
    private static final KeyFactory keyFactory;

    static {
        // The provider has to be registered first, because getInstance with "BC" looks the
        // provider up by name. A failure here stops the class from initialising, so none of its
        // methods can be used.
        Security.addProvider(new BouncyCastleProvider());
        try {
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Pair<BCRSAPrivateCrtKey, BCRSAPublicKey> getPrivatePublicKey(String privateKeyPem) {
        try {
            // The argument is Base64 of the whole PEM text, header lines included. PemReader then
            // removes the armour, and the inner content is read as a PKCS#8 key.
            String pemString = new String(Base64.decodeBase64(privateKeyPem));
            PemReader reader = new PemReader(new StringReader(pemString));
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(reader.readPemObject().getContent());
            // The cast expects a CRT private key, which carries the public exponent. That lets the
            // matching public key be built from the modulus and exponent alone, with no separate
            // public key input.
            BCRSAPrivateCrtKey privateKey = (BCRSAPrivateCrtKey) keyFactory.generatePrivate(privateKeySpec);
            return Pair.of(
                    privateKey,
                    (BCRSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()))
            );
        } catch (InvalidKeySpecException | IOException e) {
            // The key itself stays out of the message, which may end up in logs.
            throw new IllegalArgumentException("Error reading private key", e);
        }
    }

    /**
     * Reads the entire file, using the system classloader to resolve the path.
     * @param resourceName A path to a resource visible to the system classloader.
     * @return The entire file as a string.
     */
    public static String getResourceContent(String resourceName) {
        try {
            // The path is resolved by the system class loader, so the resource must be on the
            // system classpath. IOUtils.toString with no charset reads with the platform default
            // encoding.
            return IOUtils.toString(ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName));
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("Unable to read resource %s", resourceName), e);
        }
    }

    public static Pair<BCRSAPrivateCrtKey, BCRSAPublicKey> getPrivatePublicKeyFromPem(String resourceName) {
        // The resource already holds PEM text. It is Base64-encoded here only because
        // getPrivatePublicKey expects that outer Base64 layer and removes it again.
        return getPrivatePublicKey(Base64.encodeBase64String(getResourceContent(resourceName).getBytes()));
    }

    /**
     * Reconstitutes a Jwk from a map of its field values; fields other than the standard ones are kept as
     * additional attributes.
     */
    public static Jwk fromValues(Map<String, Object> values) {
        // The copy leaves the caller's map unchanged. Each standard field is removed from it, so
        // only the non-standard fields remain as attributes. For example, {kid=a, kty=RSA,
        // alg=RS256, n=..., e=...} gives id a, type RSA and algorithm RS256, with attributes {n,
        // e}.
        Map<String, Object> attributes = Maps.newHashMap(values);
        String id = (String) attributes.remove("kid"),
                type = (String) attributes.remove("kty"),
                algorithm = (String) attributes.remove("alg"),
                usage = (String) attributes.remove("use"),
                operations = (String) attributes.remove("key_ops"),
                certificateUrl = (String) attributes.remove("x5u"),
                thumbprint = (String) attributes.remove("x5t");
        @SuppressWarnings("unchecked") List<String> certificateChain = (List<String>) attributes.remove("x5c");

        // Only kid, kty and alg are required here. The other standard fields may be absent and are
        // passed on as null.
        if (id != null && type != null && algorithm != null) {
            return new Jwk(id, type, algorithm, usage, operations, certificateUrl, certificateChain, thumbprint, attributes);
        } else {
            throw new IllegalArgumentException("Attributes " + values + " are not from a valid jwk");
        }
    }
}
