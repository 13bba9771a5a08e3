package org.x39.bolsillo;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Custodia del par de claves X39 y de la semilla de firma del usuario.
 *
 * Modelo de seguridad: las claves secretas nunca se escriben en claro a disco. Se cifran con una
 * clave AES de 256 bits que vive en el Android Keystore y se persisten cifradas.
 *
 * <p>El cifrado NO usa autenticación de usuario (PIN/huella). Aquí también se guarda, en claro,
 * el conjunto de sobres abiertos al menos una vez.</p>
 */
final class Boveda {

  private static final String PK_FILE = "clave_publica.bin";
  private static final String SK_FILE = "clave_secreta.enc";
  private static final String SEEN_FILE = "cids_abiertos.txt";
  private static final String FIRMA_PK_FILE = "firma_publica.bin";
  private static final String FIRMA_SEMILLA_FILE = "firma_semilla.enc";

  /** Una entrada del almacén de claves por instalación: la envoltura de la clave secreta X39. */
  private static final String ALIAS = "x39_bolsillo_envoltura_v1";

  private final File dir;

  Boveda(Context ctx) {
    this.dir = ctx.getFilesDir();
  }

  /** ¿Ya hay par de claves X39 custodiado en este dispositivo? */
  boolean tieneClaves() {
    return new File(dir, PK_FILE).exists() && new File(dir, SK_FILE).exists();
  }

  /**
   * Genera el par X39, cifra la secreta con la envoltura del Keystore y persiste ambas.
   * Los primeros 1568 bytes del par son la clave pública; el resto, la secreta.
   */
  void crearClaves() throws Exception {
    byte[] par = X39Core.generateKeypair();
    // This split assumes the pair is longer than 1568 bytes: bytes 0..1567 become the public key
    // and everything after them the secret key.
    byte[] pk = Arrays.copyOfRange(par, 0, X39Core.PK_LEN);
    byte[] sk = Arrays.copyOfRange(par, X39Core.PK_LEN, par.length);
    Arrays.fill(par, (byte) 0);
    try {
      // The secret key file is written before the public one. If encryption or this write fails,
      // tieneClaves still reports false because the public file is missing.
      escribir(SK_FILE, cifrarDatos(sk));
      escribir(PK_FILE, pk);
    } finally {
      Arrays.fill(sk, (byte) 0);
    }
  }

  /** Clave pública X39 del usuario en claro (la pública no es secreta). */
  byte[] clavePublica() throws IOException {
    return Files.readAllBytes(new File(dir, PK_FILE).toPath());
  }

  /** Clave secreta X39 en claro, descifrada solo bajo demanda. Aviso: el llamador debe borrarla. */
  byte[] claveSecreta() throws Exception {
    return descifrarDatos(Files.readAllBytes(new File(dir, SK_FILE).toPath()));
  }

  /** ¿Ya hay par de claves de firma en este dispositivo? */
  boolean tieneFirma() {
    return new File(dir, FIRMA_PK_FILE).exists() && new File(dir, FIRMA_SEMILLA_FILE).exists();
  }

  /**
   * Genera la semilla de firma, cifra la semilla con la envoltura del Keystore y persiste
   * ambos archivos junto con la clave pública de firma derivada.
   */
  void crearFirma() throws Exception {
    byte[] semillaFirma = X39Core.generateSigningSeed();
    try {
      byte[] firmaPublica = X39Core.signingPublicKey(semillaFirma);
      escribir(FIRMA_SEMILLA_FILE, cifrarDatos(semillaFirma));
      escribir(FIRMA_PK_FILE, firmaPublica);
    } finally {
      Arrays.fill(semillaFirma, (byte) 0);
    }
  }

  /** Clave pública de firma en claro (la pública no es secreta). */
  byte[] clavePublicaFirma() throws IOException {
    return Files.readAllBytes(new File(dir, FIRMA_PK_FILE).toPath());
  }

  /** Semilla de firma en claro, descifrada solo bajo demanda. Aviso: el llamador debe borrarla. */
  byte[] semillaFirma() throws Exception {
    return descifrarDatos(Files.readAllBytes(new File(dir, FIRMA_SEMILLA_FILE).toPath()));
  }

  /** Cifra datos arbitrarios con la envoltura del Keystore. Salida: IV || blob cifrado. */
  byte[] cifrarDatos(byte[] plano) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed because the Keystore key requires randomized encryption. The provider picks
    // a fresh IV on each call, and getIV returns it.
    c.init(Cipher.ENCRYPT_MODE, claveEnvoltura());
    byte[] iv = c.getIV();
    byte[] resultado = c.doFinal(plano);

    // The layout is IV || ciphertext || 16-byte GCM tag. For example, 32 bytes of plaintext with a
    // 12-byte IV give 12 + 32 + 16 = 60 bytes.
    byte[] salida = new byte[iv.length + resultado.length];
    System.arraycopy(iv, 0, salida, 0, iv.length);
    System.arraycopy(resultado, 0, salida, iv.length, resultado.length);
    return salida;
  }

  /** Descifra lo que {@link #cifrarDatos} produjo. */
  byte[] descifrarDatos(byte[] blob) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are read as the IV with a 128-bit tag, matching what cifrarDatos writes.
    // A changed or truncated blob fails at doFinal instead of returning altered data.
    c.init(Cipher.DECRYPT_MODE, claveEnvoltura(),
        new GCMParameterSpec(128, blob, 0, 12));
    return c.doFinal(blob, 12, blob.length - 12);
  }

  /** Niveles de custodia de la envoltura, del más alto al más bajo. */
  enum Nivel {
    STRONGBOX, TEE, HARDWARE_SEGURO, SOFTWARE, DESCONOCIDO
  }

  /**
   * Lee el nivel de seguridad real de la clave de envoltura a partir de su {@code KeyInfo},
   * pedido al proveedor del Keystore para el algoritmo de la clave.
   */
  Nivel nivel() {
    // Calling this creates the wrapping key if it does not exist yet. Any failure reads as
    // DESCONOCIDO.
    try {
      SecretKey k = claveEnvoltura();
      SecretKeyFactory skf = SecretKeyFactory.getInstance(
          k.getAlgorithm(), "AndroidKeyStore");
      KeyInfo info = (KeyInfo) skf.getKeySpec(k, KeyInfo.class);
      // getSecurityLevel exists only from API 31. Older releases only tell secure hardware apart
      // from software.
      if (Build.VERSION.SDK_INT >= 31) {
        int s = info.getSecurityLevel();
        if (s == KeyProperties.SECURITY_LEVEL_STRONGBOX) return Nivel.STRONGBOX;
        if (s == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT) return Nivel.TEE;
        // Any other level reported on API 31 or later is shown as software.
        return Nivel.SOFTWARE;
      }
      return info.isInsideSecureHardware() ? Nivel.HARDWARE_SEGURO : Nivel.SOFTWARE;
    } catch (Exception e) {
      return Nivel.DESCONOCIDO;
    }
  }

  /** Etiqueta del nivel en castellano, para la pantalla. */
  String nivelHardware() {
    switch (nivel()) {
      case STRONGBOX: return "StrongBox";
      case TEE:       return "Entorno seguro (TEE)";
      case HARDWARE_SEGURO: return "Hardware seguro";
      case SOFTWARE:  return "Software";
      default:        return "Desconocido";
    }
  }

  // --------------------------------------------------------------------------
  // Conjunto de sobres abiertos al menos una vez (en claro, persistente)
  // --------------------------------------------------------------------------

  /**
   * Registra una apertura. Devuelve {@code true} si era la <b>primera</b> de este sobre y
   * {@code false} si ya constaba antes.
   */
  synchronized boolean registrarApertura(byte[] cid) throws IOException {
    String cidHex = aHex(cid);
    // Read, check and append all run under the object lock, so each hex id is stored once. Every
    // call rereads the whole file.
    if (leerVistos().contains(cidHex)) return false;
    try (FileOutputStream out = new FileOutputStream(new File(dir, SEEN_FILE), true)) {
      out.write((cidHex + "\n").getBytes(StandardCharsets.US_ASCII));
    }
    return true;
  }

  /** Número de sobres abiertos al menos una vez. */
  synchronized int aperturasRegistradas() {
    try {
      return leerVistos().size();
    } catch (IOException e) {
      // An unreadable file counts as zero openings.
      return 0;
    }
  }

  private Set<String> leerVistos() throws IOException {
    File f = new File(dir, SEEN_FILE);
    Set<String> set = new HashSet<>();
    if (f.exists()) {
      String contenido = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
      // Ids are separated by newlines. Blank lines, such as a trailing one, are skipped, and a
      // missing file gives an empty set.
      for (String linea : contenido.split("\n")) {
        if (!linea.isEmpty()) set.add(linea);
      }
    }
    return set;
  }

  // --------------------------------------------------------------------------
  // Envoltura en el Android Keystore
  // --------------------------------------------------------------------------

  /** Devuelve la clave AES de envoltura, generándola en el Keystore la primera vez. */
  private SecretKey claveEnvoltura() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) {
      return (SecretKey) ks.getKey(ALIAS, null);
    }
    // StrongBox is tried first. Devices without it throw StrongBoxUnavailableException and get a
    // regular Keystore key under the same alias. Once the alias exists, it is reused whatever its
    // level.
    try {
      return generar(true);            // intento StrongBox (chip dedicado)
    } catch (StrongBoxUnavailableException e) {
      return generar(false);           // cae al Keystore sin StrongBox
    }
  }

  private static SecretKey generar(boolean strongbox) throws Exception {
    KeyGenParameterSpec.Builder b =
        new KeyGenParameterSpec.Builder(ALIAS,
            // GCM necesita CIFRAR y DESCIFRAR: ambos en el mismo spec.
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256);
    // Sin setUserAuth…: la clave no depende de la autenticación del usuario.
    b.setIsStrongBoxBacked(strongbox);

    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    kg.init(b.build());
    return kg.generateKey();
  }

  private void escribir(String nombre, byte[] bytes) throws IOException {
    // This truncates any existing file; only registrarApertura appends.
    try (FileOutputStream out = new FileOutputStream(new File(dir, nombre))) {
      out.write(bytes);
    }
  }

  /** Minúsculas hex, un par de dígitos por byte. */
  static String aHex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    // Bytes are formatted as unsigned, so {0x0a, -1} becomes "0aff".
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }
}
