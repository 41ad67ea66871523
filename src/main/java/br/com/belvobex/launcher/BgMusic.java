package br.com.belvobex.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Música de fundo. Prioridade:
 *   INTERNET → arquivo configurado no site
 *              (GET /api/config/musica → url), tocado por stream direto.
 *   ÁUDIO EMBUTIDO → res/raw/musica, se a internet falhar ou o stream não preparar.
 * O ON/OFF é independente da rede e persistido.
 */
final class BgMusic {
    private static final String TAG = "NCMusic";
    private static final float VOL = 0.5f;
    private static final long STREAM_PREPARE_TIMEOUT_MS = 10_000;

    private final Context app;                 // applicationContext
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    private MediaPlayer mp;
    private boolean prepared, configAsked, wantPlaying, usingRaw;
    private int generation;                    // invalida callbacks de players antigos
    volatile String siteTitle;                 // título/crédito do site, quando vier
    volatile String siteCredit;

    /** Fonte atual pra diagnóstico: "site", "embutida" ou "nenhuma". */
    String source = "nenhuma";

    BgMusic(Context c) {
        this.app = c.getApplicationContext();
        this.prefs = app.getSharedPreferences("nc", Context.MODE_PRIVATE);
    }

    boolean isMuted() { return prefs.getBoolean("muted", false); }

    void setMuted(boolean muted) {
        prefs.edit().putBoolean("muted", muted).apply();
        // Unmuting only plays again if the user had asked for playback.
        if (muted) pauseInternal();
        else if (wantPlaying) resume();
    }

    /** Retoma o player atual; na primeira vez busca a config do site, depois usa o raw. */
    void resume() {
        wantPlaying = true;
        if (isMuted()) return;
        try {
            // A player that fails here is released and the flow continues as if none existed.
            if (mp != null) { if (prepared && !mp.isPlaying()) mp.start(); return; }
        } catch (Throwable ig) { release(); }
        // Only the first resume goes to the network; later resumes after a release use the
        // embedded audio.
        if (!configAsked) { configAsked = true; fetchConfigThenPlay(); }
        else playRaw();
    }

    /** Só pausa; o player continua carregado. */
    void pause() { wantPlaying = false; pauseInternal(); }

    private void pauseInternal() {
        try { if (mp != null && prepared && mp.isPlaying()) mp.pause(); } catch (Throwable ig) { }
    }

    /** Libera o player e invalida callbacks pendentes. */
    void destroy() { wantPlaying = false; generation++; release(); main.removeCallbacksAndMessages(null); }

    // ── busca a URL na API (numa thread de rede) e toca; sem internet → raw ─────
    private void fetchConfigThenPlay() {
        // Incrementing here invalidates any player callbacks still pending before the network
        // thread starts.
        final int g = ++generation;
        try {
            Thread t = new Thread(new Runnable() { public void run() {
                String url = null;
                try {
                    String body = httpGet(NcLogic.MUSIC_CONFIG_URL, 3000);
                    url = NcLogic.parseMusicUrl(body);
                    if (url != null) {
                        siteTitle = NcLogic.jsonText(body, "titulo");
                        siteCredit = NcLogic.jsonText(body, "credito");
                    }
                } catch (Throwable net) {
                    Log.i(TAG, "config musica indisponivel: " + net); // offline → raw abaixo
                }
                final String u = url;
                main.post(new Runnable() { public void run() {
                    // If destroy or another play call ran while the request was in flight, the
                    // result is dropped.
                    if (g != generation) return;
                    if (u != null) playStream(u); else playRaw();
                }});
            }}, "nc-music-config");
            // Daemon so a hung request does not keep the process alive.
            t.setDaemon(true);
            t.start();
        } catch (Throwable e) { playRaw(); }
    }

    /** GET simples com timeout curto; null se o status não for 2xx, lança em falha de rede. */
    static String httpGet(String url, int timeoutMs) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "application/json, text/plain");
            int code = c.getResponseCode();
            // Non-2xx responses return null rather than throwing, which also leads to the embedded
            // audio.
            if (code < 200 || code >= 300) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n, total = 0;
            // Reading stops past 64 KiB; the chunk that crosses the limit is discarded, so the
            // body holds at most 65536 bytes.
            while ((n = in.read(b)) > 0) { total += n; if (total > 65536) break; bo.write(b, 0, n); }
            in.close();
            return bo.toString("UTF-8");
        } finally {
            try { if (c != null) c.disconnect(); } catch (Throwable ig) { }
        }
    }

    private MediaPlayer newPlayer() {
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        } catch (Throwable ig) { }
        return p;
    }

    /** Stream remoto do site; qualquer falha/timeout → raw embutido. */
    void playStream(final String url) {
        release();
        final int gen = ++generation;
        usingRaw = false;
        try {
            final MediaPlayer p = newPlayer();
            mp = p;
            p.setDataSource(url);
            p.setLooping(true);
            p.setVolume(VOL, VOL);
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp1) {
                    // Checking both the generation and the current player ignores a prepare from a
                    // player already replaced.
                    if (gen != generation || BgMusic.this.mp != mp1) return;
                    prepared = true;
                    // The source changes only after a successful prepare, so a stream that never
                    // loads keeps the previous label.
                    source = "site";           // confirmado: prepare com sucesso
                    try { if (wantPlaying && !isMuted()) mp1.start(); } catch (Throwable ig) { }
                }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp1, int w, int e) {
                    Log.i(TAG, "stream erro " + w + "/" + e + " -> raw");
                    // The fallback is posted to the main thread, where generation and mp are
                    // changed, and the generation is checked again there.
                    if (gen == generation) main.post(new Runnable() { public void run() {
                        if (gen == generation) playRaw(); } });
                    return true;            // trata o erro; evita OnCompletion espúrio
                }
            });
            p.prepareAsync();                       // não bloqueia a UI
            // rede travada: prepareAsync pode não responder — cai no raw depois do timeout
            main.postDelayed(new Runnable() { public void run() {
                // Prepared, already on the embedded audio, or superseded: the timeout does
                // nothing.
                if (gen != generation || prepared || usingRaw) return;
                Log.i(TAG, "stream demorou -> raw");
                playRaw();
            }}, STREAM_PREPARE_TIMEOUT_MS);
        } catch (Throwable e) {                     // URL inválida / falha → fallback
            Log.i(TAG, "stream falhou: " + e);
            playRaw();
        }
    }

    /** Áudio embutido (fallback offline). */
    void playRaw() {
        release();
        final int gen = ++generation;
        usingRaw = true;
        AssetFileDescriptor afd = null;
        try {
            afd = app.getResources().openRawResourceFd(R.raw.musica);
            // Without the raw resource the player stays null and source does not change.
            if (afd == null) return;
            final MediaPlayer p = newPlayer();
            mp = p;
            p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            p.setLooping(true);
            p.setVolume(VOL, VOL);
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp1) {
                    if (gen != generation || BgMusic.this.mp != mp1) return;
                    prepared = true;
                    source = "embutida";
                    try { if (wantPlaying && !isMuted()) mp1.start(); } catch (Throwable ig) { }
                }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp1, int w, int e) {
                    Log.i(TAG, "raw erro " + w + "/" + e);
                    if (gen == generation) main.post(new Runnable() { public void run() {
                        // An error in the embedded audio only releases it; there is no further
                        // fallback.
                        if (gen == generation) release(); } });
                    return true;
                }
            });
            p.prepareAsync();
        } catch (Throwable e) {
            Log.i(TAG, "raw falhou: " + e);
            release();
        } finally {
            // depois de setDataSource o descritor já pode ser fechado; evita vazar a cada troca
            try { if (afd != null) afd.close(); } catch (Throwable ig) { }
        }
    }

    /** true se a fonte atual é o áudio embutido (teste offline). */
    boolean isUsingRawForTest() { return usingRaw; }

    /** Acesso ao player (testes). Pode ser null antes/depois do ciclo. */
    MediaPlayer playerForTest() { return mp; }

    private void release() {
        // mp is cleared before release so late callbacks fail the BgMusic.this.mp check.
        MediaPlayer p = mp; mp = null; prepared = false;
        if (p != null) { try { p.release(); } catch (Throwable ig) { } }
    }
}
