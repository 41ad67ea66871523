package br.com.belvobex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        byte[] otherMagic = answer(3, 50, 4, "Nova");
        otherMagic[0] = 'X';
        assertNull(NcLogic.parseInfo(otherMagic, 24));
        assertNull(NcLogic.parseInfo(answer(3, 50, 4, "Nova"), 19));
        assertNull(NcLogic.parseInfo(answer(51, 50, 4, "Nova"), 24));
        assertNull(NcLogic.parseInfo(answer(0, 0, 4, "Nova"), 24));
        assertNull(NcLogic.parseInfo(answer(0, 5001, 4, "Nova"), 24));
    }

    @Test
    public void musicUrlFromTheSitesConfig() {
        assertEquals("https://cdn.example/a.mp3", NcLogic.parseMusicUrl("{\"musica\": \" https://cdn.example/a.mp3 \"}"));
        assertEquals("https://cdn.example/b.mp3", NcLogic.parseMusicUrl("{\"data\": {\"config\": {\"src\": \"https://cdn.example/b.mp3\"}}}"));
        assertEquals(NcLogic.SITE + "m/c.ogg", NcLogic.parseMusicUrl("{\"url\": \"/m/c.ogg\"}"));
        assertEquals("http://cdn.example/d.mp3", NcLogic.parseMusicUrl("\"http://cdn.example/d.mp3\""));
        assertNull(NcLogic.parseMusicUrl("{\"ativo\": false, \"url\": \"https://cdn.example/a.mp3\"}"));
        assertNull(NcLogic.parseMusicUrl("{\"enabled\": false, \"url\": \"https://cdn.example/a.mp3\"}"));
        assertNull(NcLogic.parseMusicUrl("{\"a\": {\"b\": {\"c\": {\"d\": {\"url\": \"https://deep.example/x\"}}}}}"));
        assertNull(NcLogic.parseMusicUrl("<html>https://cdn.example/a.mp3</html>"));
        assertNull(NcLogic.parseMusicUrl("   "));
        assertNull(NcLogic.parseMusicUrl(null));

        assertNull(NcLogic.validUrl("ftp://cdn.example/a.mp3"));
        assertNull(NcLogic.validUrl("javascript:alert(1)"));
        assertNull(NcLogic.validUrl("https://cdn.example/a b.mp3"));
        assertNull(NcLogic.validUrl("https:///sem-host"));
        assertEquals("bTema", NcLogic.jsonText("{\"titulo\": \"<b>Tema\\n\"}", "titulo"));
    }
}
