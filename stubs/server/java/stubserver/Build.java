// Stand-in part: what the replacement servers (stubs/) make at start with JDK tools and
// Debian's aapt: the self-signed certificate of the HTTPS update server (keytool) with a trust
// store for clients, and the tiny signed APKs of the catalogue (aapt + jdk.security.jarsigner).
// Everything goes to the work dir (see dir()) and is reused while valid.
package stubserver;

import jdk.security.jarsigner.JarSigner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

final class Build {
    static final char[] PASS = "changeit".toCharArray();

    /** One APK of the catalogue: what its manifest says, and the served bytes. */
    static final class Apk {
        String name, pkg, vname, file, md5;
        int vcode;
        byte[] bytes;
    }

    /** -Dstubserver.dir, else the folder of a -Djavax.net.ssl.trustStore=.../stub-truststore.jks, else target. */
    static Path dir() {
        String d = System.getProperty("stubserver.dir"), ts = System.getProperty("javax.net.ssl.trustStore", "");
        if (d == null) d = ts.endsWith("stub-truststore.jks") ? Paths.get(ts).toAbsolutePath().getParent().toString() : "target";
        return Paths.get(d).toAbsolutePath();
    }

    static Path keyStore() { return dir().resolve("stub-keystore.p12"); }

    static Path trustStore() { return dir().resolve("stub-truststore.jks"); }

    /** TLS context for the HTTPS listener; makes the key (SAN = every host name) and trust store if needed. */
    static synchronized SSLContext tls(List<String> hosts) throws Exception {
        Files.createDirectories(dir());
        Path ks = keyStore(), hostsFile = dir().resolve("stub-keystore.hosts");
        String san = "SAN=dns:" + String.join(",dns:", hosts);
        boolean fresh = Files.exists(ks) && Files.exists(trustStore()) && Files.exists(hostsFile)
                && Files.readString(hostsFile).equals(san);
        if (!fresh) {
            Files.deleteIfExists(ks);
            run(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + hosts.get(0) + ", O=WowSearch stub server", "-ext", san));
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("stub", load().getCertificate("stub"));
            try (OutputStream os = Files.newOutputStream(trustStore())) {
                trust.store(os, PASS);
            }
            Files.writeString(hostsFile, san);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(), PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore load() throws Exception {
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore())) {
            k.load(in, PASS);
        }
        return k;
    }

    private static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException(cmd.get(0) + " failed: " + out);
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** Builds (or reuses) every data/apk/NAME/AndroidManifest.xml as NAME_VCODE.apk; a failure only warns. */
    static synchronized Map<String, Apk> apks(Path apkDir) throws Exception {
        Map<String, Apk> out = new TreeMap<>();
        Path outDir = dir().resolve("stub-apk");
        Files.createDirectories(outDir);
        String aapt = System.getProperty("stubserver.aapt", "aapt");
        String framework = System.getProperty("stubserver.framework", "/usr/share/android-framework-res/framework-res.apk");
        File[] dirs = apkDir.toFile().listFiles(File::isDirectory);
        if (dirs == null) return out;
        for (File d : dirs) {
            Path manifest = d.toPath().resolve("AndroidManifest.xml");
            if (!Files.exists(manifest)) continue;
            String xml = Files.readString(manifest);
            Apk a = new Apk();
            a.name = d.getName();
            a.pkg = attr(xml, "package");
            a.vcode = Integer.parseInt(attr(xml, "android:versionCode"));
            a.vname = attr(xml, "android:versionName");
            a.file = a.name + "_" + a.vcode + ".apk";
            Path apk = outDir.resolve(a.file);
            try {
                if (!Files.exists(apk) || Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(manifest)) < 0
                        || Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(keyStore())) < 0) {
                    Path unsigned = outDir.resolve(a.name + ".unsigned.apk"), tmp = outDir.resolve(a.file + ".tmp");
                    run(List.of(aapt, "package", "-f", "-M", manifest.toString(), "-I", framework, "-F", unsigned.toString()));
                    KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) load().getEntry("stub", new KeyStore.PasswordProtection(PASS));
                    try (ZipFile in = new ZipFile(unsigned.toFile()); OutputStream os = Files.newOutputStream(tmp)) {
                        new JarSigner.Builder(key).signerName("STUB").build().sign(in, os);
                    }
                    Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(unsigned);
                }
                a.bytes = Files.readAllBytes(apk);
                a.md5 = md5(a.bytes);
                out.put(a.name, a);
            } catch (Exception e) {
                System.err.println("stubserver: cannot build APK " + a.name + " (needs Debian's aapt and " + framework + "): " + e);
            }
        }
        return out;
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
