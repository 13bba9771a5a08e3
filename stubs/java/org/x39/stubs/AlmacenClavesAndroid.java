// Sustituto del Android Keystore (el proveedor JCA "AndroidKeyStore" que pone el sistema en un
// teléfono): Robolectric no lo trae. Guarda en memoria las claves AES que se generan con un
// KeyGenParameterSpec, rechaza StrongBox como un teléfono sin ese chip y no ofrece KeyInfo.
package org.x39.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AlmacenClavesAndroid extends Provider {

    /** Las claves del "chip": alias → clave, mientras viva el proceso. */
    static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    public AlmacenClavesAndroid() {
        super("AndroidKeyStore", "1.0", "sustituto del Android Keystore");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Lo que hace el sistema al arrancar la app: deja el proveedor instalado. */
    public static void registrar() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AlmacenClavesAndroid());
    }

    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom azar) {
            throw new IllegalStateException("hace falta un KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom azar) {
            spec = (KeyGenParameterSpec) p;
        }

        @Override protected void engineInit(int bits, SecureRandom azar) {
            throw new IllegalStateException("hace falta un KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("sin StrongBox");
            }
            byte[] b = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            CLAVES.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        /**
         * Returns the SecretKeySpec with its key bytes, so getEncoded gives the raw key; keys from
         * the real Android Keystore give null from getEncoded.
         */
        @Override public Key engineGetKey(String alias, char[] clave) { return CLAVES.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(CLAVES.keySet());
        }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Always null in this stub, whereas the real Android Keystore reports the entry's creation
         * date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineLoad(InputStream in, char[] clave) { }
        @Override public void engineStore(OutputStream out, char[] clave) { }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] c, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException();
        }
    }
}
