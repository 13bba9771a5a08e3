package org.x39.bolsillo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.x39.stubs.AlmacenClavesAndroid;

/** Lo que hace una persona con la app en las pruebas: arrancarla, leer la pantalla, tocar. */
final class Prueba {

    private Prueba() {}

    /** Arranca la app como el sistema: Keystore puesto, permisos dados, chat nuevo. */
    static EvidenciaActivity arrancar() throws Exception {
        AlmacenClavesAndroid.registrar();
        java.lang.reflect.Field unico = ChatEvidencia.class.getDeclaredField("unico");
        unico.setAccessible(true);
        unico.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(EvidenciaActivity.class).setup().get();
    }

    /** Todo el texto que se ve, en orden. */
    static String pantalla(android.app.Activity a) {
        StringBuilder sb = new StringBuilder();
        textos(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) textos(g.getChildAt(i), sb);
        }
    }

    /** La vista visible que muestra ese texto (o lo lleva como descripción). */
    static View buscar(View v, String texto) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(texto)) return v;
        if (texto.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View h = buscar(g.getChildAt(i), texto);
                if (h != null) return h;
            }
        }
        return null;
    }

    /** Toca lo que muestra ese texto, o su primer padre que se pueda tocar. */
    static void tocar(android.app.Activity a, String texto) {
        esperar(() -> buscar(a.getWindow().getDecorView(), texto) != null);
        View v = buscar(a.getWindow().getDecorView(), texto);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera (hasta 60 s) a que algo se cumpla, dejando correr el hilo de la vista. */
    static void esperar(BooleanSupplier hecho) {
        long fin = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("no llegó a pasar");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Espera a que la pantalla muestre ese texto. */
    static void ver(android.app.Activity a, String texto) {
        try {
            esperar(() -> pantalla(a).contains(texto));
        } catch (AssertionError e) {
            throw new AssertionError("no se ve «" + texto + "» en:\n" + pantalla(a));
        }
    }
}
