/*
 * Builds the launcher's main screen in code and, on it, shows the SA-MP server status, the play
 * button, the music toggle, the skins shop and an about box. onCreate lays out the views, starts a
 * UDP status query and, once per process, an update check. Network work always runs on daemon
 * threads through background, whose callback returns each result, or null on failure, to the main
 * thread before any view is touched. The update path chains manifest, dialog, capped download with
 * SHA-256, then the system installer. The static helpers column, label, button, dp, open and
 * background are shared with SkinsActivity.
 */
package br.com.belvobex.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Tela principal, montada em código: status do servidor, jogar (via launcher Alyn),
 * música ON/OFF, Skins e Sobre; na abertura, busca atualização do próprio launcher.
 */
public class MainActivity extends Activity {
    /**
     * Socket read timeout for the status query; a silent server is shown as "offline" about three
     * seconds after start.
     */
    private static final int QUERY_TIMEOUT_MS = 3000;

    /**
     * Package-private so tests in the same package can read its source, title and player.
     */
    BgMusic music;
    private TextView status;
    private Button play, musicButton;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        music = new BgMusic(this);
        LinearLayout root = column(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_nc);
        root.addView(logo, new LinearLayout.LayoutParams(dp(this, 120), dp(this, 120)));
        status = label(root, "Consultando servidor…");
        label(root, NcLogic.ADDRESS);
        play = button(root, "", v -> play());
        musicButton = button(root, "", v -> { music.setMuted(!music.isMuted()); musicLabel(); });
        button(root, "Skins", v -> startActivity(new Intent(this, SkinsActivity.class)));
        button(root, "Sobre", v -> about());
        setContentView(root);
        // Runs on every creation, so a recreated screen queries the server again.
        queryServer();
        NcApp app = (NcApp) getApplication();
        // The flag lives on the Application object, so recreating this activity in the same
        // process does not check or offer the update a second time.
        if (!app.updateChecked) { app.updateChecked = true; checkUpdate(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // O launcher Alyn pode ter sido instalado enquanto o app estava em segundo plano.
        play.setText(NcLogic.playLabel(NcLogic.playMode(alynLaunch() != null)));
        musicLabel();
        // The label is refreshed before resuming so the button matches a mute state that was set
        // before this screen was created.
        music.resume();
    }

    @Override
    protected void onPause() {
        music.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        music.destroy();
        super.onDestroy();
    }

    private Intent alynLaunch() {
        return getPackageManager().getLaunchIntentForPackage(NcLogic.ALYN_PKG);
    }

    /**
     * Resolves the launch intent again at click time; if the Alyn package is not installed, it
     * opens its download page in the browser instead.
     */
    private void play() {
        Intent launch = alynLaunch();
        if (NcLogic.playMode(launch != null) == NcLogic.Play.OPEN_ALYN) startActivity(launch);
        else open(this, NcLogic.ALYN_DOWNLOAD);
    }

    private void musicLabel() {
        musicButton.setText(music.isMuted() ? "♪  Música: desligada" : "♪  Música: ligada");
    }

    /** Consulta SA-MP 'i' por UDP numa thread de rede; sem resposta válida → "offline". */
    private void queryServer() {
        // Sends one 'i' query and waits for a single datagram of up to 2048 bytes; a timeout or an
        // unknown host throws, which background turns into null.
        background("nc-status", () -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(QUERY_TIMEOUT_MS);
                byte[] query = NcLogic.queryPacket(NcLogic.HOST, NcLogic.PORT, 'i');
                socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(NcLogic.HOST), NcLogic.PORT));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                socket.receive(answer);
                // parseInfo returns null for an answer it rejects, so both a malformed reply and
                // no reply end up as "offline"; a good reply reads, for example, "Nova Capital RP"
                // and then "37/200 jogadores".
                return NcLogic.parseInfo(answer.getData(), answer.getLength());
            }
        }, i -> status.setText(i == null ? "offline" : i.name + "\n" + i.players + "/" + i.max + " jogadores"));
    }

    // ── atualização do launcher: manifesto do site → diálogo → download verificado → instalador ──

    private void checkUpdate() {
        // A failed fetch or rejected manifest reaches offerUpdate as null, and isNewer returns
        // false for null, so nothing is shown.
        background("nc-update", () -> NcLogic.parseUpdate(BgMusic.httpGet(NcLogic.UPDATE_MANIFEST_URL, 5000)), this::offerUpdate);
    }

    private int installedCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MAX_VALUE;    // sem versão conhecida, nada é oferecido
        }
    }

    private void offerUpdate(NcLogic.UpdateInfo u) {
        int installed = installedCode();
        // Skips showing a dialog when the activity is already going away while the manifest was
        // loading.
        if (!NcLogic.isNewer(u, installed) || isFinishing()) return;
        // Obrigatória: sem "depois" e sem fechar pelo voltar ou por fora.
        boolean mandatory = u.mandatoryFor(installed);
        // With setCancelable(false), neither back nor a touch outside dismisses a mandatory
        // update; the only way out is the "Atualizar" button.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Nova versão " + u.versionName)
                .setMessage(u.notes.isEmpty() ? "Uma nova versão do launcher está disponível." : u.notes)
                .setCancelable(!mandatory)
                .setPositiveButton("Atualizar", (d, w) -> download(u));
        if (!mandatory) dialog.setNegativeButton("Depois", null);
        dialog.show();
    }

    private void download(NcLogic.UpdateInfo u) {
        Toast.makeText(this, "Baixando a atualização…", Toast.LENGTH_SHORT).show();
        // The path is resolved on the main thread, while the directory is created and the file
        // written on the network thread.
        final File dir = ApkProvider.updatesDir(this);
        final File apk = new File(dir, NcLogic.apkFileName(u.versionCode));
        background("nc-download", () -> {
            dir.mkdirs();
            // fetch returns null when the size cap is passed, so the equals is false and the
            // partial file is deleted below.
            return u.sha256.equals(fetch(u.url, apk));
        }, verified -> {
            // Compared to Boolean.TRUE because background hands over null when the download
            // throws.
            if (verified == Boolean.TRUE) {
                // The content URI from ApkProvider, with a read grant, lets the installer open a
                // file in this app's private storage.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(ApkProvider.uriFor(this, apk), ApkProvider.MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else {
                apk.delete();
                Toast.makeText(this, "A atualização baixada não confere; tente de novo.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Baixa url em file e devolve o SHA-256 (NcLogic.hex) dos bytes; null passando de MAX_APK_BYTES. */
    private static String fetch(String url, File file) throws Exception {
        // Connect waits up to 10 s, and each read up to 30 s; there is no limit on the total time.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            // The count is checked before writing, so the file never holds more than
            // MAX_APK_BYTES; past that, null is returned and the caller deletes what is there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                if (total > NcLogic.MAX_APK_BYTES) return null;
                sha.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
            return NcLogic.hex(sha.digest());
        } finally {
            c.disconnect();
        }
    }

    private void about() {
        // The same text is shown and then shared, so the "Enviar erro" message is exactly what the
        // user sees, last crash included.
        StringBuilder text = new StringBuilder("Nova Capital v" + CrashGuard.VERSION + "\nMúsica: " + music.source);
        if (music.siteTitle != null) text.append("\n").append(music.siteTitle);
        if (music.siteCredit != null) text.append("\n").append(music.siteCredit);
        text.append("\n\nÚltimo erro:\n").append(lastCrash());
        final String report = text.toString();
        new AlertDialog.Builder(this).setTitle("Sobre").setMessage(report)
                .setPositiveButton("Enviar erro", (d, w) -> startActivity(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)))
                .setNegativeButton("Fechar", null)
                .show();
    }

    private String lastCrash() {
        try {
            // Any failure, such as the file not existing yet, yields "nenhum".
            return new String(Files.readAllBytes(new File(getFilesDir(), CrashGuard.FILE).toPath()), "UTF-8");
        } catch (Throwable none) {
            return "nenhum";
        }
    }

    // ── peças de tela e rede usadas também pelas outras telas ─────────────────

    static LinearLayout column(Activity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundResource(R.drawable.bg_nc);
        int pad = dp(a, 16);
        root.setPadding(pad, pad, pad, pad);
        return root;
    }

    static TextView label(LinearLayout parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(view);
        return view;
    }

    static Button button(LinearLayout parent, String text, View.OnClickListener click) {
        Button view = new Button(parent.getContext());
        view.setText(text);
        view.setOnClickListener(click);
        parent.addView(view);
        return view;
    }

    static int dp(Context c, int value) {
        // Converts dp to pixels by rounding; at density 2.0 (xhdpi), dp(120) is 240 pixels.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static void open(Activity a, String url) {
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Trabalho de rede fora da thread principal; daemon, como em BgMusic. */
    static void background(String name, Runnable work) {
        Thread t = new Thread(work, name);
        // Daemon threads do not keep the JVM alive on exit, so a request still waiting on a
        // timeout never holds the process.
        t.setDaemon(true);
        t.start();
    }

    /** Como acima; o resultado, ou null numa falha, volta à thread principal em done. */
    static <T> void background(String name, Callable<T> work, Consumer<T> done) {
        // The handler is bound to the main looper, so done always runs on the UI thread whichever
        // thread calls this.
        Handler main = new Handler(Looper.getMainLooper());
        background(name, () -> {
            T result = null;
            // Every Throwable is swallowed here, so callers must treat null as "failed"; a
            // Callable that legitimately returns null looks the same.
            try { result = work.call(); } catch (Throwable failed) { }
            final T r = result;
            main.post(() -> done.accept(r));
        });
    }
}
