/*
 * Builds a self-explaining verification zip for one stored entry and writes it to the caller's
 * stream. escribir fixes the order of entries: bilingual instructions, the JSON receipt, a Python
 * signature checker, the exact signed text, the .ots proof when the store has one, and finally the
 * decrypted original. texto writes each small UTF-8 entry. instrucciones joins the Spanish and
 * English guides, which share the same id, path and anchor flag. The original is hashed while it
 * streams into the zip, and the archive is finished only if that hash matches the recorded sha256.
 */
package org.x39.bolsillo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.belverix.evidencia.R;

/**
 * La cápsula de verificación: un zip auto-explicado que prueba una entrada
 * SIN la app.
 */
final class Capsula {

    private Capsula() {}

    /**
     * nombre becomes the entry name under original/ and is also inserted into the script and both
     * guides, so all of them point at the same file. The caller owns destino: it is finished here
     * but never closed.
     */
    static void escribir(Evidencias store, Evidencias.Ficha f, String nombre,
            OutputStream destino) throws Exception {
        // The store's public key goes into the receipt only when the entry's signer fingerprint
        // equals the store's own key fingerprint. For an entry signed under any other key, null is
        // passed instead.
        JSONObject recibo = Evidencias.recibo(f,
                f.firmante.equals(store.huellaClave())
                        ? store.clavePublica() : null);
        // A null result means there is no timestamp proof yet. In that case no .ots entry is
        // written, and the guides explain that there is no anchor instead of giving the verify
        // command.
        byte[] ots = store.ots(f);
        ZipOutputStream zip = new ZipOutputStream(destino);
        zip.setComment("x39 Evidencia · cápsula " + f.id);
        // Every small text entry is written before the original. The hash check on the original
        // therefore runs last, once everything else is already in the stream.
        texto(zip, "VERIFICAR.txt", instrucciones(f, nombre, ots != null));
        texto(zip, "recibo.json", recibo.toString(2));
        texto(zip, "verificar_firma.py", scriptFirma(nombre));
        // La cadena exacta que se firmó.
        texto(zip, "firmado.txt", f.canonica());
        // The entry is named id + ".ots", which is exactly the file that the guides' "ots verify"
        // and "ots upgrade" commands refer to.
        if (ots != null) {
            zip.putNextEntry(new ZipEntry(f.id + ".ots"));
            zip.write(ots);
            zip.closeEntry();
        }
        // The digest covers only the plaintext bytes, which are fed to it in the same pass that
        // stores them, so the original is never held whole in memory.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        zip.putNextEntry(new ZipEntry("original/" + nombre));
        // Every byte decrypted into this adapter goes both to the digest and to the open zip
        // entry. Both write overloads must do both, or the hash and the stored file would differ.
        store.descifrarA(f, new OutputStream() {
            @Override public void write(int b) throws IOException {
                sha.update((byte) b);
                zip.write(b);
            }
            @Override public void write(byte[] buf, int off, int len) throws IOException {
                sha.update(buf, off, len);
                zip.write(buf, off, len);
            }
            // close is a no-op, so even if descifrarA closes its output, the zip stays open for
            // closeEntry and finish.
            @Override public void close() {}
        });
        zip.closeEntry();
        // The comparison ignores case, so upper- or lower-case hex in f.sha256 both match the
        // lower-case digest. On a mismatch the exception is thrown before finish, so no central
        // directory is written.
        if (!Boveda.aHex(sha.digest()).equalsIgnoreCase(f.sha256)) {
            throw new FalloVisible(R.string.x39_motivo_original_no_cuadra);
        }
        // finish writes the central directory, which is what makes the bytes readable as a zip.
        // Unlike close, it leaves destino open.
        zip.finish();
    }

    /**
     * Opens an entry, writes cuerpo as UTF-8 and closes it. Calls must not overlap with another
     * open entry.
     */
    private static void texto(ZipOutputStream zip, String nombre, String cuerpo)
            throws IOException {
        zip.putNextEntry(new ZipEntry(nombre));
        zip.write(cuerpo.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // Script de Python que comprueba la firma ML-DSA-87 fuera de la app.
    private static String scriptFirma(String nombre) {
        // Backslashes and single quotes in nombre are escaped, so the Python string literal names
        // the same original/ entry that the zip holds.
        // The script rebuilds the signed text as X39-EVIDENCIA-v1|sha256|captured_at_local, and so
        // do both instruction texts. All three must keep agreeing with f.canonica(), or ok_texto
        // fails on every capsule.
        return "# x39 Evidencia: verificación de la firma ML-DSA-87 sin la app.\n"
                + "# pip install pqcrypto  &&  python3 verificar_firma.py\n"
                + "import json, base64, hashlib\n"
                + "from pqcrypto.sign import ml_dsa_87\n\n"
                + "def firma_ok(pk, msg, sig):\n"
                + "    # pqcrypto >= 1.0 devuelve None si vale y lanza si no; las anteriores, True/False.\n"
                + "    try:\n"
                + "        return ml_dsa_87.verify(pk, msg, sig) is not False\n"
                + "    except Exception:\n"
                + "        return False\n\n"
                + "r = json.load(open('recibo.json'))\n"
                + "firmado = open('firmado.txt', 'rb').read()\n"
                + "original = open('original/" + nombre.replace("\\", "\\\\").replace("'", "\\'") + "', 'rb').read()\n"
                + "pk = base64.b64decode(r['signer_pk'])\n"
                + "sig = base64.b64decode(r['sig'])\n"
                + "huella = hashlib.sha256(original).hexdigest()\n"
                + "esperado = ('X39-EVIDENCIA-v1|' + r['sha256'] + '|'"
                + " + r['captured_at_local']).encode()\n"
                + "ok_orig = huella == r['sha256']\n"
                + "ok_texto = firmado == esperado\n"
                + "ok_firma = firma_ok(pk, firmado, sig)\n"
                // Se comprueba que rechaza una firma alterada; si la acepta,
                // el veredicto no vale y se avisa.
                + "mala = bytearray(sig); mala[0] ^= 1\n"
                + "if ok_firma and firma_ok(pk, firmado, bytes(mala)):\n"
                + "    print('AVISO: esta instalación acepta una firma ALTERADA; el veredicto no vale')\n"
                + "    ok_firma = False\n"
                + "fp = hashlib.sha256(pk).hexdigest()\n"
                + "print('original = recibo      :', 'SÍ' if ok_orig else 'NO')\n"
                + "print('firmado.txt correcto   :', 'SÍ' if ok_texto else 'NO')\n"
                + "print('firma ML-DSA-87        :', 'VÁLIDA' if ok_firma else 'NO VÁLIDA')\n"
                + "print('huella de la clave     :', fp, '(recibo:',"
                + " 'coincide' if fp == r['signer_fp'] else 'NO coincide', ')')\n"
                + "print('Contrasta esa huella fuera de esta cápsula.')\n";
    }

    /**
     * Puts the Spanish guide first, then a blank line, then the English one. Both receive the same
     * arguments, so their commands and hashes agree.
     */
    private static String instrucciones(Evidencias.Ficha f, String nombre, boolean tieneOts) {
        return instruccionesEs(f, nombre, tieneOts) + "\n"
                + instruccionesEn(f, nombre, tieneOts);
    }

    private static String instruccionesEs(Evidencias.Ficha f, String nombre, boolean tieneOts) {
        // This path must match the entry name used in escribir, or the sha256sum and ots commands
        // will not find the file after unzipping.
        String ruta = "original/" + nombre;
        StringBuilder sb = new StringBuilder();
        sb.append("x39 Evidencia · cápsula ").append(f.id).append('\n');
        sb.append("==========================================\n\n");
        sb.append("Esto se comprueba SIN la app, sin el chat y sin el móvil que la creó.\n\n");
        sb.append("1) El contenido es el que se selló\n");
        sb.append("   sha256sum \"").append(ruta).append("\"\n");
        // This is the same hex that escribir checks the streamed original against, so a capsule
        // that gets written always shows a value the original reproduces.
        sb.append("   Tiene que dar: ").append(f.sha256).append('\n');
        sb.append("   (es el campo \"sha256\" de recibo.json)\n\n");
        sb.append("2) Existía antes de un bloque concreto de Bitcoin\n");
        // tieneOts is true only when the store returned proof bytes, which keeps the verify
        // command in step with the presence of the .ots entry.
        if (tieneOts) {
            sb.append("   ots verify -f \"").append(ruta).append("\" ").append(f.id)
                    .append(".ots\n");
            sb.append("   (cliente oficial de OpenTimestamps; o arrastra los dos ficheros a\n");
            sb.append("   https://opentimestamps.org). Si aún dice \"pending\", los calendarios\n");
            sb.append("   todavía no lo han metido en un bloque: se vuelve a mirar más tarde.\n\n");
        } else {
            sb.append("   Esta cápsula se hizo antes de tener la prueba .ots: todavía no hay ancla.\n");
            sb.append("   Vuelve a pedir la cápsula cuando la app diga que está anclada.\n\n");
        }
        sb.append("3) Lo firmó quien dice (ML-DSA-87, FIPS 204)\n");
        sb.append("   pip install pqcrypto\n");
        sb.append("   python3 verificar_firma.py\n");
        sb.append("   Comprueba la firma de firmado.txt con la clave pública del recibo, que\n");
        sb.append("   firmado.txt es exactamente \"X39-EVIDENCIA-v1|<sha256>|<hora>\" y que el\n");
        sb.append("   original da esa sha256. Te enseña la HUELLA de la clave que firmó.\n\n");
        sb.append("   CONTRASTA esa huella por un canal que no sea esta cápsula (en persona, o\n");
        sb.append("   con quien firmó por otro medio). Una cápsula falsa puede traer su propia\n");
        sb.append("   clave y su propia huella, coherentes entre sí.\n\n");
        // This upgrade hint is printed whether or not an .ots entry exists.
        sb.append("Si el .ots dice \"pending\":  ots upgrade ").append(f.id).append(".ots"
                + "  y vuelve a verificar.\n\n");
        // The local capture time is part of the signed text but is not checked by anything. Only
        // the Bitcoin block bounds the time.
        sb.append("Lo que esto NO prueba: la hora de \"captured_at_local\" la declara el móvil y no\n");
        sb.append("es verificable. Lo verificable es el bloque de Bitcoin del punto 2: el contenido\n");
        sb.append("existía, como muy tarde, cuando se minó ese bloque.\n");
        return sb.toString();
    }

    /**
     * Mirrors instruccionesEs line for line, so any change to a command, path or signed-text
     * format must be made in both.
     */
    private static String instruccionesEn(Evidencias.Ficha f, String nombre, boolean tieneOts) {
        String ruta = "original/" + nombre;
        StringBuilder sb = new StringBuilder();
        sb.append("x39 Evidencia · capsule ").append(f.id).append(" (English)\n");
        sb.append("==========================================\n\n");
        sb.append("This can be checked WITHOUT the app, without the chat and without the phone that created it.\n\n");
        sb.append("1) The content is the one that was sealed\n");
        sb.append("   sha256sum \"").append(ruta).append("\"\n");
        sb.append("   It must give: ").append(f.sha256).append('\n');
        sb.append("   (it is the \"sha256\" field in recibo.json)\n\n");
        sb.append("2) It existed before a specific Bitcoin block\n");
        if (tieneOts) {
            sb.append("   ots verify -f \"").append(ruta).append("\" ").append(f.id)
                    .append(".ots\n");
            sb.append("   (official OpenTimestamps client; or drag both files to\n");
            sb.append("   https://opentimestamps.org). If it still says \"pending\", the calendars\n");
            sb.append("   have not put it in a block yet: check again later.\n\n");
        } else {
            sb.append("   This capsule was made before the .ots proof existed: there is no anchor yet.\n");
            sb.append("   Ask for the capsule again when the app says it is anchored.\n\n");
        }
        sb.append("3) It was signed by who it claims (ML-DSA-87, FIPS 204)\n");
        sb.append("   pip install pqcrypto\n");
        sb.append("   python3 verificar_firma.py\n");
        sb.append("   It checks the signature of firmado.txt with the public key in the receipt,\n");
        sb.append("   that firmado.txt is exactly \"X39-EVIDENCIA-v1|<sha256>|<time>\" and that\n");
        sb.append("   the original gives that sha256. It shows you the FINGERPRINT of the signing key.\n");
        // The Python script prints only Spanish labels, so these glosses are needed here. They
        // must follow any change to the script's output words.
        sb.append("   The script prints its results in Spanish: SÍ = yes, NO = no,\n");
        sb.append("   VÁLIDA = valid, coincide = matches.\n\n");
        sb.append("   CHECK that fingerprint through a channel other than this capsule (in person,\n");
        sb.append("   or with the signer by other means). A fake capsule can bring its own key\n");
        sb.append("   and its own fingerprint, consistent with each other.\n\n");
        sb.append("If the .ots says \"pending\":  ots upgrade ").append(f.id).append(".ots"
                + "  and verify again.\n\n");
        sb.append("What this does NOT prove: the \"captured_at_local\" time is declared by the phone\n");
        sb.append("and cannot be verified. What can be verified is the Bitcoin block in point 2: the\n");
        sb.append("content existed, at the latest, when that block was mined.\n");
        return sb.toString();
    }
}
