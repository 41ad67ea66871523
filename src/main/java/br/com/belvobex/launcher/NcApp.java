package br.com.belvobex.launcher;

import android.app.Application;

/** Instala a rede de segurança própria (CrashGuard) ao criar o app. */
public class NcApp extends Application {
    /** A busca de atualização roda uma vez por processo (MainActivity). */
    boolean updateChecked;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed in Application.onCreate so failures in the first activity are already covered.
        try { CrashGuard.install(this); } catch (Throwable ignored) {}
    }
}
