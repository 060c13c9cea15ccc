/*
 * Stateless helpers used across the app. They cover URL-encoded POST bodies for web views, a hex
 * SHA-1 digest, device and version details, and a local IPv4 address. They also handle an Android
 * Keystore AES key with its cipher, loading a bitmap over HTTP and saving one as a JPEG.
 * generateKey must create the key before getCipher can fetch it under the same alias.
 */
package com.evvonia.nativeandroid.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URL
import java.net.URLEncoder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

object DataHandler {

    /**
     * Each key is appended raw and only its value is encoded, so keys must carry their own
     * separator, e.g. ("&a=", "x y") adds &a=x+y after staticPost.
     */
    fun getWebViewPost(staticPost: String, values: ArrayList<Pair<String, String>>): ByteArray {
        val postDataBuilder = StringBuilder()
        postDataBuilder.append(staticPost)
        values.forEach { postDataBuilder.append(it.first).append(URLEncoder.encode(it.second, "UTF-8")) }
        // Only the parameter keys are logged; the post body carries credentials
        LOGGER.logInformation("WEB_POST", values.joinToString("") { it.first })
        return postDataBuilder.toString().toByteArray()
    }

    fun getStaticPost(udid: String, userName: String, password: String, propertyID: Int, impersonating: Boolean, versionName: String): String {
        // The result starts with an ampersand so it can follow other fields; impersonation sends
        // the value as password, otherwise as hashed_password.
        return "&is_mobile=" + URLEncoder.encode("true", "UTF-8") +
                "&os=" + URLEncoder.encode("android", "UTF-8") +
                "&username=" + URLEncoder.encode(userName, "UTF-8") +
                "&udid=" + URLEncoder.encode(udid, "UTF-8") +
                "&selected_property_id=" + URLEncoder.encode(propertyID.toString(), "UTF-8") + "&app_version=" +
                URLEncoder.encode(versionName, "UTF-8") +
                (if (!impersonating) "&hashed_password=" else "&password=") + URLEncoder.encode(password, "UTF-8")
    }

    /**
     * Returns 40 uppercase hex characters, two per byte of the 20-byte SHA-1 digest of the UTF-8
     * input.
     */
    fun convertToHexEncrypted(input: String): String {
        val algorithm = MessageDigest.getInstance("SHA-1")
        val rawBytes = algorithm.digest(input.toByteArray())
        val hexCharset = "0123456789ABCDEF"
        val hexDigest = StringBuilder(2 * rawBytes.size)
        rawBytes.forEach {
            val i = it.toInt();
            // The high nibble comes from shift-then-mask, which also discards sign bits: byte -1
            // gives i = -1, so both nibbles are 15 and the pair is FF.
            hexDigest.append(hexCharset[i shr 4 and 0x0f]).append(hexCharset[i and 0x0f])
        }
        return hexDigest.toString()
    }

    fun getIpAddress(): String {
        var address = ""
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            // The outer loop stops after the first interface that yields an address, but the inner
            // loop still scans all of that interface's addresses, so its last non-loopback IPv4
            // wins; an empty string means none was found or enumeration failed.
            while (interfaces.hasMoreElements() && address.isEmpty()) {
                val addrs = interfaces.nextElement().inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        address = addr.getHostAddress()
                    }
                }
            }
        } catch (e: SocketException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return address
    }

    fun getVersionName(context: Context): String {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
    }

    fun getVersionCode(context: Context): Long {
        val info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
        // API 28 added the 64-bit longVersionCode; older releases only have the int versionCode,
        // widened here. Both branches throw NameNotFoundException if the package lookup fails.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else info.versionCode.toLong()
    }

    fun getInfo(context: Context): String {
        // Produces versionName|OS release|device model, joined with vertical bars.
        return DataHandler.getVersionName(context) + "|" + Build.VERSION.RELEASE + "|" + Build.MODEL
    }

    fun getPhotoDirectory(): File {
        var fileDirectory = EvvoniaConfig.STORAGE_DIR_FILE
        if (!fileDirectory.exists()) {
            // mkdir creates only the last path segment, so a missing parent makes it fail and the
            // external storage root is returned instead.
            fileDirectory = if (!fileDirectory.mkdir()) {
                File(Environment.getExternalStorageDirectory().toString())
            } else fileDirectory
        }
        return fileDirectory
    }

    fun generateKey(): KeyStore? {
        try {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeyStore")
            val keystore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            val keyGenerator: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The Android keystore takes no input stream, so loading with null only initialises
            // it.
            keystore.load(null)
            // The key is AES for CBC with PKCS7 padding and requires user authentication before
            // use; generating again under the same alias replaces the existing key.
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    "H@RD_Evvonia_k3y",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
            keyGenerator.generateKey()
            return keystore
        } catch (keyStoreException: KeyStoreException) {
            keyStoreException.printStackTrace()
        } catch (noSuchAlgorithmException: NoSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace()
        } catch (noSuchProviderException: NoSuchProviderException) {
            noSuchProviderException.printStackTrace()
        } catch (invalidAlgorithmParameterException: InvalidAlgorithmParameterException) {
            invalidAlgorithmParameterException.printStackTrace()
        } catch (certificateException: CertificateException) {
            certificateException.printStackTrace()
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
        // Any failure is printed and reported to the caller only as a null keystore.
        return null
    }

    /**
     * Expects the key made by generateKey under the same alias; returns null when the cipher or
     * key cannot be obtained or initialised.
     */
    fun getCipher(keyStore: KeyStore): Cipher? {
        try {
            val cipher: Cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7)
            val key: SecretKey = keyStore.getKey("H@RD_Evvonia_k3y", null) as SecretKey
            // In encrypt mode without parameters the cipher picks a random IV, which a caller must
            // read from the cipher to decrypt later.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: UnrecoverableKeyException) {
            e.printStackTrace()
        }catch (e: KeyStoreException) {
            e.printStackTrace()
        }
        return null
    }

    fun createBitmapFromUrl(urlString: String?): Bitmap? {
        var bitmap: Bitmap? = null
        // A null or blank URL returns null without any network access.
        if (!urlString.isNullOrBlank()) {
            // Wrapping with Firebase Performance records the request; connection errors are not
            // caught here and reach the caller.
            val connection = FirebasePerfUrlConnection.instrument(URL(urlString).openConnection()) as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.inputStream
                // decodeStream yields null when the response is not a decodable image.
                bitmap = BitmapFactory.decodeStream(input)
            } finally {
                connection.disconnect()
            }
        }
        return bitmap
    }

    /**
     * The IOException declaration covers flush and close in the finally block, which can still
     * throw after the catch.
     */
    @Throws(IOException::class)
    fun savePhotoToDevice(context: Context, url: String, bitmap: Bitmap): Boolean {
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(File(url))
            // The url parameter is a file path; quality 100 is the maximum JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)

            // The media-scan broadcast lets gallery apps index the new file.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(File(url))
            context.sendBroadcast(intent)

            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            // out stays null if opening the file failed, so these calls are skipped in that case.
            out?.flush()
            out?.close()
        }
    }

}
