/*
 * Checks a certificate chain given as strings. Callers set an expected host name, add certificates
 * from the leaf outward with addCertificate, then call validate. validate parses and checks each
 * certificate through CertInfo, then confirms that each one is signed by the next, and finally
 * that the last one is signed by a root in the Android CA store. The first failing step's error
 * text becomes the validator's error message, and each call records its start time. clear resets
 * all state so the object can be reused.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public final class CertChainValidator {
  private static final String TAG = "aa";
  private String expectedName = "";
  private final List<CertInfo> certificates = new ArrayList<CertInfo>();
  private String errorMessage = "";
  /**
   * Holds -1 until validate runs, and clear sets it back to -1.
   */
  private long lastCheckTime = -1;

  /**
   * Wraps one certificate string. verify stores the parsed certificate and subject name that the
   * outer chain checks reuse, and error keeps the last failure text.
   */
  public static class CertInfo {
    public String certData;
    public boolean valid;
    public String subjectName;
    public Date startDate;
    public Date endDate;
    public String error;
    private X509Certificate x509Cert;

    public CertInfo(final String certData) {
      this.certData = certData;
    }

    public static boolean verify(final CertInfo cert, final String expect) {
      return cert.verify(expect);
    }

    /**
     * A certificate whose subject CN is the expected name only has to be inside its own validity
     * period. Any other certificate is accepted only if a CA store root signed it. A parse failure
     * leaves x509Cert null.
     */
    private boolean verify(final String expect) {
      X509Certificate x509 = null;
      try {
        x509 = parseCertificate(certData);
      }
      catch (CertificateException ex) {
        error = ex.getLocalizedMessage();
      }

      if(x509 == null) return false;

      x509Cert = x509;
      subjectName = x509.getSubjectDN().getName();

      if(hasCommonName(x509, expect)) {
        try{
          x509.checkValidity();
          return true;
        }
        catch (CertificateExpiredException ex) {
          error = "Expired";
        }
        catch (CertificateNotYetValidException ex) {
          error = "Not yet valid";
        }
        return false;
      }

      return verifyAgainstCaStore(x509);
    }

    /** True when a CN of the subject is the expected name itself; an empty name matches none. */
    private static boolean hasCommonName(final X509Certificate x509, final String expect) {
      if (TextUtils.isEmpty(expect)) return false;
      // The lookbehind keeps escaped commas inside a value, so 'CN=host,O=A\, B' splits into
      // 'CN=host' and 'O=A\, B'. The match ignores case, so a CN of HOST matches host.
      for (String part : x509.getSubjectX500Principal().getName().split("(?<!\\\\),")) {
        if (part.equalsIgnoreCase("CN=" + expect)) return true;
      }
      return false;
    }

    private static boolean isIssuedBy(final CertInfo cert, final CertInfo issuer) {
      if (cert.x509Cert == null || issuer.x509Cert == null) return false;
      // Whole X.500 principals are compared, so the issuer must equal the next certificate's
      // subject exactly before the signature is checked.
      if (!cert.x509Cert.getIssuerX500Principal().equals(issuer.x509Cert.getSubjectX500Principal())) {
        cert.error = "Issuer mismatch";
        return false;
      }
      try {
        // A bad signature or unusable key throws here, and the catch turns it into false with the
        // exception text.
        cert.x509Cert.verify(issuer.x509Cert.getPublicKey());
        return true;
      }
      catch (Exception ex) {
        cert.error = ex.getLocalizedMessage();
        return false;
      }
    }

    private static boolean isRootedInCaStore(final CertInfo cert) {
      return cert.x509Cert != null && cert.verifyAgainstCaStore(cert.x509Cert);
    }

    private boolean verifyAgainstCaStore(final X509Certificate x509) {
      KeyStore keyStore;

      try {
        keyStore = KeyStore.getInstance("AndroidCAStore");
        if (keyStore != null) {
          // AndroidCAStore must be loaded with null arguments before its aliases can be listed.
          keyStore.load(null, null);
          Enumeration<String> aliases = keyStore.aliases();
          while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate rootCert = (X509Certificate) keyStore.getCertificate(alias);
            try {
              // A root whose key does not verify this signature throws into the catch below. A
              // root that verifies but whose issuer name differs is skipped with no error set.
              x509.verify(rootCert.getPublicKey());
              if(rootCert.getIssuerDN().getName().equals(x509.getIssuerDN().getName())){
                try{
                  // The first matching root decides the result, and it is the root's validity
                  // period that is checked here, not the certificate's.
                  rootCert.checkValidity();
                  return true;
                }
                catch (CertificateExpiredException ex) {
                  error = "Expired";
                }
                catch (CertificateNotYetValidException ex) {
                  error = "Not yet valid";
                }
                return false;
              }
            }
            catch (Exception ex) {//note: errors during this loop only get recorded, the loop goes on.
              error = ex.getLocalizedMessage();
            }
          }
        }
      }
      catch (Exception ex) {
        error = ex.getLocalizedMessage();
      }

      // Reached when no root matched, leaving error with whatever text was last recorded.
      return false;
    }

    private X509Certificate parseCertificate(final String data) throws CertificateException{
      CertificateFactory certFactory = CertificateFactory.getInstance("X509");
      // getBytes uses the platform default charset, which suits PEM text. An X.509
      // CertificateFactory accepts PEM or DER bytes.
      InputStream in = new ByteArrayInputStream(data.getBytes());
      X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
      return cert;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("CertInfo{")
          .append("isValid[").append(valid).append("]")
          .append(", startDate[").append(startDate == null ? null : DeviceUtils.formatTimestamp("dd/MMM/yyyy HH:mm", startDate.getTime())).append("]")
          .append(", endDate[").append(endDate == null ? null : DeviceUtils.formatTimestamp("dd/MMM/yyyy HH:mm", endDate.getTime())).append("]")
          .append(", dataLen[").append(certData.length()).append("]")
          .append(", CertName[").append(subjectName).append("]");
      if(!TextUtils.isEmpty(error)){
        sb.append(", error[").append(error).append("]");
      }
      sb.append("}");

      return sb.toString();
    }
  }

  public String getExpectedName() {
    return expectedName;
  }

  public void setExpectedName(String expectedName) {
    this.expectedName = expectedName;
  }

  public void clear() {
    expectedName = "";
    certificates.clear();
    errorMessage = "";
    lastCheckTime = -1;
  }

  public void addCertificate(final String cert) {
    certificates.add(new CertInfo(cert));
  }

  /**
   * validate can copy a null error from a CertInfo whose failing path set none, so null is
   * reported as an empty string.
   */
  public String getErrorMessage() {
    return errorMessage == null ? "" : errorMessage;
  }

  public long getLastCheckTime() {
    return this.lastCheckTime;
  }

  public boolean validate() {
    errorMessage = "";
    this.lastCheckTime = System.currentTimeMillis();
    try {
      // A leaf and at least one issuer are needed, because the pair loop below compares
      // neighbouring entries.
      if (certificates.size() < 2) {
        errorMessage = "More cert required";
        return false;
      }

      // Every certificate is parsed here. The later steps rely on each x509Cert being set, which
      // holds only after this loop has passed them all.
      for (int i = 0; i < certificates.size(); ++i) {
        CertInfo info = certificates.get(i);
        if (!CertInfo.verify(info, expectedName)) {
          errorMessage = info.error;
          return false;
        }
      }

      // Entry i must be signed by entry i+1. For [leaf, intermediate, top], this checks leaf
      // against intermediate, then intermediate against top.
      for (int i = 0; i + 1 < certificates.size(); ++i) {
        CertInfo info = certificates.get(i);
        if (!CertInfo.isIssuedBy(info, certificates.get(i + 1))) {
          errorMessage = info.error;
          return false;
        }
      }

      // Only the last entry is checked against the device CA store. The pair checks link every
      // earlier entry to it.
      CertInfo last = certificates.get(certificates.size() - 1);
      if (!CertInfo.isRootedInCaStore(last)) {
        errorMessage = last.error;
        return false;
      }
      return true;
    }
    catch (Exception ignored) {
      errorMessage = "Unknown error";
    }

    return false;
  }

  @Override
  public String toString() {
    return "";
  }
}
