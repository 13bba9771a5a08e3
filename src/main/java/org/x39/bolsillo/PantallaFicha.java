/*
 * Shows one evidence record: a card with its fingerprint, capture time, signature size and signer,
 * and anchor state, followed by buttons to verify, share a capsule, share a receipt, export the
 * original or delete. Verification runs in the background and writes three lines into the `estado`
 * view: stored content, signature and anchor. The capsule and receipt are written into
 * `ProveedorRecibos.carpeta` and passed to `a.compartir`. Export writes the decrypted content to a
 * location the user picks.
 */
package org.x39.bolsillo;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.belverix.evidencia.R;

/** La ficha de una evidencia: huella, hora, firma y ancla. */
final class PantallaFicha extends Pantalla {

    /**
     * The record is fixed for the screen; `estado` shows verification results and capsule
     * progress.
     */
    private final Evidencias.Ficha f;
    private TextView estado;

    PantallaFicha(EvidenciaActivity a, Evidencias.Ficha f) {
        super(a);
        this.f = f;
    }

    @Override View vista() {
        LinearLayout col = Ui.columna(a);
        int m = Ui.dp(a, 20);
        col.setPadding(m, Ui.dp(a, 8), m, m);
        LinearLayout cabecera = Ui.fila(a);
        cabecera.addView(Ui.botonIcono(a, Icono.Tipo.ATRAS, Ui.TEXTO,
                a.getString(R.string.x39_volver), v -> a.refrescar()));
        cabecera.addView(Ui.texto(a, a.getString(R.string.x39_evidencia_titulo), 20,
                Ui.TEXTO, true));
        col.addView(cabecera);

        LinearLayout tarjeta = Ui.columna(a);
        tarjeta.setPadding(m, m, m, m);
        tarjeta.setBackground(Ui.degradado(a, 18));
        tarjeta.addView(Ui.texto(a, PantallaEvidencias.titulo(a, f), 17, Ui.TEXTO, true));
        campo(tarjeta, R.string.x39_ficha_huella, Ui.mono(a, f.sha256, 13, Ui.TEXTO));
        campo(tarjeta, R.string.x39_ficha_hora, Ui.texto(a, f.capturada, 14, Ui.TEXTO, false));
        // The signature is decoded only to show its length in bytes.
        int bytesFirma = Base64.decode(f.firma, Base64.NO_WRAP).length;
        campo(tarjeta, R.string.x39_ficha_firma, Ui.texto(a,
                a.getString(R.string.x39_ficha_firma_valor, bytesFirma) + "\n"
                + a.getString(R.string.x39_ficha_firmada_con_clave, f.firmante),
                14, Ui.TEXTO, false));
        campo(tarjeta, R.string.x39_ficha_ancla, Ui.texto(a, ancla(), 14, Ui.TEXTO, false));
        estado = Ui.texto(a, "", 14, Ui.TEXTO, false);
        tarjeta.addView(estado, Ui.margen(a, -1, -2, 0, 14, 0, 0));
        col.addView(tarjeta, Ui.margen(a, -1, -2, 0, 8, 0, 16));

        accion(col, R.string.x39_verificar_ahora, true, v -> verificar());
        accion(col, R.string.x39_compartir_capsula, false, v -> capsula());
        accion(col, R.string.x39_compartir_recibo, false, v -> recibo());
        accion(col, f.esFoto() ? R.string.x39_exportar_foto : R.string.x39_exportar_archivo,
                false, v -> exportar());
        // Deletion happens only after confirmation, runs in the background and then refreshes the
        // activity.
        accion(col, R.string.x39_borrar, false, v -> a.confirmar(
                a.getString(R.string.x39_borrar_evidencia_titulo),
                a.getString(f.esFoto() ? R.string.x39_borrar_evidencia_foto
                        : R.string.x39_borrar_evidencia_archivo),
                a.getString(R.string.x39_borrar),
                () -> a.enFondo(0, () -> { a.evidencias.borrar(f); return f; },
                        x -> a.refrescar())));
        return col;
    }

    private void accion(LinearLayout col, int texto, boolean primario, View.OnClickListener l) {
        col.addView(Ui.boton(a, a.getString(texto), primario, l),
                Ui.margen(a, -1, -2, 0, 0, 0, 10));
    }

    private void campo(LinearLayout donde, int etiqueta, View valor) {
        donde.addView(Ui.texto(a, a.getString(etiqueta), 12, Ui.SUAVE, true),
                Ui.margen(a, -1, -2, 0, 14, 0, 2));
        donde.addView(valor);
    }

    /** El estado del ancla en palabras: bloque, calendarios o esperando. */
    private String ancla() {
        // Only the Bitcoin state includes the block number `f.bloque`.
        if ("bitcoin".equals(f.otsEstado)) {
            return a.getString(f.esVideo() ? R.string.x39_ancla_bitcoin_video
                    : f.esFoto() ? R.string.x39_ancla_bitcoin_foto
                    : R.string.x39_ancla_bitcoin_archivo, f.bloque);
        }
        if ("calendar".equals(f.otsEstado)) return a.getString(R.string.x39_ancla_calendarios);
        return a.getString(Orbot.soloTor(a) ? R.string.x39_ancla_espera_tor
                : R.string.x39_ancla_espera_red);
    }

    // ── verificar ──

    private void verificar() {
        estado.setText(R.string.x39_verificando);
        // The three-line result of `comprobar` replaces the "verifying" text.
        a.enFondo(0, this::comprobar, estado::setText);
    }

    /** Contenido guardado, firma y ancla, cada uno en una línea. */
    private String comprobar() throws Exception {
        boolean foto = f.esFoto();
        int huella;
        try {
            // Three outcomes: fingerprint matches or differs, `GeneralSecurityException` means
            // damaged data, and any other error means unreadable. The narrower catch must come
            // first.
            huella = !a.evidencias.huellaGuardada(f).equals(f.sha256)
                    ? (foto ? R.string.x39_verif_huella_mal_foto
                            : R.string.x39_verif_huella_mal_archivo)
                    : foto ? R.string.x39_verif_huella_ok_foto
                    : R.string.x39_verif_huella_ok_archivo;
        } catch (GeneralSecurityException e) {
            huella = foto ? R.string.x39_verif_huella_danada_foto
                    : R.string.x39_verif_huella_danada_archivo;
        } catch (Exception e) {
            huella = foto ? R.string.x39_verif_no_leer_foto : R.string.x39_verif_no_leer_archivo;
        }
        // The signature is checked only when the signer is the current key; otherwise it is
        // reported as another key. `verifyMessage` returning 1 means valid.
        int firma = !f.firmante.equals(a.evidencias.huellaClave())
                ? R.string.x39_verif_firma_otra_clave
                : X39Core.verifyMessage(a.evidencias.clavePublica(),
                        f.canonica().getBytes(StandardCharsets.UTF_8),
                        Base64.decode(f.firma, Base64.NO_WRAP)) == 1
                ? R.string.x39_verif_firma_ok : R.string.x39_verif_firma_invalida;
        String ancla;
        byte[] ots = a.evidencias.ots(f);
        if (ots == null) {
            ancla = a.getString(R.string.x39_verif_sin_ots);
        } else {
            try {
                String bloques = X39Core.otsBlocks(ots);
                String pendientes = X39Core.otsPending(ots).trim();
                // Pending entries are counted by lines, e.g. "a\nb\n" trims to "a\nb", giving 2;
                // the empty check avoids counting 1 for "".
                int n = pendientes.isEmpty() ? 0 : pendientes.split("\n").length;
                // A block list takes priority over pending calendars.
                ancla = !bloques.isEmpty() ? a.getString(R.string.x39_verif_ots_bloque, bloques)
                        : a.getResources().getQuantityString(
                                R.plurals.x39_verif_ots_pendiente, n, n);
            } catch (Exception e) {
                ancla = a.getString(R.string.x39_verif_ots_invalida);
            }
        }
        return a.getString(huella) + "\n" + a.getString(firma) + "\n" + ancla;
    }

    // ── compartir y exportar ──

    /** El nombre del original: el del archivo, o el id con la extensión de su clase. */
    private String nombre() {
        if (!f.nombre.isEmpty()) return f.nombre;
        // Files that are neither photo nor video and have no name get the bare id with no
        // extension.
        return f.id + (f.esFoto() ? ".jpg" : f.esVideo() ? ".mp4" : "");
    }

    private void capsula() {
        estado.setText(R.string.x39_preparando_capsula);
        // The name depends only on the id, so each share overwrites the previous capsule.
        File zip = new File(ProveedorRecibos.carpeta(a), "capsula-" + f.id + ".zip");
        a.enFondo(R.string.x39_error_preparar_capsula, () -> {
            try (OutputStream out = new FileOutputStream(zip)) {
                Capsula.escribir(a.evidencias, f, nombre(), out);
            } catch (Exception e) {
                zip.delete();
                a.runOnUiThread(() -> estado.setText(""));
                throw e;
            }
            return zip;
        }, z -> {
            estado.setText("");
            a.compartir(z, "application/zip");
        });
    }

    private void recibo() {
        a.enFondo(R.string.x39_error_preparar_recibo, () -> {
            File r = new File(ProveedorRecibos.carpeta(a), "recibo-" + f.id + ".json");
            // The public key is included only when the record was signed by the current key;
            // otherwise null is passed.
            byte[] pk = f.firmante.equals(a.evidencias.huellaClave())
                    ? a.evidencias.clavePublica() : null;
            Files.write(r.toPath(),
                    Evidencias.recibo(f, pk).toString(2).getBytes(StandardCharsets.UTF_8));
            return r;
        }, r -> a.compartir(r, "application/json"));
    }

    private void exportar() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(f.mime)
                .putExtra(Intent.EXTRA_TITLE, nombre());
        a.pedir(i, datos -> {
            if (datos == null || datos.getData() == null) return;
            a.enFondo(R.string.x39_error_exportar, () -> {
                try (OutputStream out = a.getContentResolver().openOutputStream(datos.getData())) {
                    // The decrypted original is written to the chosen document, and success shows
                    // nothing.
                    a.evidencias.descifrarA(f, out);
                }
                return f;
            }, x -> { });
        });
    }
}
