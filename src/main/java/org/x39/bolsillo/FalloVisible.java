package org.x39.bolsillo;

import android.content.Context;

import java.io.IOException;

/**
 * Fallo con motivo legible.
 *
 * <p>Lleva el recurso y sus argumentos: la traducción se resuelve al mostrarlo,
 * con el contexto que se le pase.
 */
final class FalloVisible extends IOException {

    private final int texto;
    private final Object[] datos;

    FalloVisible(int texto, Object... datos) {
        // The message holds only the resource id in hex, so building it needs no Context and
        // stores no translated text.
        super("FalloVisible 0x" + Integer.toHexString(texto));
        this.texto = texto;
        this.datos = datos;
    }

    /** El motivo, con los argumentos ya formateados, en el idioma actual. */
    String motivo(Context contexto) {
        // getString does the formatting, so datos must match the placeholders of the resource.
        return contexto.getString(texto, datos);
    }

    /** Cualquier fallo convertido a una frase mostrable. */
    static String motivo(Context contexto, Exception e) {
        return e instanceof FalloVisible
                ? ((FalloVisible) e).motivo(contexto)
                : Ui.mensaje(e);
    }
}
