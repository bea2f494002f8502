/*
 * Verifies a signed three-part offline lease token against pinned RSA keys and the caller's user,
 * installation and nonce, and returns an OfflineLease or null. The constructor parses each key
 * once. verify splits the token and checks the header and signature before it reads the payload,
 * then checks the claims and the plan's expiry rules. The helpers decode strict base64url, strict
 * UTF-8 JSON and typed fields, and each throws on a mismatch, which runCatching turns into null.
 */
package app.pulso.player

import com.grack.nanojson.JsonObject
import com.grack.nanojson.JsonParser
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

class OfflineLeaseVerifier(
    private val issuer: String,
    keys: Map<String, String>,
) {
    /**
     * Keys are parsed eagerly, so a malformed key, or one outside 2048–4096 bits, makes
     * construction throw; the map keys are the kid values looked up from the header.
     */
    private val pinned = keys.mapValues { (_, base64) ->
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64))) as RSAPublicKey
        require(key.modulus.bitLength() in 2048..4096)
        key
    }

    init { require(issuer.isNotBlank() && pinned.isNotEmpty()) }

    fun verify(token: String, userId: String, installationId: String, nonce: String): OfflineLease? = runCatching {
        require(token.length <= 8192)
        val parts = token.split('.')
        require(parts.size == 3)
        val header = json(decode(parts[0]))
        // Exact key-set equality rejects any extra header field.
        require(header.keys == setOf("alg", "typ", "kid") && header["alg"] == "RS256" && header["typ"] == "chetukify-offline+jwt")
        val key = pinned[string(header, "kid")] ?: error("Unknown signing key")
        // The signature covers the raw first two segments and is checked before the payload is
        // parsed, so an unsigned payload's claims are never read.
        require(Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        }.verify(decode(parts[2])))

        val payload = json(decode(parts[1]))
        require(payload["iss"] == issuer && payload["aud"] == "app.pulso.player/offline-license" && number(payload, "v") == 1L)
        require(payload["sub"] == userId && payload["installation_id"] == installationId && payload["nonce"] == nonce)
        // The round trip through UUID requires the lowercase canonical form; an uppercase UUID
        // parses but fails the equality.
        listOf(userId, installationId, nonce, string(payload, "jti")).forEach { require(UUID.fromString(it).toString() == it) }
        val issuedSeconds = number(payload, "iat")
        require(issuedSeconds in 1..253402300799L)
        val plan = string(payload, "plan")
        require(plan in setOf("trial", "lifetime"))
        // Trial leases need exp after iat and not past trial_end, while lifetime leases must carry
        // neither field and get a null expiry.
        val expiresAt = if (plan == "trial") {
            val trialEnd = number(payload, "trial_end")
            val exp = number(payload, "exp")
            require(exp > issuedSeconds && exp <= trialEnd && trialEnd - issuedSeconds in 1..1_296_000)
            // Seconds become milliseconds, e.g. 1700000000 becomes 1700000000000.
            exp.times(1000)
        } else {
            require(!payload.containsKey("exp") && !payload.containsKey("trial_end"))
            null
        }
        OfflineLease(string(payload, "jti"), userId, installationId, nonce, plan, issuedSeconds * 1000, expiresAt)
    }.getOrNull()

    private fun decode(raw: String): ByteArray {
        // Padding '=' and characters from the standard base64 alphabet are rejected here.
        require(raw.isNotEmpty() && raw.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' })
        // Only canonical unpadded base64url is accepted.
        return Base64.getUrlDecoder().decode(raw).also {
            // Re-encoding catches non-zero trailing bits, so each byte array has exactly one
            // accepted spelling.
            require(Base64.getUrlEncoder().withoutPadding().encodeToString(it) == raw)
        }
    }

    private fun json(bytes: ByteArray): JsonObject {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return JsonParser.`object`().from(decoder.decode(ByteBuffer.wrap(bytes)).toString())
    }

    private fun string(json: JsonObject, key: String): String {
        val value = json[key]
        require(value is String)
        return value
    }

    private fun number(json: JsonObject, key: String): Long {
        val value = json[key]
        // Fractional or string values fail here.
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }
}
