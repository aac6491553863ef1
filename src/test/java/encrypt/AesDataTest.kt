package encrypt

import com.github.shadowsocks.database.ProfileManager
import com.privomex.vpn.app.serverList
import com.privomex.vpn.app.ssUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AesDataTest {
    @Test
    fun onlySsUrlsBecomeProfiles() {
        // Index 3 of the split is the Base64 text after the package, version and countries parts.
        aesData(serverList(23, "US",
            ssUrl("aes-256-gcm", "pw", "127.0.0.1:8388", "US-New%20York"),
            "# comment",
            "ss://%%%@127.0.0.1:8388#Bad-Base64",
            "ss://bm8tY29sb24=@127.0.0.1:8388#No-Colon",
            "ss://YWVzOnB3@127.0.0.1:99999999999#Bad-Port",
            ssUrl("aes-128-gcm", "pw", "localhost:8389", "DE-Berlin")).split("JVP")[3])
        assertEquals(listOf("US-New York", "DE-Berlin"), ProfileManager.getAllProfiles()!!.map { it.formattedName })
    }
}
