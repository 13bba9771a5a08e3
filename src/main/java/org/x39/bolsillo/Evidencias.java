/*
 * Keeps an encrypted store of evidence records in the app's private "evidencias" folder. Each
 * sealed input is hashed while it is encrypted chunk by chunk into its own file, then signed over
 * its hash and local capture time and given a commitment value, and its metadata goes into one
 * encrypted JSON index. Boveda supplies the key that wraps each per-file key and the index, plus
 * the signing seed, while X39Core produces signatures and commitments. Every index read and
 * rewrite runs under the process-wide lock CERROJO, and sellar checks for a duplicate hash both
 * before signing and again right before appending. Reading reverses the chunked format, or the
 * older single-piece format for files ending in ".foto", and streams plaintext to a caller's
 * OutputStream.
 */
package org.x39.bolsillo;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belverix.evidencia.R;

/**
 * Armario de fichas de evidencia.
 *
 * <p>Cada fichero se cifra al vuelo (AES-256-GCM por trozos) mientras se lee.
 * Nada en claro llega a tocar el disco.
 *
 * <p>Cada ficha está firmada: fecha local, hash del fichero y compromiso OTS,
 * con su recibo JSON.
 */
final class Evidencias {

    static final int PK_ESPERADA = 2_592;
    static final int FIRMA_ESPERADA = 4_627;
    /**
     * Starts every message this class signs, both for seals in canonica and for the test message
     * in comprobarTamanos.
     */
    static final String PREFIJO_CANONICO = "X39-EVIDENCIA-v1|";

    static final String FOTO = "foto";
    static final String VIDEO = "video";
    static final String AUDIO = "audio";
    static final String ARCHIVO = "archivo";

    /**
     * Second precision plus zone offset ("Z" for UTC, otherwise "+hh:mm"); the resulting string is
     * stored and signed, so changing the pattern changes the bytes later signatures cover.
     */
    private static final DateTimeFormatter HORA_LOCAL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Index file name inside dir; its contents always pass through boveda.cifrarDatos before
     * reaching disk.
     */
    private static final String INDICE = "fichas.enc";
    /**
     * Marker written at the start of every chunked file; descifrarA rejects any file whose first
     * five bytes differ.
     */
    private static final byte[] MAGIA = {'X', '3', '9', 'E', 0x02};
    /**
     * GCM tag bytes added to each encrypted chunk, matching the 128-bit tag length used in both
     * directions; a full chunk on disk is TROZO + ETIQUETA = 1,048,592 bytes.
     */
    private static final int ETIQUETA = 16;
    /**
     * Plaintext chunk size, 1 MiB (1,048,576 bytes); encryption holds two buffers of this size at
     * once.
     */
    private static final int TROZO = 1 << 20;
    /**
     * Per-file random nonce prefix; 7 bytes plus a 4-byte chunk index plus a 1-byte last flag make
     * the 12-byte GCM nonce.
     */
    private static final int PREFIJO_NONCE = 7;
    /**
     * Static, so it serialises index access across every Evidencias instance in the process, not
     * only within one object.
     */
    private static final Object CERROJO = new Object();
    private static final SecureRandom AZAR = new SecureRandom();

    /** Una ficha: metadatos del hecho, nada más. El contenido vive cifrado aparte. */
    static final class Ficha {
        /**
         * For sealed inputs this is the first 16 hex characters of sha256, so identical content
         * maps to the same id; it also names the record's ".ots" file.
         */
        String id;
        String tipo = FOTO;
        String nombre = "";
        String mime = "image/jpeg";
        /**
         * -1 means the size is unknown; leerEntero then lets the record through its limit check
         * and starts with a 64 KiB buffer.
         */
        long bytes = -1L;
        /**
         * File name inside dir; a ".foto" suffix makes descifrarA use the older single-piece
         * format.
         */
        String archivo;
        String sha256;
        String capturada;
        String firmante;
        String firma;
        String otsEstado = "pending";
        /**
         * -1 means no block is known; recibo turns that into JSON null.
         */
        long bloque = -1L;
        String nonce;
        String compromiso;
        /**
         * Milliseconds since the epoch; leer sorts by it, newest first.
         */
        long creada;

        boolean esFoto() { return FOTO.equals(tipo); }
        boolean esImagen() { return esFoto() || mime.startsWith("image/"); }
        boolean esVideo() { return VIDEO.equals(tipo) || mime.startsWith("video/"); }
        boolean esAudio() { return AUDIO.equals(tipo) || mime.startsWith("audio/"); }

        /**
         * These bytes are what gets signed, so the stored signature depends on both the file hash
         * and the capture time; editing either field in the index leaves a signature over
         * different bytes.
         */
        String canonica() {
            return PREFIJO_CANONICO + sha256 + "|" + capturada;
        }

        JSONObject aJson() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("tipo", tipo).put("nombre", nombre).put("mime", mime)
                    .put("bytes", bytes).put("archivo", archivo).put("sha256", sha256)
                    .put("capturada", capturada).put("firmante", firmante).put("firma", firma)
                    .put("ots_estado", otsEstado).put("bloque", bloque)
                    .put("nonce", nonce).put("compromiso", compromiso)
                    .put("creada", creada);
        }

        /**
         * Keys read with getString are required and throw JSONException when absent, which fails
         * the whole index read in leer; the rest fall back to the field defaults, and a missing
         * "archivo" points at id + ".foto", so such a record is decrypted with the older
         * single-piece format.
         */
        static Ficha deJson(JSONObject j) throws JSONException {
            Ficha f = new Ficha();
            f.id = j.getString("id");
            f.tipo = j.optString("tipo", FOTO);
            f.nombre = j.optString("nombre", "");
            f.mime = j.optString("mime", "image/jpeg");
            f.bytes = j.optLong("bytes", -1L);
            f.archivo = j.optString("archivo", f.id + ".foto");
            f.sha256 = j.getString("sha256");
            f.capturada = j.getString("capturada");
            f.firmante = j.getString("firmante");
            f.firma = j.getString("firma");
            f.otsEstado = j.optString("ots_estado", "pending");
            f.bloque = j.optLong("bloque", -1L);
            f.nonce = j.getString("nonce");
            f.compromiso = j.getString("compromiso");
            f.creada = j.optLong("creada", 0L);
            return f;
        }
    }

    /** Resultado de guardar: la ficha y si ya existía una igual. */
    static final class Sellado {
        final Ficha ficha;
        /**
         * True when the content's hash was already indexed; ficha is then the earlier record and
         * nothing new is stored.
         */
        final boolean yaExistia;
        Sellado(Ficha ficha, boolean yaExistia) {
            this.ficha = ficha;
            this.yaExistia = yaExistia;
        }
    }

    private final Boveda boveda;
    private final File dir;

    /**
     * Holds only the application context, creates the folder if it is missing and clears
     * temporaries older than a day left by interrupted writes.
     */
    Evidencias(Context contexto) {
        Context app = contexto.getApplicationContext();
        this.boveda = new Boveda(app);
        this.dir = new File(app.getFilesDir(), "evidencias");
        dir.mkdirs();
        limpiarTemporales();
    }

    boolean tieneIdentidad() {
        return boveda.tieneFirma();
    }

    /**
     * The check and the creation share the lock, so two concurrent callers cannot both create an
     * identity.
     */
    void crearIdentidad() throws Exception {
        synchronized (CERROJO) {
            if (!boveda.tieneFirma()) boveda.crearFirma();
        }
    }

    byte[] clavePublica() throws IOException {
        return boveda.clavePublicaFirma();
    }

    /**
     * Hex SHA-256 of the public key; sellar stores it as each record's firmante.
     */
    String huellaClave() throws IOException {
        return sha256Hex(clavePublica());
    }

    Boveda.Nivel nivel() {
        return boveda.nivel();
    }

    /** Firma y verifica un mensaje de prueba; devuelve los tamaños reales de clave pública y firma. */
    int[] comprobarTamanos() throws Exception {
        byte[] pk = clavePublica();
        byte[] msg = (PREFIJO_CANONICO + "comprobacion|"
                + HORA_LOCAL.format(ZonedDateTime.now())).getBytes(StandardCharsets.UTF_8);
        // The seed is zeroed in the finally block even if signing throws.
        byte[] semilla = boveda.semillaFirma();
        byte[] sig;
        try {
            sig = X39Core.signMessage(semilla, msg);
        } finally {
            Arrays.fill(semilla, (byte) 0);
        }
        X39Core.verifyMessage(pk, msg, sig);
        return new int[]{pk.length, sig.length};
    }

    static String sha256Hex(byte[] datos) {
        try {
            // SHA-256 is a digest every Java platform must provide; the checked exception is
            // rethrown unchecked so callers need not declare it.
            return Boveda.aHex(MessageDigest.getInstance("SHA-256").digest(datos));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Convierte texto hexadecimal en bytes. */
    static byte[] deHex(String hex) {
        // Two hex characters per byte, so "0a1f" yields {0x0a, 0x1f}; an odd trailing character is
        // dropped because the length is halved, and non-hex characters throw
        // NumberFormatException.
        byte[] o = new byte[hex.length() / 2];
        for (int i = 0; i < o.length; i++) {
            o[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return o;
    }

    long espacioLibre() {
        return dir.getUsableSpace();
    }

    // ---------- índice ----------

    List<Ficha> todas() throws Exception {
        synchronized (CERROJO) {
            return leer();
        }
    }

    /**
     * Scans the newest-first list and returns the first match, or null when no record has the id;
     * each call decrypts the whole index.
     */
    Ficha porId(String id) throws Exception {
        for (Ficha f : todas()) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    private List<Ficha> leer() throws Exception {
        List<Ficha> lista = new ArrayList<>();
        File f = new File(dir, INDICE);
        // A missing index file means an empty store, not an error.
        if (!f.exists()) return lista;
        byte[] claro = boveda.descifrarDatos(Files.readAllBytes(f.toPath()));
        try {
            JSONArray arr = new JSONObject(new String(claro, StandardCharsets.UTF_8))
                    .getJSONArray("fichas");
            for (int i = 0; i < arr.length(); i++) {
                lista.add(Ficha.deJson(arr.getJSONObject(i)));
            }
        } finally {
            // The decrypted JSON bytes are zeroed even when parsing throws.
            Arrays.fill(claro, (byte) 0);
        }
        // Newest first by creada; records read without "creada" default to 0 and sort last.
        lista.sort((a, b) -> Long.compare(b.creada, a.creada));
        return lista;
    }

    private void escribir(List<Ficha> fichas) throws Exception {
        JSONArray arr = new JSONArray();
        for (Ficha f : fichas) arr.put(f.aJson());
        byte[] claro = new JSONObject().put("version", 2).put("fichas", arr)
                .toString().getBytes(StandardCharsets.UTF_8);
        try {
            // Encrypted, then swapped in atomically, so an interrupted write leaves the previous
            // index in place.
            escribirAtomico(new File(dir, INDICE), boveda.cifrarDatos(claro));
        } finally {
            Arrays.fill(claro, (byte) 0);
        }
    }

    // ---------- sellado ----------

    /** Sella una foto JPEG ya en memoria a través de {@link #sellar}. */
    Sellado crearFoto(byte[] jpeg) throws Exception {
        // A photo carries no name and reports no progress.
        return sellar(new ByteArrayInputStream(jpeg), FOTO, "", "image/jpeg", null);
    }

    /**
     * Receives the running total of plaintext bytes after each chunk is written, not the size of
     * that chunk.
     */
    interface Progreso { void bytes(long leidos); }

    /**
     * Cifra un flujo arbitrario al vuelo y lo sella. La fecha local se fija al
     * final, cuando el contenido ya está cifrado entero.
     */
    Sellado sellar(InputStream entrada, String tipo, String nombre, String mime,
                   Progreso progreso) throws Exception {
        // Fails before anything touches disk when there is no signing identity.
        if (!tieneIdentidad()) throw new FalloVisible(R.string.x39_motivo_sin_identidad);
        // 8 random bytes give 16 hex characters, so the stored name says nothing about the
        // content; data lives under the ".tmp" sibling until it is sealed.
        String nombreArchivo = "e-" + Boveda.aHex(aleatorio(8)) + ".dat";
        File destino = new File(dir, nombreArchivo);
        File temporal = new File(dir, nombreArchivo + ".tmp");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long escritos;
        try {
            // On failure the partial temporary is removed before the exception goes back to the
            // caller.
            escritos = cifrarFlujo(entrada, temporal, sha, progreso);
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            temporal.delete();
            throw e;
        }
        // Digest of the plaintext, fed chunk by chunk inside cifrarFlujo.
        String hashFichero = Boveda.aHex(sha.digest());

        // Un fichero con el mismo hash ya sellado se devuelve tal cual.
        synchronized (CERROJO) {
            // First duplicate check, made before the costly signing; the lock is released before
            // signing so other index users are not held up meanwhile.
            for (Ficha previa : leer()) {
                if (previa.sha256.equals(hashFichero)) {
                    //noinspection ResultOfMethodCallIgnored
                    temporal.delete();
                    return new Sellado(previa, true);
                }
            }
        }

        Ficha f = new Ficha();
        f.tipo = tipo;
        f.nombre = nombre == null ? "" : nombre;
        f.mime = mime == null ? "application/octet-stream" : mime;
        f.bytes = escritos;
        f.archivo = nombreArchivo;
        f.sha256 = hashFichero;
        // 16 hex characters, i.e. the first 64 bits of the hash.
        f.id = hashFichero.substring(0, 16);
        // Capture time is taken here, after the whole input has been encrypted and hashed.
        f.capturada = HORA_LOCAL.format(ZonedDateTime.now());
        f.creada = System.currentTimeMillis();

        byte[] semilla = boveda.semillaFirma();
        try {
            f.firma = Base64.encodeToString(
                    X39Core.signMessage(semilla, f.canonica().getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } finally {
            Arrays.fill(semilla, (byte) 0);
        }
        f.firmante = huellaClave();
        // A 16-byte random nonce, kept as hex in the record, is combined with the 32 raw hash
        // bytes to form the commitment.
        byte[] nonce = aleatorio(16);
        f.nonce = Boveda.aHex(nonce);
        f.compromiso = Boveda.aHex(X39Core.otsCommitment(deHex(f.sha256), nonce));

        // The file reaches its final name before the index lists it, so an indexed record never
        // points at a temporary.
        if (!temporal.renameTo(destino)) {
            //noinspection ResultOfMethodCallIgnored
            temporal.delete();
            throw new FalloVisible(R.string.x39_motivo_no_guardar_evidencia);
        }
        synchronized (CERROJO) {
            List<Ficha> fichas = leer();
            // Another thread may have sealed the same content meanwhile: its record stays.
            for (Ficha previa : fichas) {
                if (previa.sha256.equals(hashFichero)) { destino.delete(); return new Sellado(previa, true); }
            }
            // Appended at the end; order does not matter because leer sorts on every read.
            fichas.add(f);
            escribir(fichas);
        }
        return new Sellado(f, false);
    }

    /**
     * Cifra trozo a trozo: lee un buffer, lo cifra y lo escribe; lo leído nunca
     * se acumula. Cada trozo lleva su propia etiqueta GCM y un nonce con el
     * índice y la marca de último, de modo que ni se reordenan, ni se truncan.
     */
    private long cifrarFlujo(InputStream entrada, File destino, MessageDigest sha,
                             Progreso progreso) throws Exception {
        // A fresh 32-byte AES-256 key and nonce prefix per file let chunk indices restart at 0 in
        // every file.
        byte[] claveFichero = aleatorio(32);
        byte[] base = aleatorio(PREFIJO_NONCE);
        try (FileOutputStream fos = new FileOutputStream(destino);
             OutputStream salida = new BufferedOutputStream(fos, 64 << 10)) {
            // The file key is stored only in wrapped form; the header is MAGIA, a 2-byte
            // big-endian length, the wrapped key, then the nonce prefix, so a 60-byte wrapped key
            // gives length bytes 0x00 0x3C.
            byte[] envuelta = boveda.cifrarDatos(claveFichero);
            salida.write(MAGIA);
            salida.write(envuelta.length >>> 8);
            salida.write(envuelta.length & 0xff);
            salida.write(envuelta);
            salida.write(base);

            Cipher cifrador = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec clave = new SecretKeySpec(claveFichero, "AES");
            byte[] actual = new byte[TROZO];
            byte[] siguiente = new byte[TROZO];
            long total = 0;
            int indice = 0;

            // Reads one chunk ahead so the last flag is known before encrypting: a 2.5 MiB input
            // gives chunks 0 and 1 full with flag 0 and chunk 2 of 0.5 MiB with flag 1, an exact 2
            // MiB input flags chunk 1 once the look-ahead reads 0, and empty input yields one
            // chunk holding only the 16-byte tag.
            int leidos = leerLleno(entrada, actual);
            while (true) {
                int previoLeidos = leidos;
                // Lectura adelantada: necesitamos saber si éste es el último trozo.
                leidos = (leidos == TROZO) ? leerLleno(entrada, siguiente) : 0;
                boolean ultimo = (leidos == 0);
                // Hashing follows output order, so the digest equals the SHA-256 of the whole
                // input.
                sha.update(actual, 0, previoLeidos);
                // Each doFinal ends a GCM operation, so every chunk needs a new init with its own
                // distinct nonce.
                cifrador.init(Cipher.ENCRYPT_MODE, clave,
                        new GCMParameterSpec(128, nonce(base, indice, ultimo)));
                salida.write(cifrador.doFinal(actual, 0, previoLeidos));
                total += previoLeidos;
                if (progreso != null) progreso.bytes(total);
                if (ultimo) break;
                // Swapping the buffers reuses both arrays instead of allocating a new one per
                // chunk.
                byte[] cambio = actual;
                actual = siguiente;
                siguiente = cambio;
                indice++;
            }
            Arrays.fill(actual, (byte) 0);
            Arrays.fill(siguiente, (byte) 0);
            salida.flush();
            // Data is forced to storage before sellar renames the temporary to its final name.
            fos.getFD().sync();
            return total;
        } finally {
            Arrays.fill(claveFichero, (byte) 0);
        }
    }

    // ---------- lectura ----------

    /** Descifra al vuelo hacia {@code salida}; nada en claro toca el disco. */
    void descifrarA(Ficha f, OutputStream salida) throws Exception {
        File entrada = new File(dir, f.archivo);
        // Old-format files are decrypted whole in memory, and that plaintext is zeroed after being
        // written.
        if (f.archivo.endsWith(".foto")) {
            byte[] claro = leerFormatoAntiguo(entrada);
            try { salida.write(claro); } finally { Arrays.fill(claro, (byte) 0); }
            return;
        }
        try (PushbackInputStream is = new PushbackInputStream(
                new BufferedInputStream(new FileInputStream(entrada), 64 << 10), 1)) {
            byte[] cabecera = new byte[MAGIA.length];
            if (leerLleno(is, cabecera) != MAGIA.length || !Arrays.equals(cabecera, MAGIA)) {
                throw new GeneralSecurityException("cabecera del almacén alterada");
            }
            int a = is.read();
            int b = is.read();
            if (a < 0 || b < 0) throw new GeneralSecurityException("almacén truncado");
            // Big-endian length; anything above 1024 is rejected before the array is allocated.
            int tamClave = (a << 8) | b;
            if (tamClave > 1024) throw new GeneralSecurityException("cabecera del almacén alterada");
            byte[] envuelta = new byte[tamClave];
            byte[] base = new byte[PREFIJO_NONCE];
            if (leerLleno(is, envuelta) != tamClave || leerLleno(is, base) != PREFIJO_NONCE) {
                throw new GeneralSecurityException("almacén truncado");
            }
            byte[] claveFichero = boveda.descifrarDatos(envuelta);
            try {
                Cipher lector = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKeySpec clave = new SecretKeySpec(claveFichero, "AES");
                // Sized for one full encrypted chunk, plaintext plus tag.
                byte[] trozo = new byte[TROZO + ETIQUETA];
                int indice = 0;
                while (true) {
                    int leidos = leerLleno(is, trozo);
                    // Mirrors the writer's last flag: a short read is last, and after a full read
                    // one byte is peeked, with end of stream meaning last and otherwise the byte
                    // pushed back; a file cut at a chunk boundary makes the earlier chunk decrypt
                    // with flag 1 and fail its tag check.
                    boolean ultimo = leidos < trozo.length;
                    if (!ultimo) {
                        int mirar = is.read();
                        ultimo = mirar < 0;
                        if (!ultimo) is.unread(mirar);
                    }
                    // Fewer than 16 bytes cannot even hold a tag.
                    if (leidos < ETIQUETA) throw new GeneralSecurityException("almacén truncado");
                    lector.init(Cipher.DECRYPT_MODE, clave,
                            new GCMParameterSpec(128, nonce(base, indice, ultimo)));
                    // GCM decryption returns nothing until the tag verifies, but earlier chunks
                    // have already reached salida if a later one fails.
                    byte[] claro = lector.doFinal(trozo, 0, leidos);
                    salida.write(claro);
                    Arrays.fill(claro, (byte) 0);
                    if (ultimo) break;
                    indice++;
                }
                Arrays.fill(trozo, (byte) 0);
            } finally {
                Arrays.fill(claveFichero, (byte) 0);
            }
        }
    }

    /** Descifra en streaming y devuelve el SHA-256 de lo legible, sin acumular todo. */
    String huellaGuardada(Ficha f) throws Exception {
        // Equals f.sha256 when the stored file is intact, since sealing hashed exactly the
        // plaintext produced here.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        descifrarA(f, new OutputStream() {
            @Override public void write(int b) { sha.update((byte) b); }
            @Override public void write(byte[] b, int o, int l) { sha.update(b, o, l); }
        });
        return Boveda.aHex(sha.digest());
    }

    /** Vista en claro de ficheros pequeños. Límite duro. */
    byte[] leerEntero(Ficha f, long limite) throws Exception {
        // Only a known size is checked; a record with bytes -1 passes and is read in full.
        if (f.bytes > limite)
            throw new IOException("demasiado grande para mostrarlo");
        ByteArrayOutputStream bos = new ByteArrayOutputStream(
                f.bytes > 0 ? (int) f.bytes : 64 << 10);
        descifrarA(f, bos);
        return bos.toByteArray();
    }

    /** Formato anterior (una sola pieza tras una cabecera con la clave envuelta). */
    private byte[] leerFormatoAntiguo(File archivo) throws Exception {
        // Old layout: 2-byte unsigned key length, wrapped key, 12-byte IV, then ciphertext and tag
        // to the end; the whole file is read into memory, and a short file throws
        // BufferUnderflowException.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(archivo.toPath()));
        byte[] envuelta = new byte[b.getShort() & 0xffff];
        b.get(envuelta);
        byte[] iv = new byte[12];
        b.get(iv);
        byte[] cifrado = new byte[b.remaining()];
        b.get(cifrado);
        byte[] claveFichero = boveda.descifrarDatos(envuelta);
        try {
            Cipher lector = Cipher.getInstance("AES/GCM/NoPadding");
            lector.init(Cipher.DECRYPT_MODE, new SecretKeySpec(claveFichero, "AES"),
                    new GCMParameterSpec(128, iv));
            return lector.doFinal(cifrado);
        } finally {
            Arrays.fill(claveFichero, (byte) 0);
        }
    }

    byte[] ots(Ficha f) throws IOException {
        File archivo = new File(dir, f.id + ".ots");
        // Null when no proof has been saved for this record yet.
        return archivo.exists() ? Files.readAllBytes(archivo.toPath()) : null;
    }

    void guardarOts(Ficha f, byte[] datos) throws IOException {
        escribirAtomico(new File(dir, f.id + ".ots"), datos);
    }

    /**
     * Replaces the record with the same id and rewrites the index; when no record matches, nothing
     * is written.
     */
    void actualizar(Ficha cambiada) throws Exception {
        synchronized (CERROJO) {
            List<Ficha> fichas = leer();
            for (int i = 0; i < fichas.size(); i++) {
                if (fichas.get(i).id.equals(cambiada.id)) {
                    fichas.set(i, cambiada);
                    escribir(fichas);
                    return;
                }
            }
        }
    }

    /**
     * The index is updated under the lock first; the data and proof files are removed afterwards
     * and their delete results are not checked.
     */
    void borrar(Ficha f) throws Exception {
        synchronized (CERROJO) {
            List<Ficha> fichas = leer();
            fichas.removeIf(x -> x.id.equals(f.id));
            escribir(fichas);
        }
        //noinspection ResultOfMethodCallIgnored
        new File(dir, f.archivo).delete();
        //noinspection ResultOfMethodCallIgnored
        new File(dir, f.id + ".ots").delete();
    }

    // ---------- recibo ----------

    /** Recibo JSON de la ficha; los campos que no aplican van a null explícito. */
    static JSONObject recibo(Ficha f, byte[] clavePublica) throws JSONException {
        // A null public key becomes JSON null for signer_pk, and a negative bloque becomes null
        // for bitcoin_block.
        return new JSONObject()
                .put("v", 1)
                .put("id", f.id)
                .put("sha256", f.sha256)
                .put("captured_at_local", f.capturada)
                .put("signer_fp", f.firmante)
                .put("signer_pk", clavePublica == null ? JSONObject.NULL
                        : Base64.encodeToString(clavePublica, Base64.NO_WRAP))
                .put("sig_alg", "ML-DSA-87")
                .put("sig", f.firma)
                .put("ots", f.id + ".ots")
                .put("ots_status", f.otsEstado)
                .put("bitcoin_block", f.bloque >= 0 ? f.bloque : JSONObject.NULL)
                .put("tsr", JSONObject.NULL)
                .put("tsr_status", "none")
                .put("location_included", false)
                .put("ic_seq", JSONObject.NULL)
                .put("ic_time", JSONObject.NULL)
                .put("ic_cert", JSONObject.NULL)
                .put("joseph_sig", JSONObject.NULL);
    }

    // ---------- utilidades ----------

    static void escribirAtomico(File destino, byte[] datos) throws IOException {
        // Writes to a ".tmp" sibling and syncs it, so the rename only ever puts complete data in
        // place; on rename failure the message gets the file name as its argument.
        File nuevo = new File(destino.getParentFile(), destino.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(nuevo)) {
            fos.write(datos);
            fos.getFD().sync();
        }
        if (!nuevo.renameTo(destino)) {
            throw new FalloVisible(R.string.x39_motivo_no_guardar_fichero, destino.getName());
        }
    }

    private void limpiarTemporales() {
        File[] restos = dir.listFiles((d, n) -> n.endsWith(".tmp"));
        if (restos == null) return;
        // 24 h = 86,400,000 ms; only temporaries older than that are removed, so a write still in
        // progress is left alone.
        long ahoraMenosUnDia = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File f : restos) {
            if (f.lastModified() < ahoraMenosUnDia) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * Loops until the buffer is full or the stream ends; a count below destino.length only happens
     * at end of stream, and 0 means it had already ended.
     */
    private static int leerLleno(InputStream is, byte[] destino) throws IOException {
        int total = 0;
        while (total < destino.length) {
            int n = is.read(destino, total, destino.length - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    /**
     * Layout: 7-byte prefix, big-endian index, flag; chunk 2 that is not last gives the prefix,
     * then 00 00 00 02, then 00.
     */
    private static byte[] nonce(byte[] base, int indice, boolean ultimo) {
        return ByteBuffer.allocate(12).put(base).putInt(indice)
                .put((byte) (ultimo ? 1 : 0)).array();
    }

    /**
     * All random values come from the one shared SecureRandom.
     */
    private static byte[] aleatorio(int n) {
        byte[] b = new byte[n];
        AZAR.nextBytes(b);
        return b;
    }
}
