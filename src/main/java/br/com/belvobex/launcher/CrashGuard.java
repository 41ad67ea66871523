/*
 * Catches uncaught exceptions, writes each stack trace to a file and tries to keep the app
 * running. It hands the error to the previously installed default handler only when failures come
 * in a burst. install must run first: it sets appCtx, makes GUARD the default handler, registers
 * Lifecycle to track the top activity and posts protectedLoop onto the main looper. Main-thread
 * throwables caught by protectedLoop and background ones reaching GUARD both pass through burst(),
 * which shares one ring of timestamps.
 */
package br.com.belvobex.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

/**
 * Captura exceções não tratadas: registra o erro em arquivo e tenta manter o app
 * vivo. Só em rajada de falhas repassa ao handler anterior.
 */
public final class CrashGuard {
    static final String VERSION = "2.3.0";
    static final String FRIENDLY = "Algo deu errado, mas o app continua aberto. Se repetir, mande o erro de Sobre para o suporte.";
    static final long BURST_MS = 15_000;
    static final int MAX_BURST = 6;
    static final String FILE = "last_crash.txt";

    /**
     * Set by the first install; later calls only re-assert GUARD and re-register lifecycle
     * callbacks when a different Application context arrives.
     */
    private static boolean installed;
    private static Thread.UncaughtExceptionHandler previous;
    /**
     * Last created or resumed activity, held weakly so a finished screen is not kept alive;
     * recoverScreen finishes it.
     */
    private static WeakReference<Activity> top = new WeakReference<>(null);
    private static Context appCtx;
    /**
     * Ring of failure timestamps in milliseconds; a zero slot means fewer than MAX_BURST failures
     * have been recorded so far.
     */
    private static final long[] recent = new long[MAX_BURST];
    private static int recentIdx;
    static volatile int handledCount;
    static volatile boolean gaveUp;

    private CrashGuard() {}

    static boolean isRobolectric() { return "robolectric".equals(Build.FINGERPRINT); }

    public static synchronized void install(Context ctx) {
        Context app = null;
        try { app = ctx.getApplicationContext(); } catch (Throwable ignored) {}
        // Falls back to the given context when getApplicationContext throws or returns null.
        if (app == null) app = ctx;
        if (installed) {
            ensureHandler();
            if (app != appCtx && app instanceof Application) {
                appCtx = app;
                try { ((Application) app).registerActivityLifecycleCallbacks(new Lifecycle()); } catch (Throwable ignored) {}
            }
            return;
        }
        installed = true;
        try {
            appCtx = app;
            ensureHandler();
            if (appCtx instanceof Application) ((Application) appCtx).registerActivityLifecycleCallbacks(new Lifecycle());
            if (!isRobolectric()) {
                // Skipped when Build.FINGERPRINT marks a Robolectric run; otherwise the nested
                // Looper.loop starts from inside a message dispatched by the main looper.
                new Handler(Looper.getMainLooper()).post(CrashGuard::protectedLoop);
            }
        } catch (Throwable ignored) {}
    }

    private static void ensureHandler() {
        try {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            // Returning here keeps previous from ever becoming GUARD itself, which would make
            // chaining call GUARD again.
            if (current == GUARD) return;
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(GUARD);
        } catch (Throwable ignored) {}
    }

    /**
     * Rede de segurança da thread principal. Se uma exceção vazar de
     * Looper.loop(), ela é tratada aqui e o loop é retomado, sem recursão.
     * Em rajada, repassa ao handler anterior.
     */
    private static void protectedLoop() {
        for (;;) {
            try {
                Looper.loop();
                // A normal return means the looper quit, so the retry loop ends.
                return;
            } catch (Throwable e) {
                if (!handleMainThrowable(e)) {
                    Thread.UncaughtExceptionHandler chained = previous;
                    if (chained == null) {
                        // With no earlier handler the throwable is rethrown, wrapping checked ones
                        // so the signature needs no throws clause.
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        throw new RuntimeException(e);
                    }
                    chained.uncaughtException(Thread.currentThread(), e);
                    return;
                }
            }
        }
    }

    private static final Thread.UncaughtExceptionHandler GUARD = (t, e) -> {
        boolean main;
        try { main = t == Looper.getMainLooper().getThread(); }
        catch (Throwable ignored) { main = false; }
        // erro de thread de fundo é absorvido, salvo em rajada
        if (!main && handleBackground(t, e)) return;
        record(e, main ? "main-fatal" : "fundo-fatal");
        Thread.UncaughtExceptionHandler chain = previous;
        // Comparing against GUARD prevents the handler from calling itself.
        if (chain != null && chain != CrashGuard.GUARD) {
            chain.uncaughtException(t, e);
        }
    };

    static boolean handleBackground(Thread t, Throwable e) {
        try {
            record(e, "fundo:" + (t != null ? t.getName() : "?"));
            handledCount++;
            // Returns true to absorb the error; the catch also absorbs, so a failure while
            // handling never escalates.
            return !burst();
        } catch (Throwable ignored) { return true; }
    }

    static boolean handleMainThrowable(Throwable e) {
        record(e, "main");
        handledCount++;
        if (burst()) {
            // Não tenta transformar uma tempestade de crash em vida eterna.
            gaveUp = true;
            return false;
        }
        try { Toast.makeText(appCtx, FRIENDLY, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        // The screen is restarted only when the stack shows ActivityThread launching, resuming,
        // starting, relaunching or reconfiguring an activity; other errors just show the toast.
        if (inLifecycle(e)) recoverScreen();
        return true;
    }

    static boolean inLifecycle(Throwable e) {
        while (e != null) {
            for (StackTraceElement f : e.getStackTrace()) {
                String m = f.getMethodName();
                if ("android.app.ActivityThread".equals(f.getClassName()) &&
                    (m.startsWith("performLaunch") || m.startsWith("handleLaunch") ||
                     m.startsWith("performResume") || m.startsWith("handleResume") ||
                     m.startsWith("handleRelaunch") || m.startsWith("handleConfiguration") ||
                     m.startsWith("performStart") || m.startsWith("handleStart"))) return true;
            }
            // Stops on a throwable that is its own cause, which would otherwise loop forever.
            if (e.getCause() == e) break;
            e = e.getCause();
        }
        return false;
    }

    static void recoverScreen() {
        try {
            Activity a = top.get();
            if (a != null) a.finish();
            if (appCtx != null) {
                Intent i = new Intent(appCtx, MainActivity.class);
                // NEW_TASK is added because appCtx is not an activity; the nc_recuperado extra
                // marks the relaunch as a recovery.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("nc_recuperado", true);
                appCtx.startActivity(i);
            }
        } catch (Throwable ignored) {}
    }

    private static synchronized boolean burst() {
        long now = System.currentTimeMillis();
        // With MAX_BURST 6, after the write recentIdx points at the oldest of the last six stamps.
        // Example: failures at 0, 2, 4, 6, 8 and 10 s; the sixth sees the 0 s stamp, 10 000 ms is
        // under 15 000, so it is a burst.
        recent[recentIdx] = now;
        recentIdx = (recentIdx + 1) % MAX_BURST;
        long oldest = recent[recentIdx];
        return oldest != 0 && now - oldest < BURST_MS;
    }

    static void record(Throwable e, String where) {
        try {
            // Nothing is written before install sets appCtx.
            if (appCtx == null || e == null) return;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String s = sw.toString();
            // Capped at 4000 chars; the file is rewritten on each call, so only the latest error
            // is kept.
            if (s.length() > 4000) s = s.substring(0, 4000);
            try (FileOutputStream out = new FileOutputStream(new File(appCtx.getFilesDir(), FILE))) {
                out.write(("v" + VERSION + " " + where + " " + new Date() + "\n" + s).getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }

    static synchronized void resetForTests() {
        Arrays.fill(recent, 0L); recentIdx = 0; handledCount = 0; gaveUp = false;
    }

    private static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) { top = new WeakReference<>(a); }
        public void onActivityResumed(Activity a) { top = new WeakReference<>(a); }
        /**
         * Cleared only when the destroyed activity is the one being tracked.
         */
        public void onActivityDestroyed(Activity a) { if (top.get() == a) top = new WeakReference<>(null); }
        public void onActivityPaused(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityStopped(Activity a) {}
    }
}
