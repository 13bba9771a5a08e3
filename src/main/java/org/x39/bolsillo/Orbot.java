package org.x39.bolsillo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Orbot por INTENT, sin su SDK. El arranque va dirigido con setPackage y lleva
 * nuestro paquete en el extra PACKAGE_NAME.
 */
final class Orbot {

    static final String PAQUETE = "org.torproject.android";
    static final String ACCION_START = "org.torproject.android.intent.action.START";
    static final String ACCION_STATUS = "org.torproject.android.intent.action.STATUS";
    static final String EXTRA_PAQUETE = "org.torproject.android.intent.extra.PACKAGE_NAME";
    static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";

    /**
     * Only the loopback address is probed.
     */
    static final String PROXY_HOST = "127.0.0.1";
    static final int PROXY_PUERTO = 8118;

    static final String F_DROID = "https://f-droid.org/packages/org.torproject.android/";
    static final String GUARDIAN = "https://guardianproject.info/apps/org.torproject.android/";

    private Orbot() {}

    /** ¿Está marcado "anclar solo por Tor" en Ajustes? */
    static boolean soloTor(Context ctx) {
        // This uses the same preference file as ColaAnclaje.
        return ColaAnclaje.prefs(ctx).getBoolean(PREF_SOLO_TOR, false);
    }
    static final String PREF_SOLO_TOR = "anclar_solo_tor";

    /** ¿Está Orbot instalado? */
    static boolean instalado(Context ctx) {
        try {
            // NameNotFoundException is read as "not installed".
            ctx.getPackageManager().getPackageInfo(PAQUETE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Pide a Orbot que arranque, si está instalado. */
    static void pedirArranque(Context ctx) {
        if (!instalado(ctx)) return;
        // setPackage makes the broadcast explicit, so only PAQUETE receives it.
        ctx.sendBroadcast(new Intent(ACCION_START).setPackage(PAQUETE)
                .putExtra(EXTRA_PAQUETE, ctx.getPackageName()));
    }

    /** Último estado recibido de Orbot. */
    private static final String PREF_ESTADO = "tor_estado";
    private static final String PREF_ESTADO_HORA = "tor_estado_hora";

    static String ultimoEstado(Context ctx) {
        return ColaAnclaje.prefs(ctx).getString(PREF_ESTADO, "desconocido");
    }

    /** Cuánto lleva callado. -1 si nunca ha dicho nada. */
    static long ultimoEstadoHace(Context ctx) {
        long hora = ColaAnclaje.prefs(ctx).getLong(PREF_ESTADO_HORA, 0);
        // A stored 0 means "never", so that case returns -1 instead of the time since the epoch.
        return hora == 0 ? -1 : System.currentTimeMillis() - hora;
    }

    /** Receptor de los broadcasts STATUS: guarda el estado y la hora, y avisa a alCambiar. */
    static BroadcastReceiver receptor(Runnable alCambiar) {
        return new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
                // The receiver can be handed other actions, so anything but STATUS is ignored.
                if (!ACCION_STATUS.equals(i.getAction())) return;
                String estado = i.getStringExtra(EXTRA_STATUS);
                // A STATUS without the extra is stored as "desconocido", but its time still counts
                // as recent.
                if (estado == null) estado = "desconocido";
                ColaAnclaje.prefs(ctx).edit()
                        .putString(PREF_ESTADO, estado)
                        .putLong(PREF_ESTADO_HORA, System.currentTimeMillis()).apply();
                // alCambiar may be null.
                if (alCambiar != null) alCambiar.run();
            }
        };
    }

    /** En Android 13+ el receptor se registra exportado: el estado llega desde la app de Orbot. */
    static void registrar(Context ctx, BroadcastReceiver r) {
        IntentFilter f = new IntentFilter(ACCION_STATUS);
        if (Build.VERSION.SDK_INT >= 33) {
            // The sender is another app, so the receiver must be exported. From API 33 the flag is
            // passed explicitly.
            ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(r, f);
        }
    }

    /** ¿Hay algo escuchando en el proxy local de Orbot? */
    static boolean proxyAbierto() {
        // This blocks for up to 1500 ms, so keep it off the main thread. try-with-resources closes
        // the socket in either case.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(PROXY_HOST, PROXY_PUERTO), 1500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Un estado más viejo que esto no se tiene en cuenta.
    private static final long ANTIGUEDAD_MAX = 10 * 60 * 1000L;

    /**
     * ¿Se puede abrir por Tor ahora? Instalado, proxy abierto y, si hay un estado
     * reciente, que sea ON.
     */
    static boolean listo(Context ctx) {
        if (!instalado(ctx) || !proxyAbierto()) return false;
        String estado = ultimoEstado(ctx);
        long hace = ultimoEstadoHace(ctx);
        // A missing or stale status is ignored and the open proxy decides. For example, "OFF" from
        // 11 minutes ago gives true, while "OFF" from 2 minutes ago gives false.
        return (hace < 0 || hace > ANTIGUEDAD_MAX || "ON".equals(estado));
    }
}
