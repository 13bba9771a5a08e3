package org.x39.bolsillo;

import android.view.View;
import android.widget.LinearLayout;

import org.belverix.evidencia.R;

/** La ficha de una evidencia: huella, hora, firma y ancla. */
final class PantallaFicha extends Pantalla {

    private final Evidencias.Ficha f;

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
        int bytesFirma = android.util.Base64.decode(f.firma, android.util.Base64.NO_WRAP).length;
        campo(tarjeta, R.string.x39_ficha_firma, Ui.texto(a,
                a.getString(R.string.x39_ficha_firma_valor, bytesFirma) + "\n"
                + a.getString(R.string.x39_ficha_firmada_con_clave, f.firmante),
                14, Ui.TEXTO, false));
        campo(tarjeta, R.string.x39_ficha_ancla, Ui.texto(a, ancla(), 14, Ui.TEXTO, false));
        col.addView(tarjeta, Ui.margen(a, -1, -2, 0, 8, 0, 16));
        return col;
    }

    private void campo(LinearLayout donde, int etiqueta, View valor) {
        donde.addView(Ui.texto(a, a.getString(etiqueta), 12, Ui.SUAVE, true),
                Ui.margen(a, -1, -2, 0, 14, 0, 2));
        donde.addView(valor);
    }

    /** El estado del ancla en palabras: bloque, calendarios o esperando. */
    private String ancla() {
        if ("bitcoin".equals(f.otsEstado)) {
            return a.getString(f.esVideo() ? R.string.x39_ancla_bitcoin_video
                    : f.esFoto() ? R.string.x39_ancla_bitcoin_foto
                    : R.string.x39_ancla_bitcoin_archivo, f.bloque);
        }
        if ("calendar".equals(f.otsEstado)) return a.getString(R.string.x39_ancla_calendarios);
        return a.getString(Orbot.soloTor(a) ? R.string.x39_ancla_espera_tor
                : R.string.x39_ancla_espera_red);
    }
}
