package br.com.belvobex.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serve o APK baixado pela atualização (e só ele), somente leitura. A URI carrega
 * um nome CANDIDATO (não confiável); aqui ele é revalidado com safeApkName E o
 * caminho canônico é confinado ao diretório de updates — então uma URI forjada
 * não alcança outro arquivo.
 */
public class ApkProvider extends ContentProvider {
    public static final String MIME = "application/vnd.android.package-archive";
    public static final String AUTHORITY_SUFFIX = ".apk";
    static final String DIR = "updates";

    public static String authority(Context ctx) {
        return ctx.getPackageName() + AUTHORITY_SUFFIX;
    }

    /** Diretório de updates (único lugar de onde APKs são servidos). */
    public static File updatesDir(Context ctx) {
        return new File(ctx.getCacheDir(), DIR);
    }

    /** URI servida pelo provider para um APK do diretório de updates. */
    public static Uri uriFor(Context ctx, File f) {
        return new Uri.Builder().scheme("content").authority(authority(ctx))
                .appendPath(DIR).appendPath(f.getName()).build();
    }

    /** Resolve+valida a URI para o arquivo, ou null se inseguro/ausente. */
    File fileFor(Uri uri) {
        try {
            if (getContext() == null || uri == null) return null;
            List<String> segs = uri.getPathSegments();
            // Exactly two segments, "updates" and the name; anything longer or shorter is rejected
            // before touching the filesystem.
            if (segs.size() != 2 || !DIR.equals(segs.get(0))) return null;
            String name = segs.get(1);
            if (!NcLogic.safeApkName(name)) return null;        // formato
            File dir = updatesDir(getContext());
            File f = new File(dir, name);
            // confinamento canônico sob o diretório de updates
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                return null;
            // Directories and files not yet downloaded both resolve to null, so callers see "not
            // found".
            return f.isFile() ? f : null;
        } catch (Throwable ig) { return null; }
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // Type is reported only for a URI that would actually open.
        return fileFor(uri) != null ? MIME : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and null are refused before the file is
        // resolved.
        if (mode == null || !mode.equals("r")) throw new FileNotFoundException("somente leitura");
        File f = fileFor(uri);
        if (f == null) throw new FileNotFoundException("arquivo inexistente");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        File f = fileFor(uri);
        if (f == null) return null;
        // Columns are the ones OpenableColumns clients read for name and size; the row always
        // matches a validated file.
        MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException("somente leitura"); }
    @Override public int delete(Uri uri, String sel, String[] a) { throw new UnsupportedOperationException("somente leitura"); }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] a) { throw new UnsupportedOperationException("somente leitura"); }
}
