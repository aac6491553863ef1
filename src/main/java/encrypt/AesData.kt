package encrypt

import android.net.Uri
import android.util.Base64
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

const val KEY = "PrivomexVpnList1"
/**
 * The IV must be exactly 16 bytes, the AES block size. serverList in the tests encrypts with these
 * same constants.
 */
const val IV = "JVP-server-list!"

/**
 * The greedy host runs up to the last colon before the digits, so a host with colons still
 * matches. The name may be empty.
 */
private val ssUrl = Regex("""ss://([^@]+)@(.+):(\d+)#(.*)""")

/**
 * The servers part of the list: Base64 of AES/CBC/PKCS5Padding ciphertext whose plain text holds one
 * ss://Base64(method:password)@host:port#Name a line. Each becomes a profile; other lines are passed
 * over.
 */
fun aesData(data: String) {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
    // A bad key, bad Base64 or bad padding throws here and ends the whole list, not just one line.
    String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT))).lines().forEach { line ->
        val (userInfo, host, port, name) = ssUrl.matchEntire(line.trim())?.destructured ?: return@forEach
        val methodPassword = try {
            // The limit of 2 keeps colons in the password: "aes-256-gcm:p:w" gives the password
            // p:w.
            String(Base64.decode(userInfo, Base64.DEFAULT)).split(':', limit = 2)
        } catch (e: IllegalArgumentException) {
            return@forEach
        }
        if (methodPassword.size < 2) return@forEach
        // The name is URL-decoded, so %20 becomes a space. Digits past the Int range skip the
        // line.
        ProfileManager.createProfile(Profile(0, Uri.decode(name), host, port.toIntOrNull() ?: return@forEach, methodPassword[1], methodPassword[0]))
    }
}
