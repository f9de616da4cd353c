package runtime.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Utility class to determine whether an application has been signed with a debug certificate.
 */
public class SignatureUtils {

  /**
   * Subject carried by the standard Android debug certificate. A certificate counts as
   * debug-signed when its subject equals this principal.
   */
  public static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");

  /**
   * Verify if the application with the given context has been signed with the debug certificate.
   *
   * @param context Context for the application to verify.
   * @return {@code true} if signed with the debug certificate, {@code false} otherwise.
   */
  public static boolean isDebugSigned(Context context) {
    final PackageManager pm = context.getPackageManager();
    final String pkgName = context.getPackageName();
    boolean debugSigned = false;

    try {
      final PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
      final Signature[] signatures = info.signatures;

      final CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // Stops at the first matching certificate, so the result is true if any certificate matches.
      // An empty signature array leaves it false.
      for (int i = 0; i < signatures.length; i++) {
        X509Certificate cert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(signatures[i].toByteArray()));

        // Reassigned on every pass, which is why the loop must break on a match rather than run to
        // the end.
        debugSigned = cert.getSubjectX500Principal().equals(DEBUG_PRINCIPAL);
        if (debugSigned) {
          break;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // This should never happen for a installed application, but return false just in case.
      return false;
    } catch (CertificateException e) {
      // This should never happen for a installed application, but return false just in case.
      return false;
    }
    return debugSigned;
  }
}
