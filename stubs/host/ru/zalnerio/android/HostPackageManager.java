// Host side, not product code: a stand-in for the phone's package manager where Robolectric's falls
// short (a device part). Registered with shadows= in src/test/resources/robolectric.properties, it
// keeps Robolectric's ShadowApplicationPackageManager and reads a package file as the phone does:
// getPackageArchiveInfo takes the package name, versionName and versionCode from the package's
// binary manifest through the framework's own parser with the signing flags left out (its signature
// check cannot run under Robolectric), and the signer from the package's JAR (v1) signature,
// verified by the JDK: every entry read, each entry outside META-INF signed by the same one
// certificate. A package that fails verification gets no signer. installed() gives the installed
// app its signer (Host calls it with the release certificate).
package ru.zalnerio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNING = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        Signature signer = info == null || (flags & SIGNING) == 0 ? null : signer(new File(path));
        if (signer != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = new Signature[] {signer};
        if (signer != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signing(signer);
        return info;
    }

    /** The one certificate that signs every entry outside META-INF, or null when the package does not verify. */
    static Signature signer(File apk) {
        try (JarFile jar = new JarFile(apk, true)) {
            Certificate one = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Reading an entry to its end checks its digest (a mismatch throws a SecurityException) and sets its signers.
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length != 1) return null;
                Certificate certificate = signers[0].getSignerCertPath().getCertificates().get(0);
                if (one != null && !one.equals(certificate)) return null;
                one = certificate;
            }
            return one == null ? null : new Signature(one.getEncoded());
        } catch (Exception unverified) {
            return null;
        }
    }

    /** Robolectric's SigningInfo keeps the signers in its shadow. */
    private static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** The phone's copy of the app is signed: the installed package carries that certificate. */
    static void installed(Context context, Certificate certificate) throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing(new Signature(certificate.getEncoded()));
    }
}
