// Sustituye a la red de fuera en las pruebas: arranca el relé de señalización (ReleSenal) y los
// calendarios de OpenTimestamps (CalendarioOts); el proxy de Orbot (ProxyOrbot) se arranca aparte.
// Su main los arranca los tres a mano.
package org.x39.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Sustitutos {

    private static boolean arrancados;
    private static SSLContext tls;

    private Sustitutos() {}

    /** Relé y calendarios, una vez por JVM, en hilos daemon. */
    public static synchronized void arrancar() {
        if (ajena(Sustitutos.class)) { llamar(Sustitutos.class, "arrancar"); return; }
        if (arrancados) return;
        try {
            ReleSenal.arrancar();
            CalendarioOts.arrancar();
        } catch (Exception e) {
            throw new IllegalStateException("no arrancan los sustitutos: " + e, e);
        }
        arrancados = true;
    }

    // Robolectric carga una copia de estas clases por sandbox, pero los puertos son uno por JVM: los
    // servidores viven en la copia del cargador del sistema y las demás copias le pasan las llamadas.

    /** La copia de c del cargador del sistema (o c misma si ese cargador no la ve). */
    private static Class<?> deLaJvm(Class<?> c) {
        try {
            return Class.forName(c.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return c;
        }
    }

    /** ¿Es c una copia de sandbox y no la de la JVM? */
    static boolean ajena(Class<?> c) { return deLaJvm(c) != c; }

    /** Llama al método estático público de la copia de la JVM. */
    static Object llamar(Class<?> c, String metodo, Object... args) {
        try {
            Class<?>[] tipos = Arrays.stream(args).map(Object::getClass).toArray(Class<?>[]::new);
            return deLaJvm(c).getMethod(metodo, tipos).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** El valor del campo estático público de la copia de la JVM; en esa copia, uno nuevo. */
    @SuppressWarnings("unchecked")
    static <T> T unico(Class<?> c, String campo, Supplier<T> nuevo) {
        if (!ajena(c)) return nuevo.get();
        try {
            return (T) deLaJvm(c).getField(campo).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS con la clave de target/sustitutos.p12 (o la de -Dsustitutos.p12). */
    static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        char[] clave = "sustitutos".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("sustitutos.p12", "target/sustitutos.p12"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return tls = c;
    }

    /** Hilo daemon ya arrancado (los hilos que cree heredan el daemon). */
    static Thread hilo(String nombre, Tarea tarea) {
        Thread t = new Thread(() -> {
            try { tarea.correr(); } catch (Exception ignorada) { }
        }, "sustituto-" + nombre);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Una línea de cabecera HTTP, sin CRLF, leída byte a byte (no se come lo que venga detrás). */
    static String linea(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("fin antes de la línea");
            if (c != '\r') s.append((char) c);
        }
        return s.toString();
    }

    interface Tarea { void correr() throws Exception; }

    /**
     * Arranca relé, calendarios y proxy y espera (puertos 443, 8443 y 8118 de 127.0.0.1). Desde la
     * raíz del proyecto y con -Djdk.net.hosts.file=stubs/hosts, para que el proxy encuentre los hosts.
     */
    public static void main(String[] args) throws Exception {
        arrancar();
        ProxyOrbot.arrancar();
        System.out.println("sustitutos en marcha: relé :8443, calendarios :443, proxy de Orbot :8118");
        Thread.sleep(Long.MAX_VALUE);
    }
}
