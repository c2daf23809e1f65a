/*
 * Persists small values in the app's "SecureData" shared preferences, either RSA-encrypted with an
 * Android Keystore key pair or, when the keystore cannot be set up, only Base64-encoded. The
 * constructor picks the backend once: it tries the keystore backend's init and swaps in the
 * preferences backend if that returns false or throws. The typed put and get methods all convert
 * to UTF-8 bytes or text and route through putBytes and getBytes to the chosen backend. Both
 * backends store each value as a Base64 string under the caller's key.
 */
package ads

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyChain
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.util.Calendar
import java.util.GregorianCalendar

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

class AdPreferences(context: Context) {
    /**
     * Both backends open this same preferences file name.
     */
    private val prefsName = "SecureData"
    private var storage: KeyStorage? = null

    /**
     * init reports whether the backend can be used; write and read map a caller key to stored
     * bytes.
     */
    private interface KeyStorage {
        fun init(context: Context?): Boolean
        fun write(key: String, `val`: ByteArray?)
        fun read(key: String): ByteArray?
    }

    /**
     * The private key stays in the keystore under the package name as alias; values are encrypted
     * with the public key taken from that alias's certificate.
     */
    private inner class KeyStoreStorage : KeyStorage {
        private var prefs: SharedPreferences? = null
        private var alias: String? = null
        private val algorithm = "RSA"
        private val transformation = "RSA/ECB/PKCS1Padding"
        private val provider = "AndroidKeyStore"

        override fun init(context: Context?): Boolean {
            prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val packageName = context?.applicationContext?.packageName
            // The alias is null when no context is passed.
            alias = packageName

            var ks: KeyStore? = null
            try {
                ks = KeyStore.getInstance(provider)
                // AndroidKeyStore is loaded with no input stream, as its entries live in the
                // system keystore.
                ks?.load(null)
                val key = ks?.getKey(packageName, null)
                // An existing key with a certificate and public key is reused, so the pair is
                // generated only on first use.
                if (key != null && ks!!.getCertificate(packageName) != null
                        && ks.getCertificate(packageName).publicKey != null) {
                    return true
                }
            } catch (e: Exception) {
                // Returning false here makes the constructor switch to the preferences backend.
                return false
            }

            val startYear = GregorianCalendar()
            val endYear = GregorianCalendar()
            // The certificate is valid from now until ten years later.
            endYear.add(Calendar.YEAR, 10)

            var spec: AlgorithmParameterSpec? = null
            // Before API 23 the older spec needs a context, so with a null context no spec is
            // built.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (context != null) {
                    spec = KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias ?: "")
                            .setSubject(X500Principal("CN=$alias"))
                            .setSerialNumber(BigInteger.valueOf(1337))
                            .setStartDate(startYear.time)
                            .setEndDate(endYear.time)
                            .build()
                }
            } else {
                // Only decryption is declared as the key's purpose; encryption uses the public key
                // from the certificate.
                spec = KeyGenParameterSpec.Builder(alias ?: "", KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build()
            }

            try {
                val generator = KeyPairGenerator.getInstance(algorithm, provider)
                generator.initialize(spec)
                // The generated pair is stored in the keystore under the alias as a side effect.
                generator.generateKeyPair()
            } catch (e: Exception) {
                // Only these three failure types remove the entry; init still returns true
                // afterwards either way.
                if ((e is NoSuchAlgorithmException || e is InvalidAlgorithmParameterException
                            || e is NoSuchProviderException) && ks != null) {
                    try {
                        ks!!.deleteEntry(alias)
                    } catch (e2: Exception) {
                    }
                }
            }

            // Only logs whether the generated key lives in secure hardware
            try {
                var isBackedByHardware: Boolean
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    isBackedByHardware = KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA)
                } else {
                    // From API 23 the hardware check reads KeyInfo from the stored private key;
                    // any failure is swallowed.
                    val key = ks!!.getKey(packageName, null)
                    val keyFactory = KeyFactory.getInstance(key.algorithm, provider)
                    val keyInfo: KeyInfo = keyFactory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
                    isBackedByHardware = keyInfo.isInsideSecureHardware
                }
                AppLog.logger.debug(tag, "Hardware-Backed Keystore Supported: $isBackedByHardware")
            } catch (e: Exception) {
            }

            // True is returned even when generation failed, in which case write finds no
            // certificate and stores nothing.
            return true
        }

        /**
         * The whole value is encrypted as one RSA block, so its length is bounded by the key's
         * modulus size minus the PKCS#1 padding overhead.
         */
        private fun encrypt(encryptionKey: PublicKey?, data: ByteArray?): String {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey)
            val encrypted = cipher.doFinal(data)
            // Base64.DEFAULT adds line breaks, which decode with the same flag accepts.
            val sVal = Base64.encodeToString(encrypted, Base64.DEFAULT)
            return sVal
        }

        private fun decrypt(decryptionKey: Key?, encryptedData: String?): ByteArray? {
            // A key that was never written yields null without touching the cipher.
            if (encryptedData == null) {
                return null
            }
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey)
            return cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT))
        }

        override fun write(key: String, `val`: ByteArray?) {
            var editor: SharedPreferences.Editor? = null
            var ks: KeyStore? = null
            try {
                ks = KeyStore.getInstance(provider)
                ks!!.load(null)
                // With no certificate for the alias the value is dropped silently.
                if (ks!!.getCertificate(alias) == null) {
                    return
                }
                val publicKey = ks!!.getCertificate(alias).publicKey
                if (publicKey == null) {
                    AppLog.logger.debug(tag, "Error: Public key was not found in Keystore")
                    return
                }
                val sVal = encrypt(publicKey, `val`)
                if (prefs != null) {
                    editor = prefs!!.edit()
                }
                // apply writes asynchronously, so the value is readable from this preferences
                // object at once but reaches disk later.
                editor?.putString(key, sVal)
                editor?.apply()
            } catch (e: Exception) {
                // For these exception types the key pair is deleted, after which every value
                // encrypted earlier can no longer be decrypted; any other exception is swallowed.
                if ((e is NoSuchAlgorithmException || e is InvalidKeyException || e is NoSuchPaddingException
                            || e is IllegalBlockSizeException || e is BadPaddingException || e is NoSuchProviderException
                            || e is InvalidKeySpecException || e is KeyStoreException || e is CertificateException
                            || e is IOException)) {
                    if (ks != null) {
                        try {
                            ks.deleteEntry(alias)
                        } catch (e2: Exception) {
                        }
                    }
                }
            }
        }

        /**
         * Any exception while loading the keystore, fetching the key or decrypting deletes the
         * alias's entry and returns null.
         */
        override fun read(key: String): ByteArray? {
            var ks: KeyStore? = null
            try {
                ks = KeyStore.getInstance(provider)
                ks.load(null)
                val privateKey: Key = ks.getKey(alias, null)
                return decrypt(privateKey, prefs?.getString(key, null))
            } catch (exception: Exception) {
                if (ks != null) {
                    try {
                        ks.deleteEntry(alias)
                    } catch (e2: Exception) {
                    }
                }
                return null
            }
        }
    }

    /**
     * Values are only Base64-encoded here, without encryption.
     */
    private inner class PrefsStorage : KeyStorage {
        private var prefs: SharedPreferences? = null

        override fun init(context: Context?): Boolean {
            prefs = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            return true
        }

        override fun write(key: String, `val`: ByteArray?) {
            // A null value leaves any earlier stored value unchanged.
            if (`val` == null) {
                return
            }
            val editor = prefs?.edit()
            editor?.putString(key, Base64.encodeToString(`val`, Base64.DEFAULT))
            editor?.apply()
        }

        override fun read(key: String): ByteArray? {
            // A missing key returns null.
            return prefs?.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }
        }
    }

    init {
        storage = KeyStoreStorage()
        var success = false
        try {
            // An exception is logged and leaves success false, which triggers the fallback below.
            success = storage!!.init(context)
        } catch (exception: Exception) {
            Log.e(tag, "PasswordStorage initialisation error:" + exception.message, exception)
        }
        // Falls back to plain preferences when the keystore cannot be set up
        if (!success && storage is KeyStoreStorage) {
            storage = PrefsStorage()
            storage!!.init(context)
        }
    }

    fun putString(key: String, value: String) {
        // Strings are stored as UTF-8 bytes, and getString decodes with the same charset.
        putBytes(key, value.toByteArray(Charsets.UTF_8))
    }

    fun getString(key: String): String? {
        return getBytes(key)?.let { String(it, Charsets.UTF_8) }
    }

    fun getLong(key: String): Long? {
        // A stored "42" gives 42L; a missing key or text such as "abc" gives null.
        return getString(key)?.toLongOrNull()
    }

    fun getBoolean(key: String): Boolean? {
        // Only "true", in any letter case, gives true; any other stored text gives false, and a
        // missing key gives null.
        return getString(key)?.toBoolean()
    }

    fun putLong(key: String, `val`: Long) {
        // Longs are stored as decimal text, so getLong reads them back.
        putString(key, java.lang.Long.toString(`val`))
    }

    fun putBoolean(key: String, `val`: Boolean) {
        putString(key, `val`.toString())
    }

    fun getBytes(key: String): ByteArray? {
        // Reads go to whichever backend the constructor settled on.
        return if (storage == null) null else storage!!.read(key)
    }

    fun putBytes(key: String, data: ByteArray) {
        if (storage != null) {
            // The write is skipped when no backend was set.
            storage!!.write(key, data)
        }
    }

    companion object {
        /**
         * Shared by the log calls in both backends and the constructor.
         */
        val tag: String = "SecureKeyHelper"
    }
}
