// Stand-in for the terminal device's PIN pad key store: keeps an injected TMK and the TPK
// decrypted under it, checked by their key check values (3DES ECB of 8 zero bytes, first 3 bytes).
package com.zendania.posfactory.standin

import com.zendania.poscontractor.sdkbinding.interfaces.IPinPadManager
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class StandInPinPadKeys : IPinPadManager {
    @Volatile private var tmkKey: ByteArray? = null
    @Volatile private var tpkKey: ByteArray? = null
    /**
     * Gives copies of the keys in clear form, which IPinPadManager itself gives no way to read
     * back.
     */
    val tmk: ByteArray? get() = tmkKey?.copyOf()
    val tpk: ByteArray? get() = tpkKey?.copyOf()

    override fun injectTMK(key: ByteArray, checkValue: ByteArray?): Boolean {
        if (key.size !in KEY_SIZES || !matches(key, checkValue)) return false
        tmkKey = key.copyOf()
        return true
    }

    override fun injectTPK(key: ByteArray, checkValue: ByteArray?): Boolean {
        val master = tmkKey ?: return false
        if (key.size !in KEY_SIZES) return false
        val clear = des(master, key, Cipher.DECRYPT_MODE)
        if (!matches(clear, checkValue)) return false
        tpkKey = clear
        return true
    }

    private fun matches(key: ByteArray, checkValue: ByteArray?): Boolean =
        checkValue == null || checkValue.contentEquals(des(key, ByteArray(8), Cipher.ENCRYPT_MODE).copyOf(3))

    private fun des(key: ByteArray, data: ByteArray, mode: Int): ByteArray {
        val key24 = when (key.size) {
            8 -> key + key + key
            16 -> key + key.copyOf(8)
            else -> key
        }
        val cipher = Cipher.getInstance("DESede/ECB/NoPadding")
        cipher.init(mode, SecretKeySpec(key24, "DESede"))
        return cipher.doFinal(data)
    }

    private companion object {
        val KEY_SIZES = setOf(8, 16, 24)
    }
}
