package org.x39.stubs;

// Provisional: lo reemplaza el trabajo de los sustitutos.
public final class Sustitutos {
    public static synchronized void arrancar() {}
}
