/*
 * Stand-in for the device keystore, which only a phone has: a JCA provider named "AndroidKeyStore"
 * with just what MainActivity.storeKey() calls. Its KeyStore keeps secret-key entries by alias for
 * the life of the process; its AES KeyGenerator takes a KeyGenParameterSpec and stores the key it
 * makes under the spec's alias. Tests add it with Security.addProvider(new AndroidKeyStore()).
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

public class AndroidKeyStore extends Provider {

  /**
   * Keys live only in this static map for the life of the JVM, unlike the device keystore, which
   * keeps them across process restarts.
   */
  static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) { spec = (KeyGenParameterSpec) params; }
    @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }

    @Override protected SecretKey engineGenerateKey() {
      byte[] b = new byte[spec.getKeySize() / 8];
      random.nextBytes(b);
      // A plain SecretKeySpec whose bytes can be read, and the spec's purposes and block modes are
      // ignored; device keystore keys give no raw bytes and enforce those settings.
      SecretKey k = new SecretKeySpec(b, "AES");
      keys.put(spec.getKeystoreAlias(), k);
      return k;
    }
  }

  public static class Store extends KeyStoreSpi {
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      SecretKey k = keys.get(alias);
      return k == null ? null : new KeyStore.SecretKeyEntry(k);
    }
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public void engineLoad(InputStream in, char[] password) {}
    // Nothing below is called: this store holds no certificates and is never written out.
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
  }
}
