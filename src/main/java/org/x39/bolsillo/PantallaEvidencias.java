/*
 * Lists the sealed evidence and offers two ways to add more: a button that switches to tab 1 and a
 * document picker that seals any file. Each row shows a type icon, a title, the creation time with
 * the id, and an anchor pill, and tapping it opens `PantallaFicha`. Sealing first reads the file's
 * display name and size from the content provider, stops if the size exceeds free space, then
 * seals in the background while the status line shows how many bytes have been read. After
 * sealing, anchoring is scheduled and the new record is opened.
 */
package org.x39.bolsillo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.belverix.evidencia.R;

/** La lista de evidencias selladas, con hacer una foto y sellar cualquier archivo. */
final class PantallaEvidencias extends Pantalla {

    /**
     * The status line that `sellar` uses for progress and for the no-space message.
     */
    private TextView estado;

    PantallaEvidencias(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        LinearLayout col = Ui.columna(a);
        int m = Ui.dp(a, 20);
        col.setPadding(m, m, m, m);
        col.addView(Ui.marca(a));
        col.addView(Ui.texto(a, a.getString(R.string.x39_evidencias), 26, Ui.TEXTO, true));
        col.addView(Ui.texto(a, a.getString(R.string.x39_evidencias_subtitulo), 14,
                Ui.SUAVE, false));

        LinearLayout botones = Ui.fila(a);
        botones.addView(Ui.boton(a, a.getString(R.string.x39_hacer_una_foto), true,
                v -> a.pestana(1)), Ui.peso(1));
        botones.addView(new View(a), Ui.lp(Ui.dp(a, 10), 1));
        botones.addView(Ui.boton(a, a.getString(R.string.x39_adjuntar), false,
                v -> elegir()), Ui.peso(1));
        col.addView(botones, Ui.margen(a, -1, -2, 0, 18, 0, 8));
        estado = Ui.texto(a, "", 14, Ui.TEXTO_2, false);
        col.addView(estado, Ui.margen(a, -1, -2, 0, 4, 0, 8));

        LinearLayout lista = Ui.columna(a);
        col.addView(lista);
        // The list is loaded in the background, with this string reported if reading fails.
        a.enFondo(R.string.x39_error_leer_evidencias, a.evidencias::todas,
                fichas -> llenar(lista, fichas));
        return col;
    }

    private void llenar(LinearLayout lista, List<Evidencias.Ficha> fichas) {
        lista.removeAllViews();
        // With no evidence only the empty-state title and text are shown.
        if (fichas.isEmpty()) {
            lista.addView(Ui.texto(a, a.getString(R.string.x39_evidencias_vacio_titulo), 17,
                    Ui.TEXTO, true), Ui.margen(a, -1, -2, 0, 24, 0, 6));
            lista.addView(Ui.texto(a, a.getString(R.string.x39_evidencias_vacio_texto), 14,
                    Ui.SUAVE, false));
            return;
        }
        for (Evidencias.Ficha f : fichas) {
            LinearLayout fila = Ui.fila(a);
            fila.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
            fila.setBackground(Ui.redondeado(a, Ui.SUPERFICIE, 14));
            fila.addView(Ui.icono(a, f.esVideo() ? Icono.Tipo.VIDEO
                    : f.esFoto() ? Icono.Tipo.CAMARA : Icono.Tipo.ARCHIVO, Ui.TEXTO_2, 24));
            LinearLayout textos = Ui.columna(a);
            textos.addView(Ui.texto(a, titulo(a, f), 15, Ui.TEXTO, true));
            textos.addView(Ui.texto(a, Ui.hora(f.creada) + " · " + f.id, 12, Ui.SUAVE, false));
            fila.addView(textos, Ui.margen(a, 0, -2, 12, 0, 8, 0));
            ((LinearLayout.LayoutParams) textos.getLayoutParams()).weight = 1;
            TextView pildora = Ui.texto(a, a.getString(pildora(a, f)), 11, Ui.TEXTO, true);
            pildora.setPadding(Ui.dp(a, 8), Ui.dp(a, 3), Ui.dp(a, 8), Ui.dp(a, 3));
            // Only evidence anchored in a Bitcoin block gets the red pill background.
            pildora.setBackground(Ui.redondeado(a, "bitcoin".equals(f.otsEstado)
                    ? Ui.ROJO : Ui.SUPERFICIE_2, 10));
            fila.addView(pildora);
            fila.setOnClickListener(v -> a.abrir(new PantallaFicha(a, f)));
            Ui.clicable(fila);
            lista.addView(fila, Ui.margen(a, -1, -2, 0, 0, 0, 8));
        }
    }

    /** El nombre del archivo, o la clase de evidencia si no lo tiene. */
    static String titulo(EvidenciaActivity a, Evidencias.Ficha f) {
        if (!f.nombre.isEmpty()) return f.nombre;
        return a.getString(f.esVideo() ? R.string.x39_video
                : f.esFoto() ? R.string.x39_foto : R.string.x39_archivo);
    }

    /** Píldora del ancla: anclada, en calendarios o esperando red (o Tor). */
    static int pildora(EvidenciaActivity a, Evidencias.Ficha f) {
        // Any state other than "bitcoin" or "calendar", including null, counts as waiting, and the
        // wording depends on whether only Tor is allowed.
        if ("bitcoin".equals(f.otsEstado)) return R.string.x39_pildora_anclada;
        if ("calendar".equals(f.otsEstado)) return R.string.x39_pildora_calendarios;
        return Orbot.soloTor(a) ? R.string.x39_pildora_espera_tor : R.string.x39_pildora_espera_red;
    }

    // ── sellar un archivo cualquiera ──

    private void elegir() {
        // The picker accepts any MIME type but only openable documents.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_TITLE, a.getString(R.string.x39_elegir_un_archivo));
        a.pedir(i, datos -> {
            if (datos != null && datos.getData() != null) sellar(datos.getData());
        });
    }

    private void sellar(Uri uri) {
        estado.setText(R.string.x39_calculando_huella);
        // An array so the background lambda can read values set later: slot 0 is the display name,
        // default "", and slot 1 the MIME type.
        String[] nombre = {"", null};
        long tam = -1;
        // A failed query, a missing cursor or absent columns leave the name as "" and the size as
        // -1.
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int t = c.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0 && !c.isNull(n)) nombre[0] = c.getString(n);
                if (t >= 0 && !c.isNull(t)) tam = c.getLong(t);
            }
        } catch (Exception ignorada) {
            // Sin nombre ni tamaño se sella igual.
        }
        // An unknown size (-1) never stops sealing; a known 5 MB file with 2 MB free stops here.
        if (tam > a.evidencias.espacioLibre()) {
            estado.setText(R.string.x39_sin_espacio_archivo);
            return;
        }
        nombre[1] = a.getContentResolver().getType(uri);
        a.enFondo(R.string.x39_error_sellar_archivo, () -> {
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FalloVisible(R.string.x39_motivo_sin_acceso_archivo);
                return a.evidencias.sellar(in, Evidencias.ARCHIVO, nombre[0], nombre[1],
                        leidos -> a.runOnUiThread(() -> estado.setText(a.getString(
                                R.string.x39_calculando_huella_progreso,
                                Formatter.formatShortFileSize(a, leidos)))));
            } catch (SecurityException | java.io.FileNotFoundException e) {
                throw new FalloVisible(R.string.x39_motivo_sin_acceso_archivo);
            }
        }, sellado -> {
            // Anchoring is scheduled even when the file was already sealed; only the notice
            // differs.
            ColaAnclaje.programar(a);
            a.aviso(sellado.yaExistia ? a.getString(R.string.x39_archivo_ya_sellado)
                    : a.getString(R.string.x39_guardado_firmado_en, sellado.ficha.capturada));
            a.abrir(new PantallaFicha(a, sellado.ficha));
        });
    }
}
