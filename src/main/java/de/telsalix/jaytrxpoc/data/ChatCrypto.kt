package de.telsalix.jaytrxpoc.data

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Verschlüsselung für Chat-Nachrichten.
 *
 * Das fest eingebaute KEY-Material wird für V2 nicht direkt benutzt, sondern per SHA-256
 * zu einem 32-Byte-AES-Schlüssel gefaltet.
 *
 * Format V2 (AEAD):   "v2:" + Base64( IV[12] + AES-256-GCM(Nachricht + Tag) )
 *   Integrität + Vertraulichkeit.
 *
 * Format V1 (nur Lesen):
 *   Base64( Nonce[16] + XOR(Keystream-SHA256-Counter, Nachricht) )
 */
object ChatCrypto {
    // fest eingebautes Schlüssel-Material
    internal val KEY = "CHAT-KEY-PLACEHOLDER".toByteArray(Charsets.US_ASCII)
    private const val V2 = "v2:"

    private val aesKey: SecretKeySpec by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest(KEY)
        SecretKeySpec(digest, "AES")
    }

    private val rnd = SecureRandom()

    /** Verschlüsselt (V2) mit zufälliger 12-Byte-Nonce. */
    fun encrypt(text: String): String {
        val nonce = ByteArray(12).also { rnd.nextBytes(it) }
        return encryptV2(text, nonce)
    }

    internal fun encryptV2(text: String, nonce: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, nonce))
        }
        val ct = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return V2 + Base64.encodeToString(nonce + ct, Base64.NO_WRAP)
    }

    /**
     * Entschlüsselt (V2 oder V1). Gibt null zurück bei Auth-/Formatfehlern —
     * UNTRUSTED Eingaben dürfen nie eine Exception nach oben reißen.
     */
    fun decrypt(payload: String): String? = try {
        val p = payload.trim()
        if (p.startsWith(V2)) decryptV2(p.substring(V2.length)) else decryptV1(p)
    } catch (e: Exception) {
        null
    }

    private fun decryptV2(b64: String): String? {
        val data = Base64.decode(b64, Base64.DEFAULT)
        if (data.size < 12 + 16) return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, data, 0, 12))
        }
        val plain = cipher.doFinal(data, 12, data.size - 12)
        return String(plain, Charsets.UTF_8)
    }

    private fun decryptV1(payload: String): String {
        val data = Base64.decode(payload, Base64.DEFAULT)
        if (data.size <= 16) return ""
        val nonce = data.copyOfRange(0, 16)
        val ct = data.copyOfRange(16, data.size)
        val ks = keystream(nonce, ct.size)
        return String(ByteArray(ct.size) { i -> (ct[i].toInt() xor ks[i].toInt()).toByte() }, Charsets.UTF_8)
    }

    private fun keystream(nonce: ByteArray, n: Int): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        val out = ByteArrayOutputStream(n + 32)
        var c = 0
        while (out.size() < n) {
            sha.reset()
            sha.update(KEY)
            sha.update(nonce)
            sha.update(byteArrayOf((c ushr 24).toByte(), (c ushr 16).toByte(), (c ushr 8).toByte(), c.toByte()))
            out.write(sha.digest())
            c++
        }
        return out.toByteArray().copyOf(n)
    }
}
