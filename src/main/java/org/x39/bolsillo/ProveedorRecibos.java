/*
 * Shares files from the "compartir" subfolder of the cache directory with other apps, read-only.
 * carpeta() locates that folder and uri() builds content URIs under the package name plus
 * ".recibos". Incoming URIs are mapped back to files through fichero(), which both query and
 * openFile use. Insert, delete and update all throw.
 */
package org.x39.bolsillo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/** Sirve en solo lectura los ficheros de cachedir/compartir. */
public class ProveedorRecibos extends ContentProvider {

    static File carpeta(Context c) {
        File f = new File(c.getCacheDir(), "compartir");
        // The mkdirs result is ignored. Calling it on every lookup makes sure the folder exists
        // before files are resolved.
        f.mkdirs();
        return f;
    }

    static Uri uri(Context c, String nombre) {
        // The name is appended as it is. Only names that later match the pattern in fichero can
        // actually be served.
        return Uri.parse("content://" + c.getPackageName() + ".recibos/" + nombre);
    }

    /** El nombre llega en una URI que manda otra app: aquí se valida. */
    private File fichero(Uri uri) throws FileNotFoundException {
        String nombre = uri.getLastPathSegment();
        // The pattern contains no slash, so a name cannot contain a path separator. "." and ".."
        // match the pattern but resolve to directories and fail the isFile check below.
        if (nombre == null || !nombre.matches("[A-Za-z0-9._-]{1,80}")) {
            throw new FileNotFoundException("nombre no permitido");
        }
        File f = new File(carpeta(getContext()), nombre);
        if (!f.isFile()) throw new FileNotFoundException(nombre);
        return f;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // The two columns are always returned, whatever projection, selection or sort order the
        // caller asks for.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File f = fichero(uri);
            c.addRow(new Object[]{f.getName(), f.length()});
        } catch (FileNotFoundException ignorada) { // cursor vacío = "no está"
        }
        return c;
    }

    @Override public String getType(Uri uri) {
        // The type is taken from the extension only and ignores case, so "A.JPG" gives image/jpeg.
        // The file is not checked for existence.
        String n = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        String lo = n.toLowerCase(Locale.ROOT);
        if (lo.endsWith(".json")) return "application/json";
        if (lo.endsWith(".txt")) return "text/plain";
        if (lo.endsWith(".jpg") || lo.endsWith(".jpeg")) return "image/jpeg";
        if (lo.endsWith(".png")) return "image/png";
        if (lo.endsWith(".mp4")) return "video/mp4";
        if (lo.endsWith(".m4a")) return "audio/mp4";
        if (lo.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "rw" or "w" throw.
        if (!"r".equals(modo)) throw new FileNotFoundException("solo lectura");
        return ParcelFileDescriptor.open(fichero(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
