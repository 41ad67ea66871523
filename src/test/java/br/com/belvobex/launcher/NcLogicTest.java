package br.com.belvobex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NcLogicTest {

    /** An 'i' answer as the server sends it: the query's header, then the fields parseInfo reads. */
    private static byte[] answer(int players, int max, int nameLength, String name) {
        byte[] data = Arrays.copyOf(NcLogic.queryPacket("127.0.0.1", NcLogic.PORT, 'i'), 20 + name.length());
        data[12] = (byte) players; data[13] = (byte) (players >> 8);
        data[14] = (byte) max; data[15] = (byte) (max >> 8);
        data[16] = (byte) nameLength;
        System.arraycopy(name.getBytes(), 0, data, 20, name.length());
        return data;
    }

    @Test
    public void queryPacketAndInfoAnswer() {
        assertArrayEquals(new byte[] {'S', 'A', 'M', 'P', 127, 0, 0, 1, 0x67, 0x64, 'i'},
                NcLogic.queryPacket("127.0.0.1", 25703, 'i'));

        NcLogic.Info info = NcLogic.parseInfo(answer(300, 500, 4, "Nova"), 24);
        assertEquals(300, info.players);
        assertEquals(500, info.max);
        assertEquals("Nova", info.name);
        assertEquals("", NcLogic.parseInfo(answer(3, 50, 9, "Nova"), 24).name);  // name past the end

        byte[] otherOpcode = answer(3, 50, 4, "Nova");
        otherOpcode[10] = 'c';
        assertNull(NcLogic.parseInfo(otherOpcode, 24));
        assertNull(NcLogic.parseInfo(answer(3, 50, 4, "Nova"), 19));
        assertNull(NcLogic.parseInfo(answer(51, 50, 4, "Nova"), 24));
        assertNull(NcLogic.parseInfo(answer(0, 5001, 4, "Nova"), 24));
    }

    @Test
    public void musicUrlFromTheSitesConfig() {
        assertEquals("https://cdn.example/a.mp3", NcLogic.parseMusicUrl("{\"musica\": \" https://cdn.example/a.mp3 \"}"));
        assertEquals("https://cdn.example/b.mp3", NcLogic.parseMusicUrl("{\"data\": {\"config\": {\"src\": \"https://cdn.example/b.mp3\"}}}"));
        assertEquals(NcLogic.SITE + "m/c.ogg", NcLogic.parseMusicUrl("{\"url\": \"/m/c.ogg\"}"));
        assertEquals("http://cdn.example/d.mp3", NcLogic.parseMusicUrl("\"http://cdn.example/d.mp3\""));
        assertNull(NcLogic.parseMusicUrl("{\"ativo\": false, \"url\": \"https://cdn.example/a.mp3\"}"));
        assertNull(NcLogic.parseMusicUrl("{\"a\": {\"b\": {\"c\": {\"d\": {\"url\": \"https://deep.example/x\"}}}}}"));
        assertNull(NcLogic.parseMusicUrl("<html>https://cdn.example/a.mp3</html>"));
        assertNull(NcLogic.parseMusicUrl("   "));

        assertNull(NcLogic.validUrl("ftp://cdn.example/a.mp3"));
        assertNull(NcLogic.validUrl("https://cdn.example/a b.mp3"));
        assertNull(NcLogic.validUrl("https:///sem-host"));
        assertEquals("bTema", NcLogic.jsonText("{\"titulo\": \"<b>Tema\\n\"}", "titulo"));
    }

    @Test
    public void updateManifestRules() {
        String hash = "ab".repeat(32);
        NcLogic.UpdateInfo update = NcLogic.parseUpdate("{\"launcher\": {\"version_code\": 240, \"min_version_code\": 235, "
                + "\"update_url\": \"/app/n.apk\", \"sha256\": \" " + hash.toUpperCase() + " \", \"notes\": \"<b>novo</b>\\u0007\"}}");
        assertEquals(240, update.versionCode);
        assertEquals("240", update.versionName);
        assertEquals(NcLogic.SITE + "app/n.apk", update.url);
        assertEquals(hash, update.sha256);
        assertEquals("bnovo/b", update.notes);
        assertTrue(NcLogic.isNewer(update, 239));
        assertFalse(NcLogic.isNewer(update, 240));
        assertTrue(update.mandatoryFor(234));
        assertFalse(update.mandatoryFor(235));
        assertFalse(NcLogic.isNewer(null, 0));

        String base = "\"versionCode\": 9, \"url\": \"https://x.example/a.apk\", ";
        assertEquals("12345678901234567890", NcLogic.parseUpdate("{" + base + "\"versionName\": \"12345678901234567890+\", \"sha256\": \"" + hash + "\"}").versionName);
        assertNull(NcLogic.parseUpdate("{" + base + "\"sha256\": \"" + hash.substring(1) + "\"}"));
        assertNull(NcLogic.parseUpdate("{" + base + "\"sha256\": \"" + hash + "\", \"tamanho\": " + (NcLogic.MAX_APK_BYTES + 1) + "}"));
        assertNull(NcLogic.parseUpdate("{\"versionCode\": 0, \"url\": \"https://x.example/a.apk\", \"sha256\": \"" + hash + "\"}"));
        assertNull(NcLogic.parseUpdate("{\"versionCode\": 9, \"url\": \"file:///a.apk\", \"sha256\": \"" + hash + "\"}"));
        assertNull(NcLogic.parseUpdate("[]"));
    }
}
