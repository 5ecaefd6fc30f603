// Stand-in for the phone's AndroidKeyStore under Robolectric: a JCA provider of that name with an in-memory
// KeyStore, an AES KeyGenerator and an EC KeyPairGenerator, put in afresh before each test by KeyStorePlugin
// (listed in src/test/resources/META-INF/services). User authentication asked for in a spec is ignored.
package io.selvetec.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

@Suppress("DEPRECATION")
class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the phone's keystore") {
    private val held = ConcurrentHashMap<String, Key>()

    private inner class Made(type: String, algorithm: String, val make: () -> Any) :
        Service(this@AndroidKeyStore, type, algorithm, AndroidKeyStore::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    init {
        putService(Made("KeyStore", "AndroidKeyStore") { Store() })
        putService(Made("KeyGenerator", "AES") { AesMaker() })
        putService(Made("KeyPairGenerator", "EC") { EcMaker() })
    }

    /** A KeyGenParameterSpec's getter, read by reflection: the spec comes from Robolectric's class loader. */
    private fun AlgorithmParameterSpec.read(getter: String): Any? = javaClass.getMethod(getter).invoke(this)

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(held.keys.toList())
        override fun engineSize() = held.size
        // No certificate is kept, so the public key of a generated pair cannot be read back
        // through getCertificate, unlike Android's keystore, which holds a certificate for each
        // pair it makes.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        // Putting in a key made elsewhere throws here, while Android's keystore can import keys.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
        private fun no(): Nothing = throw UnsupportedOperationException("The keystore makes its own keys.")
    }

    private inner class AesMaker : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private val random = SecureRandom()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.read("getKeystoreAlias") as String
            size = (params.read("getKeySize") as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed.")
        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("A KeyGenParameterSpec is needed.")
            // The key is a plain SecretKeySpec whose bytes getEncoded gives back, unlike a key
            // from Android's keystore, which does not expose its material.
            return SecretKeySpec(ByteArray(size / 8).also { random.nextBytes(it) }, "AES").also { held[name] = it }
        }
    }

    private inner class EcMaker : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curve: AlgorithmParameterSpec = ECGenParameterSpec("secp256r1")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.read("getKeystoreAlias") as String
            (params.read("getAlgorithmParameterSpec") as AlgorithmParameterSpec?)?.let { curve = it }
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is needed.")
        override fun generateKeyPair(): KeyPair {
            val name = alias ?: throw IllegalStateException("A KeyGenParameterSpec is needed.")
            // No provider named: the pair then suits the provider that Signature picks (Conscrypt, when Robolectric puts it first).
            return KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
                .also { held[name] = it.private }
        }
    }
}

/** Puts a fresh, empty AndroidKeyStore in place before each Robolectric test. */
class KeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStore())
    }
}
