package br.com.belvobex.launcher;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

public final class NcLogic {
    // System properties "nc.host" and "nc.site" point the app at another server and site (tests).
    public static final String HOST = System.getProperty("nc.host", "203.0.113.23");
    public static final int PORT = 25703;
    public static final String ADDRESS = HOST + ":" + PORT;
    public static final String SAMP_PKG = "com.sampunity.game";
    public static final String ALYN_PKG = "ro.alynsampmobile.launcher";
    public static final String PLAY_WEB = "https://play.google.com/store/apps/details?id=" + SAMP_PKG;
    public static final String MARKET = "market://details?id=" + SAMP_PKG;
    public static final String ALYN_DOWNLOAD = "https://alynsampmobile.pro/download";
    public static final String SITE = System.getProperty("nc.site", "http://launcher.example:25147/");
    public static final String LOJA = SITE + "loja";
    public static final String UPDATE_MANIFEST_URL = SITE + "app/versao.json";
    public static final String MUSIC_CONFIG_URL = SITE + "api/config/musica";
    public static final String SKINS_URL = SITE + "api/app/skins";
    public static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private static final String[] KEYS = {"url", "musica", "music", "mp3", "src", "arquivo", "file", "link"};

    private NcLogic() {}

    public enum Play { OPEN_ALYN, DOWNLOAD_ALYN }

    public static Play playMode(boolean alynLauncherInstalled) {
        return alynLauncherInstalled ? Play.OPEN_ALYN : Play.DOWNLOAD_ALYN;
    }

    public static String playLabel(Play mode) {
        return mode == Play.OPEN_ALYN ? "▶  JOGAR" : "⬇  BAIXAR ALYN E JOGAR";
    }

    public static String parseMusicUrl(String body) {
        if (body == null) return null;
        try {
            String text = body.trim();
            if (text.isEmpty() || text.length() > 64 * 1024) return null;
            if (text.startsWith("{")) return validUrl(fromJson(new JSONObject(text), 0));
            if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 2) text = text.substring(1, text.length() - 1);
            if (text.indexOf('\n') >= 0 || text.indexOf('<') >= 0) return null;
            return validUrl(text);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String fromJson(JSONObject root, int depth) {
        if (root == null || depth > 3) return null;
        if (root.has("ativo") && !root.optBoolean("ativo", true)) return null;
        if (root.has("enabled") && !root.optBoolean("enabled", true)) return null;
        for (String key : KEYS) {
            Object value = root.opt(key);
            if (value instanceof String && !((String) value).trim().isEmpty()) return ((String) value).trim();
            if (value instanceof JSONObject) {
                String nested = fromJson((JSONObject) value, depth + 1);
                if (nested != null) return nested;
            }
        }
        Object data = root.opt("data");
        if (data instanceof JSONObject) return fromJson((JSONObject) data, depth + 1);
        Object config = root.opt("config");
        if (config instanceof JSONObject) return fromJson((JSONObject) config, depth + 1);
        return null;
    }

    public static String jsonText(String body, String key) {
        try {
            if (body == null || !body.trim().startsWith("{")) return null;
            String value = new JSONObject(body.trim()).optString(key, "").replaceAll("[\\u0000-\\u001F<>]", "").trim();
            if (value.isEmpty()) return null;
            return value.length() > 120 ? value.substring(0, 120) : value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String validUrl(String value) {
        if (value == null) return null;
        try {
            String clean = value.trim();
            if (clean.isEmpty() || clean.length() > 2048 || clean.contains(" ")) return null;
            if (clean.startsWith("/")) clean = SITE.substring(0, SITE.length() - 1) + clean;
            URI uri = new URI(clean);
            String scheme = uri.getScheme();
            if (scheme == null) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) return null;
            if (uri.getHost() == null || uri.getHost().isEmpty()) return null;
            return clean;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // SA-MP query: "SAMP" magic, IPv4 bytes, little-endian port, opcode.
    public static byte[] queryPacket(String host, int port, char opcode) {
        byte[] packet = new byte[11];
        packet[0] = 'S'; packet[1] = 'A'; packet[2] = 'M'; packet[3] = 'P';
        String[] parts = host.split("\\.");
        for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (Integer.parseInt(parts[i]) & 0xFF);
        packet[8] = (byte) (port & 0xFF);
        packet[9] = (byte) ((port >> 8) & 0xFF);
        packet[10] = (byte) opcode;
        return packet;
    }

    public static Info parseInfo(byte[] data, int length) {
        try {
            if (data == null || length < 20 || data[0] != 'S' || data[1] != 'A' || data[2] != 'M' || data[3] != 'P' || data[10] != 'i') return null;
            int players = (data[12] & 0xFF) | ((data[13] & 0xFF) << 8);
            int max = (data[14] & 0xFF) | ((data[15] & 0xFF) << 8);
            int nameLen = (data[16] & 0xFF) | ((data[17] & 0xFF) << 8) | ((data[18] & 0xFF) << 16) | ((data[19] & 0xFF) << 24);
            String name = "";
            if (nameLen > 0 && nameLen < 512 && 20 + nameLen <= length) {
                name = new String(data, 20, nameLen, Charset.forName("windows-1252"));
            }
            if (players < 0 || max <= 0 || max > 5000 || players > max) return null;
            return new Info(players, max, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static UpdateInfo parseUpdate(String body) {
        if (body == null) return null;
        try {
            String text = body.trim();
            if (!text.startsWith("{") || text.length() > 64 * 1024) return null;
            JSONObject root = new JSONObject(text);
            if (root.optJSONObject("launcher") != null && !root.has("versionCode")) root = root.getJSONObject("launcher");
            int code = root.optInt("versionCode", root.optInt("version_code", root.optInt("current_version_code", -1)));
            int min = root.optInt("minVersionCode", root.optInt("min_version_code", 0));
            String name = root.optString("versionName", root.optString("version_name", root.optString("current_version_name", ""))).trim();
            String url = validUrl(root.optString("url", root.optString("update_url", "")));
            String hash = root.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            String notes = root.optString("notas", root.optString("notes", "")).replaceAll("[\\u0000-\\u0008\\u000B-\\u001F<>]", "").trim();
            long size = root.optLong("tamanho", root.optLong("size", root.optLong("size_bytes", -1L)));
            if (code <= 0 || url == null || !validSha256(hash)) return null;
            if (size > MAX_APK_BYTES) return null;
            if (name.isEmpty()) name = String.valueOf(code);
            if (name.length() > 20) name = name.substring(0, 20);
            if (notes.length() > 600) notes = notes.substring(0, 600);
            return new UpdateInfo(code, Math.max(0, min), name, url, hash, notes, size);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isNewer(UpdateInfo update, int installedCode) {
        return update != null && update.versionCode > installedCode;
    }

    public static boolean validSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    public static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return out.toString();
    }

    public static String apkFileName(int versionCode) {
        return "NovaCapital-" + versionCode + ".apk";
    }

    public static boolean safeApkName(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]{1,80}\\.apk") && !value.contains("..");
    }

    public static final class Info {
        public final int players, max;
        public final String name;
        Info(int players, int max, String name) { this.players = players; this.max = max; this.name = name; }
    }

    public static final class UpdateInfo {
        public final int versionCode, minVersionCode;
        public final long size;
        public final String versionName, url, sha256, notes;
        UpdateInfo(int versionCode, int minVersionCode, String versionName, String url, String sha256, String notes, long size) {
            this.versionCode = versionCode;
            this.minVersionCode = minVersionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.notes = notes;
            this.size = size;
        }
        public boolean mandatoryFor(int installedCode) {
            return minVersionCode > installedCode;
        }
    }
}
