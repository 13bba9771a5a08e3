/*
 * Shows the user's own identity and manages the contact list stored in `contactos.json`. Without
 * an identity, `vista` shows only a notice. Otherwise it fills the identity card in the
 * background, lists the contacts read from `a.chat`, and offers a form that takes a name and an
 * identity, typed in or scanned from a QR. Saving and deleting both rebuild the whole contact
 * array, write it over the file in the background and then call `a.refrescar`. The identity can
 * also be shown as a series of QR codes that the user pages through.
 */
package org.x39.bolsillo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.belverix.evidencia.R;

/** Mi identidad (texto, huella y QR por partes) y los contactos: añadir, listar, borrar. */
final class PantallaContactos extends Pantalla {

    /**
     * Kept as a field because the scan result in `escanear` writes into the same input that the
     * save button reads.
     */
    private EditText identidad;

    PantallaContactos(EvidenciaActivity a) {
        super(a);
    }

    @Override View vista() {
        LinearLayout col = Ui.columna(a);
        int m = Ui.dp(a, 20);
        col.setPadding(m, m, m, m);
        col.addView(Ui.texto(a, a.getString(R.string.x39_contactos), 26, Ui.TEXTO, true));
        // The rest of the screen, including the contact list and the add form, is skipped until an
        // identity exists.
        if (!a.evidencias.tieneIdentidad()) {
            col.addView(Ui.texto(a, a.getString(R.string.x39_crea_identidad_primero), 15,
                    Ui.TEXTO_2, false));
            return col;
        }

        // ── mi identidad ──
        LinearLayout tarjeta = Ui.columna(a);
        tarjeta.setPadding(m, m, m, m);
        tarjeta.setBackground(Ui.degradado(a, 18));
        tarjeta.addView(Ui.texto(a, a.getString(R.string.x39_tu_identidad), 17, Ui.TEXTO, true));
        LinearLayout mia = Ui.columna(a);
        tarjeta.addView(mia);
        col.addView(tarjeta, Ui.margen(a, -1, -2, 0, 12, 0, 16));
        // The identity text and its fingerprint, built from both public keys of the vault, are
        // computed off the UI thread; slot 0 is the text and slot 1 the fingerprint.
        a.enFondo(0, () -> {
            Boveda b = new Boveda(a);
            return new String[]{a.chat.miIdentidadTexto(), MotorEvidencia.UNICO.huellaIdentidad(
                    b.clavePublica(), b.clavePublicaFirma())};
        }, r -> identidad(mia, r[0], r[1]));

        // ── mis contactos ──
        col.addView(Ui.texto(a, a.getString(R.string.x39_tus_contactos), 17, Ui.TEXTO, true));
        // Unlike the identity card, the contacts are read directly while the view is built.
        JSONArray cs = a.chat.contactos();
        if (cs.length() == 0) {
            col.addView(Ui.texto(a, a.getString(R.string.x39_sin_contactos), 14, Ui.SUAVE, false),
                    Ui.margen(a, -1, -2, 0, 6, 0, 6));
        }
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            String nombre = c.optString("nombre"), huella = c.optString("huella");
            LinearLayout fila = Ui.fila(a);
            fila.setPadding(Ui.dp(a, 14), Ui.dp(a, 10), Ui.dp(a, 14), Ui.dp(a, 10));
            fila.setBackground(Ui.redondeado(a, Ui.SUPERFICIE, 14));
            fila.addView(Ui.avatar(a, nombre, 40));
            fila.addView(Ui.texto(a, nombre, 15, Ui.TEXTO, true), Ui.margen(a, -2, -2, 12, 0, 0, 0));
            fila.setContentDescription(nombre);
            fila.setOnClickListener(v -> a.abrir(new PantallaConversacion(a, huella, nombre)));
            // Returning true consumes the long press, so the tap listener does not also open the
            // conversation; deletion happens only after the confirmation.
            fila.setOnLongClickListener(v -> {
                a.confirmar(a.getString(R.string.x39_borrar_contacto), nombre,
                        a.getString(R.string.x39_borrar_contacto), () -> borrar(huella));
                return true;
            });
            Ui.clicable(fila);
            col.addView(fila, Ui.margen(a, -1, -2, 0, 8, 0, 0));
        }

        // ── añadir uno ──
        col.addView(Ui.texto(a, a.getString(R.string.x39_anadir_contacto), 17, Ui.TEXTO, true),
                Ui.margen(a, -1, -2, 0, 24, 0, 8));
        EditText nombre = Ui.campo(a, a.getString(R.string.x39_hint_nombre_contacto), 1, false);
        col.addView(nombre, Ui.lp(-1, -2));
        identidad = Ui.campo(a, a.getString(R.string.x39_hint_identidad_contacto), 3, true);
        col.addView(identidad, Ui.margen(a, -1, -2, 0, 8, 0, 8));
        col.addView(Ui.boton(a, a.getString(R.string.x39_escanear_qr_otra), false,
                v -> escanear()), Ui.lp(-1, -2));
        // The name is trimmed but the identity is passed as typed, so
        // `ChatEvidencia.leerIdentidad` alone decides whether it is valid.
        col.addView(Ui.boton(a, a.getString(R.string.x39_guardar_contacto), true,
                v -> guardar(nombre.getText().toString().trim(), identidad.getText().toString())),
                Ui.margen(a, -1, -2, 0, 8, 0, 0));
        return col;
    }

    /**
     * The QR container starts empty and is filled only when the show-identity button is pressed;
     * the copy button puts the full text on the clipboard.
     */
    private void identidad(LinearLayout mia, String texto, String huella) {
        mia.addView(Ui.huella(a, huella, 14), Ui.margen(a, -1, -2, 0, 10, 0, 10));
        TextView t = Ui.mono(a, texto, 11, Ui.TEXTO_2);
        t.setMaxLines(3);
        mia.addView(t);
        LinearLayout qr = Ui.columna(a);
        qr.setGravity(Gravity.CENTER_HORIZONTAL);
        mia.addView(Ui.boton(a, a.getString(R.string.x39_copiar_identidad_mensajes), true, v -> {
            a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(
                    a.getString(R.string.x39_clip_identidad), texto));
            a.aviso(a.getString(R.string.x39_identidad_copiada));
        }), Ui.margen(a, -1, -2, 0, 12, 0, 8));
        mia.addView(Ui.boton(a, a.getString(R.string.x39_ver_identidad), false,
                v -> parte(qr, QrPartes.trocear(texto, QrPartes.PARTES), 0)), Ui.lp(-1, -2));
        mia.addView(qr);
    }

    /** Una parte del QR, con su número; anterior y siguiente al lado. */
    private void parte(LinearLayout qr, List<String> partes, int i) {
        // Each call replaces the previous image and navigation row, so the container never holds
        // more than one part.
        qr.removeAllViews();
        ImageView img = new ImageView(a);
        img.setImageBitmap(dibujar(partes.get(i)));
        qr.addView(img, Ui.margen(a, Ui.dp(a, 260), Ui.dp(a, 260), 0, 12, 0, 4));
        int n = partes.size();
        LinearLayout pasos = Ui.fila(a);
        pasos.setGravity(Gravity.CENTER);
        // Going back wraps around: with n = 3 and i = 0, (0 + 3 - 1) % 3 = 2, the last part.
        // Adding n keeps the operand from going negative.
        pasos.addView(Ui.boton(a, "‹", false, v -> parte(qr, partes, (i + n - 1) % n)));
        // Parts are shown counting from 1, so index 0 reads as part 1 of n.
        pasos.addView(Ui.texto(a, a.getString(R.string.x39_qr_parte_de, i + 1, n), 14,
                Ui.TEXTO, true), Ui.margen(a, -2, -2, 16, 0, 16, 0));
        pasos.addView(Ui.boton(a, "›", false, v -> parte(qr, partes, (i + 1) % n)));
        qr.addView(pasos);
    }

    /** El QR en modo byte, ISO-8859-1, como lo lee el escáner. */
    private static Bitmap dibujar(String texto) {
        try {
            // The character-set hint is ISO-8859-1, and the requested size is 512 by 512 pixels.
            BitMatrix mat = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 512, 512,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
            int w = mat.getWidth(), h = mat.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Pixels are stored row by row at y * w + x; set modules become opaque black and
                // the rest opaque white.
                for (int x = 0; x < w; x++) px[y * w + x] = mat.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Any encoding failure is rethrown unchecked, so callers need no checked-exception
            // handling.
            throw new IllegalStateException(e);
        }
    }

    private void escanear() {
        a.pedir(new Intent(a, EscanerQrActivity.class), datos -> {
            // When the scanner returns no data, nothing changes.
            if (datos == null) return;
            if (datos.hasExtra(EscanerQrActivity.RESULTADO_TEXTO)) {
                identidad.setText(datos.getStringExtra(EscanerQrActivity.RESULTADO_TEXTO));
            } else if ("mezcla".equals(datos.getStringExtra(EscanerQrActivity.RESULTADO_ERROR))) {
                a.confirmar(a.getString(R.string.x39_qr_mezcla_titulo),
                        a.getString(R.string.x39_qr_mezcla_texto),
                        a.getString(R.string.x39_escanear_qr_otra), this::escanear);
            }
        });
    }

    private void guardar(String nombre, String texto) {
        Object[] id;
        try {
            // The parsed identity is used as id[0] KEM public key bytes, id[1] signing key bytes
            // and id[2] fingerprint.
            id = ChatEvidencia.leerIdentidad(texto);
        } catch (Exception e) {
            a.aviso(a.getString(R.string.x39_identidad_no_valida));
            return;
        }
        // The identity is parsed before the name is checked, so with both wrong only the
        // invalid-identity notice appears.
        if (nombre.isEmpty()) { a.aviso(a.getString(R.string.x39_contacto_sin_nombre)); return; }
        a.enFondo(0, () -> {
            // A false result means the identity is the user's own, which is never stored.
            if (id[2].equals(a.chat.miBh())) return false;
            // Any earlier entry with the same fingerprint is dropped first, so saving again
            // replaces that contact, moved to the end, instead of duplicating it.
            JSONArray cs = sin((String) id[2]);
            cs.put(new JSONObject().put("nombre", nombre).put("huella", id[2])
                    .put("kem", Base64.encodeToString((byte[]) id[0], Base64.NO_WRAP))
                    .put("sig", Base64.encodeToString((byte[]) id[1], Base64.NO_WRAP)));
            escribir(cs);
            return true;
        }, hecho -> {
            if (!hecho) { a.aviso(a.getString(R.string.x39_identidad_propia)); return; }
            a.aviso(a.getString(R.string.x39_contacto_guardado_mensajes));
            a.refrescar();
        });
    }

    private void borrar(String huella) {
        // The result value is not used; success just shows a notice and refreshes.
        a.enFondo(0, () -> { escribir(sin(huella)); return true; }, ok -> {
            a.aviso(a.getString(R.string.x39_contacto_borrado));
            a.refrescar();
        });
    }

    /** Los contactos menos el de esa huella. */
    private JSONArray sin(String huella) {
        // Entries with a different fingerprint are copied in order; an entry with no "huella" key
        // reads as an empty string and is kept.
        JSONArray cs = a.chat.contactos(), out = new JSONArray();
        for (int i = 0; i < cs.length(); i++) {
            if (!huella.equals(cs.optJSONObject(i).optString("huella"))) out.put(cs.opt(i));
        }
        return out;
    }

    /**
     * The whole array is serialized as UTF-8 and written over the file through `escribirAtomico`,
     * so every save or delete rewrites all the contacts.
     */
    private void escribir(JSONArray cs) throws Exception {
        Evidencias.escribirAtomico(new File(a.getFilesDir(), "contactos.json"),
                cs.toString().getBytes(StandardCharsets.UTF_8));
    }
}
