// Stand-in for `call` of the native core netcore (io.selvetec.core.Core.call): the same JSON in and out,
// done with the JDK's crypto and Bouncy Castle's OpenPGP; the server stand-in uses it for its side too.
package io.selvetec.stubs

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyPacket
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPKeyPair
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator
import org.json.JSONObject

/**
 * Answers JSON requests of the form {"fn": name, ...} by dispatching on the name in run and
 * wrapping the result as {"ok": ...}, or as {"error": message} when a step refuses, a JCA check
 * fails or anything else throws. The functions cover PKCE sign-in links and token form bodies,
 * drive keys, names and chunks sealed with AES-256-GCM under keys from the local HKDF,
 * purpose-bound boxes, a PBKDF2 recovery wrap of the master key, OpenPGP mail keys and messages
 * through Bouncy Castle, and X25519 sealing and call keys. The seal helper puts a fresh 12-byte IV
 * ahead of the ciphertext and open reads it back from there, so the two must stay paired, while
 * drive chunks instead build their nonce from the chunk index and last flag. Apart from the shared
 * SecureRandom no state is kept between calls, and every X25519 step pins one provider so keys
 * made by one call are accepted by the next.
 */
object Crypto {
    private class Refused(why: String) : Exception(why)

    private val random = SecureRandom()

    /** One provider for every X25519 step: under Robolectric, Conscrypt takes only its own keys. */
    private const val X = "SunEC"

    /** `{"fn": ..., ...}` -> `{"ok": {...}}` or `{"error": "..."}`. */
    fun call(request: String): String = try {
        val j = JSONObject(request)
        JSONObject().put("ok", run(j.getString("fn"), j)).toString()
    } catch (e: Refused) {
        JSONObject().put("error", e.message).toString()
    } catch (e: GeneralSecurityException) {
        JSONObject().put("error", "That did not open with this key.").toString()
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "That did not work.").toString()
    }

    private fun run(fn: String, j: JSONObject): JSONObject = when (fn) {
        "signin.start" -> {
            val verifier = url64(bytes(32))
            val state = url64(bytes(16))
            val challenge = url64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            val query = form(
                "response_type" to "code", "client_id" to j.s("client"), "redirect_uri" to j.s("redirect"),
                "scope" to j.s("scope"), "state" to state,
                "code_challenge" to challenge, "code_challenge_method" to "S256",
            )
            JSONObject().put("url", j.s("login") + "?" + query).put("verifier", verifier).put("state", state)
        }
        "signin.finish" -> {
            val url = j.s("url")
            if (url.substringBefore('#').substringBefore('?') != j.s("redirect")) refuse("That sign-in came back to the wrong place. Try again.")
            val q = url.substringBefore('#').substringAfter('?', "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            q["error"]?.let { refuse(q["error_description"] ?: "The sign-in was refused ($it). Try again.") }
            if (q["state"] != j.s("state")) refuse("That sign-in was not started here. Try again.")
            val code = q["code"] ?: refuse("The sign-in did not finish. Try again.")
            JSONObject().put("body", form(
                "grant_type" to "authorization_code", "code" to code, "redirect_uri" to j.s("redirect"),
                "client_id" to j.s("client"), "code_verifier" to j.s("verifier"),
            ))
        }
        "signin.token" -> {
            val r = JSONObject(j.s("reply"))
            if (r.has("error")) refuse(r.optString("error_description").ifEmpty { "The sign-in was refused. Try again." })
            JSONObject().put("access", r.getString("access_token"))
                .put("until", j.getLong("now") + r.optLong("expires_in", 3600))
                .put("refresh", r.optString("refresh_token"))
        }
        "signin.refresh" -> JSONObject().put("body", form(
            "grant_type" to "refresh_token", "refresh_token" to j.s("refresh"), "client_id" to j.s("client"),
        ))
        "signin.revoke" -> JSONObject().put("body", form(
            "token" to j.s("token"), "token_type_hint" to "refresh_token", "client_id" to j.s("client"),
        ))

        // Drive: fk sealed under mk; a name sealed under fk and bound to the node id; each chunk
        // sealed under fk with a nonce and associated data naming its place, its file and whether it ends it.
        "drive.new" -> {
            val id = UUID.randomUUID().toString()
            val fk = bytes(32)
            JSONObject().put("id", id).put("fk", b64(fk))
                .put("key", b64(seal(hkdf(un64(j.s("mk")), "drive-key"), fk)))
                .put("name", b64(seal(hkdf(fk, "drive-name"), j.s("name").toByteArray(), id.toByteArray())))
        }
        "drive.key" -> JSONObject().put("fk", b64(open(hkdf(un64(j.s("mk")), "drive-key"), un64(j.s("key")), "This file's key does not open with your keys.")))
        "drive.name" -> JSONObject().put("name", String(open(hkdf(un64(j.s("fk")), "drive-name"), un64(j.s("name")),
            "This name does not open.", j.s("id").toByteArray())))
        "drive.rename" -> JSONObject().put("name", b64(seal(hkdf(un64(j.s("fk")), "drive-name"), j.s("name").toByteArray(), j.s("id").toByteArray())))
        "drive.seal", "drive.open" -> {
            val i = j.getLong("i")
            val last = j.getBoolean("last")
            val nonce = ByteBuffer.allocate(12).put(if (last) 1 else 0).put(ByteArray(3)).putLong(i).array()
            val aad = "${j.s("id")}:$i:$last".toByteArray()
            val key = hkdf(un64(j.s("fk")), "drive-data")
            val data = un64(j.s("data"))
            val out = if (fn == "drive.seal") gcm(Cipher.ENCRYPT_MODE, key, nonce, aad, data)
            else try { gcm(Cipher.DECRYPT_MODE, key, nonce, aad, data) } catch (_: GeneralSecurityException) {
                refuse("A part of this file did not open: it was altered or moved.")
            }
            JSONObject().put("data", b64(out))
        }

        "box.seal" -> JSONObject().put("sealed", boxSeal(j.s("mk"), j.s("text"), j.s("purpose")))
        "box.open" -> JSONObject().put("text", boxOpen(j.s("mk"), j.s("sealed"), j.s("purpose")))
        "erase.mac" -> {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(un64(j.s("key")), "HmacSHA256")) }
            JSONObject().put("mac", b64(mac.doFinal("${j.s("id")}:${j.get("at")}:${j.s("word")}".toByteArray())))
        }

        "ring.make" -> {
            val salt = bytes(16)
            JSONObject().put("salt", b64(salt)).put("sealed", b64(seal(recovery(j.s("code"), salt), un64(j.s("mk")))))
        }
        "ring.open" -> {
            val v = JSONObject(j.s("vault")).optJSONObject("vault") ?: refuse("Set up your recovery key on your account page first.")
            val key = recovery(j.s("code"), un64(v.getString("salt")))
            JSONObject().put("mk", b64(open(key, un64(v.getString("sealed")), "That recovery key does not open your keys.")))
        }

        "mail.make" -> {
            val rsa = RSAKeyPairGenerator().apply { init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, 2048, 80)) }
            val pair = BcPGPKeyPair(PublicKeyPacket.VERSION_4, PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), Date())
            val ring = PGPKeyRingGenerator(
                PGPSignature.POSITIVE_CERTIFICATION, pair, "Selvetec mail key",
                BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
                BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null,
            )
            val secret = armor { ring.generateSecretKeyRing().encode(it) }
            JSONObject().put("public", armor { ring.generatePublicKeyRing().encode(it) })
                .put("secret", boxSeal(j.s("mk"), secret, "mail"))
        }
        "mail.key" -> {
            val secret = mailSecret(j.s("mk"), j.s("secret"))
            val public = publicRing(j.s("public"))
            if (!secret.publicKey.fingerprint.contentEquals(public.publicKey.fingerprint)) refuse("Your mail key does not match its public half.")
            JSONObject().put("public", j.s("public"))
        }
        "pgp.seal" -> {
            val to = publicRing(j.s("public")).publicKeys.asSequence().firstOrNull { it.isEncryptionKey }
                ?: refuse("That mail key cannot receive messages.")
            val text = j.s("text").toByteArray()
            val gen = PGPEncryptedDataGenerator(
                BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(random),
            ).apply { addMethod(BcPublicKeyKeyEncryptionMethodGenerator(to)) }
            JSONObject().put("sealed", armor { a ->
                gen.open(a, ByteArray(4096)).use { e ->
                    PGPLiteralDataGenerator().open(e, PGPLiteralData.UTF8, "", text.size.toLong(), Date()).use { it.write(text) }
                }
            })
        }
        "pgp.open" -> {
            val ring = mailSecret(j.s("mk"), j.s("secret"))
            val objects = BcPGPObjectFactory(PGPUtil.getDecoderStream(j.s("sealed").byteInputStream()))
            var o = objects.nextObject()
            if (o !is PGPEncryptedDataList) o = objects.nextObject()
            val (data, key) = (o as PGPEncryptedDataList).encryptedDataObjects.asSequence()
                .filterIsInstance<PGPPublicKeyEncryptedData>()
                .firstNotNullOfOrNull { d -> ring.getSecretKey(d.keyIdentifier)?.let { d to it } }
                ?: refuse("That message is not for this mail key.")
            var m = BcPGPObjectFactory(data.getDataStream(BcPublicKeyDataDecryptorFactory(PGPKeyPair(key.publicKey, key.extractPrivateKey(null))))).nextObject()
            if (m is PGPCompressedData) m = BcPGPObjectFactory(m.dataStream).nextObject()
            val text = (m as PGPLiteralData).inputStream.readBytes()
            if (!data.verify()) refuse("That message was altered.")
            JSONObject().put("text", String(text))
        }

        "pair.key" -> KeyPairGenerator.getInstance("X25519", X).generateKeyPair().let {
            JSONObject().put("public", b64(it.public.encoded)).put("secret", b64(it.private.encoded))
        }
        "pair.seal" -> {
            val eph = KeyPairGenerator.getInstance("X25519", X).generateKeyPair()
            val key = hkdf(agree(eph.private, x25519Public(j.s("public"))), "pair")
            JSONObject().put("sealed", b64(eph.public.encoded + seal(key, j.s("text").toByteArray())))
        }
        "pair.open" -> {
            val sealed = un64(j.s("sealed"))
            val eph = KeyFactory.getInstance("X25519", X).generatePublic(X509EncodedKeySpec(sealed.copyOf(44)))
            val key = hkdf(agree(x25519Secret(j.s("secret")), eph), "pair")
            JSONObject().put("text", String(open(key, sealed.copyOfRange(44, sealed.size), "That was not sealed to this computer.")))
        }
        "call.keys" -> {
            val shared = agree(x25519Secret(j.s("secret")), x25519Public(j.s("public")))
            val keys = hkdf(shared, "call:${j.s("id")}", 64)
            val code = ByteBuffer.wrap(hkdf(shared, "code:${j.s("id")}", 4)).int.let { (it.toLong() and 0xFFFFFFFFL) % 1_000_000 }
            JSONObject().put("caller", b64(keys.copyOf(32))).put("callee", b64(keys.copyOfRange(32, 64)))
                .put("code", "%06d".format(code))
        }
        "sms.command" -> {
            val command = JSONObject(boxOpen(j.s("key"), j.s("sealed"), "sms"))
            if (Math.abs(j.getLong("now") - command.getLong("at")) > 600) refuse("stale")
            command
        }
        else -> refuse("The core has no function $fn.")
    }

    // -- helpers -------------------------------------------------------------

    private fun refuse(why: String): Nothing = throw Refused(why)
    private fun JSONObject.s(name: String) = getString(name)
    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun un64(s: String): ByteArray = Base64.getDecoder().decode(s)
    private fun url64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun form(vararg p: Pair<String, String>) =
        p.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    /** HKDF-SHA256 with an all-zero salt. */
    private fun hkdf(ikm: ByteArray, info: String, n: Int = 32): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        while (out.size() < n) {
            mac.update(t); mac.update(info.toByteArray()); mac.update(i++.toByte())
            t = mac.doFinal(); out.write(t)
        }
        return out.toByteArray().copyOf(n)
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray?, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            if (aad != null) updateAAD(aad)
            doFinal(data)
        }

    /** iv(12) || AES-256-GCM ciphertext and tag. */
    private fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray? = null): ByteArray =
        bytes(12).let { it + gcm(Cipher.ENCRYPT_MODE, key, it, aad, plain) }

    private fun open(key: ByteArray, sealed: ByteArray, why: String, aad: ByteArray? = null): ByteArray = try {
        gcm(Cipher.DECRYPT_MODE, key, sealed.copyOf(12), aad, sealed.copyOfRange(12, sealed.size))
    } catch (_: GeneralSecurityException) {
        refuse(why)
    } catch (_: IllegalArgumentException) {
        refuse(why)
    }

    private fun boxSeal(mk: String, text: String, purpose: String) = b64(seal(hkdf(un64(mk), purpose), text.toByteArray()))
    private fun boxOpen(mk: String, sealed: String, purpose: String) =
        String(open(hkdf(un64(mk), purpose), un64(sealed), "That did not open with this key."))

    private fun recovery(code: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(code.trim().toCharArray(), salt, 10000, 256)).encoded

    private fun x25519Public(b: String): PublicKey = KeyFactory.getInstance("X25519", X).generatePublic(X509EncodedKeySpec(un64(b)))
    private fun x25519Secret(b: String): PrivateKey = KeyFactory.getInstance("X25519", X).generatePrivate(PKCS8EncodedKeySpec(un64(b)))
    private fun agree(mine: PrivateKey, theirs: PublicKey): ByteArray =
        KeyAgreement.getInstance("X25519", X).run { init(mine); doPhase(theirs, true); generateSecret() }

    private fun armor(write: (OutputStream) -> Unit): String =
        ByteArrayOutputStream().also { b -> ArmoredOutputStream(b).use(write) }.toString("US-ASCII")

    private fun publicRing(armored: String) = try {
        PGPPublicKeyRing(PGPUtil.getDecoderStream(armored.byteInputStream()), BcKeyFingerprintCalculator())
    } catch (_: Exception) { refuse("That is not a mail key.") }

    private fun mailSecret(mk: String, sealed: String): PGPSecretKeyRing {
        val armored = try { boxOpen(mk, sealed, "mail") } catch (_: Refused) { refuse("Your mail key does not open with your keys.") }
        return PGPSecretKeyRing(PGPUtil.getDecoderStream(armored.byteInputStream()), BcKeyFingerprintCalculator())
    }
}
