package com.privomex.vpn.app

import android.os.Looper
import encrypt.IV
import encrypt.KEY
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Runs the main looper until the condition holds, for answers that come from other threads. */
fun waitFor(condition: () -> Boolean) {
    // 400 tries with 25 ms sleeps: about 10 s before giving up.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        // Checked after each idle, so results posted to the main thread are seen.
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

fun ssUrl(method: String, password: String, hostPort: String, name: String) =
    "ss://" + Base64.getEncoder().encodeToString("$method:$password".toByteArray()) + "@$hostPort#$name"

/** A server list in the format that SplashActivity reads. */
fun serverList(version: Int, countries: String, vararg lines: String, pkg: String = "com.privomex.vpn.app"): String {
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(IV.toByteArray()))
    // Fields split by JVP in order: package, version, countries, then the encrypted servers. The
    // key and IV are the same as aesData's.
    return "${pkg}JVP${version}JVP${countries}JVP" + Base64.getEncoder().encodeToString(cipher.doFinal(lines.joinToString("\n").toByteArray()))
}
