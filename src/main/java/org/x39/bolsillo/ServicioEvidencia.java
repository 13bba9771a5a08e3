package org.x39.bolsillo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.belverix.evidencia.R;

/**
 * Servicio en primer plano que mantiene viva la línea de mensajería de
 * {@link ChatEvidencia} con la app en segundo plano, con un aviso fijo.
 */
public final class ServicioEvidencia extends Service {

  /** Preferencia: servicio en segundo plano activado (por defecto, sí). */
  static final String PREF_FONDO = "chat_fondo";

  private static final String CANAL_LINEA = "linea";
  private static final String CANAL_MENSAJES = "mensajes_v2";
  private static final int ID_LINEA = 39;

  /** Arranca o para el servicio según la preferencia (y el modo aislado). */
  static void sincronizar(Context context) {
    Intent i = new Intent(context, ServicioEvidencia.class);
    if (quiereFondo(context)) {
      try {
        // The system may refuse a foreground start, for example one made from the background. That
        // failure is logged, not thrown.
        context.startForegroundService(i);
      } catch (Exception e) {
        Log.w("X39_EV_CHAT", "no se pudo arrancar el servicio", e);
      }
    } else {
      context.stopService(i);
    }
  }

  /**
   * Both sincronizar and onStartCommand read this, so a preference change takes effect on the next
   * call of either.
   */
  static boolean quiereFondo(Context context) {
    // En modo aislado no hay servicio, sea cual sea la preferencia.
    return ColaAnclaje.prefs(context).getBoolean(PREF_FONDO, true)
        && !ColaAnclaje.aislado(context);
  }

  @Override public void onCreate() {
    super.onCreate();
    // startForeground comes before connecting. A service started with startForegroundService must
    // post its notification promptly, or the system stops it.
    avisoFijo();
    ChatEvidencia.de(this).conectar();
    Log.i("X39_EV_CHAT", "servicio en marcha: la línea sigue con la app cerrada");
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart or stale start after the preference was turned off ends here. NOT_STICKY
    // keeps the system from bringing it back.
    if (!quiereFondo(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Calling startForeground again with the same ID updates the existing notification instead of
    // adding one.
    avisoFijo();
    ChatEvidencia.de(this).conectar();
    return START_STICKY; // el sistema lo vuelve a levantar si lo mata
  }

  private void avisoFijo() {
    Context loc = Idioma.envolver(getApplicationContext());
    canales(loc);
    Notification n = base(loc, CANAL_LINEA)
        .setContentTitle(loc.getString(R.string.x39_notif_titulo))
        .setContentText(loc.getString(R.string.x39_notif_en_linea))
        .setOngoing(true)
        .build();
    if (Build.VERSION.SDK_INT >= 34) { // Android 14+: declarar el tipo de servicio
      startForeground(ID_LINEA, n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ID_LINEA, n);
    }
  }

  /** Aviso de mensaje nuevo, uno por conversación. */
  static void avisarMensaje(Context context, String conversacion, String nombre) {
    Context loc = Idioma.envolver(context.getApplicationContext());
    canales(loc);
    Notification n = base(loc, CANAL_MENSAJES)
        .setContentTitle(loc.getString(R.string.x39_notif_titulo))
        .setContentText(loc.getString(R.string.x39_notif_mensaje_nuevo, nombre))
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setPriority(Notification.PRIORITY_HIGH)
        .setAutoCancel(true)
        .build();
    NotificationManager nm = loc.getSystemService(NotificationManager.class);
    try {
      // The ID comes from the conversation, so a new message replaces that conversation's previous
      // notice instead of stacking.
      nm.notify(conversacion.hashCode(), n);
    } catch (SecurityException ignorada) {
      // Sin permiso de notificaciones: el aviso se omite.
    }
  }

  private static Notification.Builder base(Context context, String canal) {
    // Android 12+ requires an explicit mutability flag on every PendingIntent.
    PendingIntent alChat = PendingIntent.getActivity(context, 0,
        new Intent(context, EvidenciaActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(context, canal)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentIntent(alChat)
        .setVisibility(Notification.VISIBILITY_PRIVATE); // contenido oculto en la pantalla de bloqueo
  }

  private static void canales(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // Runs before every notification. Creating an already existing channel again leaves its
    // importance as it is.
    nm.createNotificationChannel(new NotificationChannel(CANAL_LINEA,
        context.getString(R.string.x39_canal_linea),
        NotificationManager.IMPORTANCE_MIN)); // el fijo no molesta
    // El canal antiguo de mensajes se borra y se crea el nuevo con importancia alta.
    nm.deleteNotificationChannel("mensajes");
    // Importance cannot be raised on an existing channel, which is why the high-importance channel
    // needs a new ID.
    nm.createNotificationChannel(new NotificationChannel(CANAL_MENSAJES,
        context.getString(R.string.x39_mensajes),
        NotificationManager.IMPORTANCE_HIGH));
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
