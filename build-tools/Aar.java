// Build step, run by exec-maven-plugin in generate-sources (java build-tools/Aar.java <basedir> <framework-res.apk>).
// Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to target/aar
// (classes into target/classes, test-only ones into target/test-classes), merges their manifests into the
// app's, and runs Debian's aapt for R (the app's and each library's) and the resources file Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Every helper is static, and all working state lives in locals of main, which runs its steps top
 * to bottom once per build.
 */
public class Aar {
    /**
     * android: namespace. getAttributeNS finds attributes in it only because parse builds
     * namespace-aware documents.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * tools: namespace. strip removes attributes in it and any attribute whose value is this URI,
     * such as the xmlns:tools declaration.
     */
    static final String TOOLS = "http://schemas.android.com/tools";

    /**
     * args[0] is the project folder and args[1] the framework resource APK given to aapt as -I.
     * The class cleanup runs every time, the rest only when the stamp is out of date.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), t = base.resolve("target");
        // kotlinc and both javac passes rebuild the app and its tests each time: drop its old classes (and the stand-ins' Java outputs)
        // so nothing stale stays and Dagger always runs again.
        deleteTree(t.resolve("classes/com/ellevik"));
        deleteTree(t.resolve("test-classes/com/ellevik"));
        // A .java file's folder relative to stubs names its class folder. For example,
        // stubs/a/b/Foo.java clears target/classes/a/b/Foo.class and nested ones like
        // Foo$Bar.class, but not FooBar.class.
        if (Files.isDirectory(base.resolve("stubs"))) try (Stream<Path> s = Files.walk(base.resolve("stubs"))) {
            for (Path java : s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Path dir = t.resolve("classes").resolve(base.resolve("stubs").relativize(java.getParent()).toString());
                String name = java.getFileName().toString().replaceAll("\\.java$", "");
                if (Files.isDirectory(dir)) try (Stream<Path> c = Files.list(dir)) {
                    for (Path f : c.collect(Collectors.toList()))
                        if (f.getFileName().toString().equals(name + ".class") || f.getFileName().toString().startsWith(name + "$")) Files.delete(f);
                }
            }
        }
        Path stamp = t.resolve("aar/.stamp");
        // The stamp must be newer than every file and folder under these inputs. newest gives 0
        // when none of them exist, and then any stamp skips the work.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() > newest(base.resolve("pom.xml"),
                base.resolve("src/main/res"), base.resolve("src/main/assets"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("build-tools"))) return;

        // An AAR in aar/all whose name is not in this set has its classes unpacked into
        // test-classes.
        Set<String> mainAars = list(t.resolve("aar/main")).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        String manifestText = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // (?s) lets the match cross lines, and the lazy prefix stops at the first package
        // attribute, so <manifest package="a.b"> yields a.b.
        String appPkg = manifestText.replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1");
        Document app = parse(manifestText);
        Element appEl = (Element) app.getElementsByTagName("application").item(0);
        // Filled from the AARs first and from src/main/assets afterwards, so an app file
        // overwrites a library file at the same path.
        Path assets = t.resolve("aar-assets");
        List<String> res = new ArrayList<>();
        Set<String> pkgs = new TreeSet<>();
        for (Path aar : list(t.resolve("aar/all"))) {
            String file = aar.getFileName().toString();
            Path dir = t.resolve("aar-x/" + file.replaceAll("\\.aar$", ""));
            Path classes = t.resolve(mainAars.contains(file) ? "classes" : "test-classes");
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Bundled jars are unpacked as loose classes, and a later jar overwrites a
                    // class file of the same name.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(z.getInputStream(e), classes);
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        // substring(7) drops assets/, so assets/fonts/a.ttf lands at
                        // aar-assets/fonts/a.ttf. Res files, the manifest and R.txt keep their
                        // paths under dir.
                        Path to = n.startsWith("assets/") ? assets.resolve(n.substring(7)) : dir.resolve(n);
                        Files.createDirectories(to.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt 1 knows no <id> tag, and Debian's framework-res (API 29) has no android:lStar.
                            b = new String(b, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(to, b);
                    }
                }
            }
            Path rtxt = dir.resolve("R.txt");
            if (Files.isDirectory(dir.resolve("res"))) res.add(dir.resolve("res").toString());
            // An AAR without a manifest still contributes classes, res and assets, but it is not
            // merged and gets no R of its own.
            if (!Files.exists(dir.resolve("AndroidManifest.xml"))) continue;
            // The placeholder becomes the app package before parsing, so values built from it name
            // this app.
            Document lib = parse(Files.readString(dir.resolve("AndroidManifest.xml")).replace("${applicationId}", appPkg));
            String pkg = lib.getDocumentElement().getAttribute("package");
            // A library package gets an R class only if its R.txt has content and the package is
            // not the app's own.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !pkg.equals(appPkg)) pkgs.add(pkg);
            merge(app, appEl, lib.getDocumentElement(), pkg);
        }
        Path merged = t.resolve("AndroidManifest.xml");
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter xml = new StringWriter();
        tr.transform(new DOMSource(app), new StreamResult(xml));
        // Indenting adds whitespace-only lines beside the whitespace kept from parsing. The regex
        // folds any run of such lines into one line break.
        Files.writeString(merged, xml.toString().replaceAll("\n\\s*\n", "\n"));

        if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);
        Path gen = t.resolve("generated-sources/r"), apk = t.resolve("resources.ap_");
        // Cleared first so that R files of packages no longer present do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -f overwrites and -m puts R.java in package folders under -J. --auto-add-overlay lets
        // later -S folders add resources the first one lacks, and the first -S match wins, so the
        // app's res, listed first, overrides the libraries'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", args[1], "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (String r : res) cmd.addAll(List.of("-S", r));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // Colon-separated, e.g. a.b:x.y. aapt also writes an R.java with the same ids for each of
        // these packages.
        if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failure throws before the config and the stamp are written, so the next build repeats
        // every step.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads exactly these keys from the test class path.
        Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + appPkg + "\n");
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, "");
    }

    // Adds a library's permissions and <application> children to the app manifest (same component: its children merged).
    static void merge(Document app, Element appEl, Element lib, String pkg) {
        // Only direct children of the library root are read, and tags other than the permission
        // tags and application are ignored.
        for (Element e : children(lib)) {
            String tag = e.getTagName();
            if (tag.equals("uses-permission") || tag.equals("permission")) {
                // Matched by tag and the raw android:name. A new permission goes in before
                // <application>.
                if (find(app.getDocumentElement(), tag, e.getAttributeNS(ANDROID, "name")) == null)
                    app.getDocumentElement().insertBefore(clean(app, e, pkg), appEl);
            } else if (tag.equals("application")) {
                for (Element c : children(e)) {
                    if ("remove".equals(c.getAttributeNS(TOOLS, "node"))) continue;
                    // Relative names are expanded first, so .Svc in package a.b matches an app
                    // entry named a.b.Svc.
                    Element have = find(appEl, c.getTagName(), absolute(c.getAttributeNS(ANDROID, "name"), pkg));
                    if (have == null) { appEl.appendChild(clean(app, c, pkg)); continue; }
                    // For a component the app already has, only children with a new pair of tag
                    // and name are added. A child without android:name counts as having the empty
                    // name.
                    for (Element m : children(c))
                        if (find(have, m.getTagName(), m.getAttributeNS(ANDROID, "name")) == null) have.appendChild(clean(app, m, pkg));
                }
            }
        }
    }

    static Element clean(Document app, Element e, String pkg) {
        Element c = (Element) app.importNode(e, true);
        strip(c, pkg);
        return c;
    }

    static void strip(Element e, String pkg) {
        NamedNodeMap at = e.getAttributes();
        // Runs backwards because removing from the live attribute map shifts the later indexes.
        for (int i = at.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) at.item(i);
            if (TOOLS.equals(a.getNamespaceURI()) || TOOLS.equals(a.getValue())) e.removeAttributeNode(a);
        }
        if (e.hasAttributeNS(ANDROID, "name")) e.setAttributeNS(ANDROID, "android:name", absolute(e.getAttributeNS(ANDROID, "name"), pkg));
        for (Element c : children(e)) strip(c, pkg);
    }

    static String absolute(String name, String pkg) {
        // .Svc with package a.b gives a.b.Svc, while a.b.Svc and Svc come back unchanged.
        return name.startsWith(".") ? pkg + name : name;
    }

    static Element find(Element parent, String tag, String name) {
        for (Element c : children(parent))
            if (c.getTagName().equals(tag) && c.getAttributeNS(ANDROID, "name").equals(name)) return c;
        return null;
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Collects element children only into a new list, so the result does not change when the
        // parent changes later.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static void unjar(InputStream in, Path to) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Module descriptors, multi-release copies, the jar manifest and signature files such
            // as META-INF/CERT.SF are skipped, so no jar's metadata lands among the shared
            // classes.
            if (e.isDirectory() || n.equals("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path p = to.resolve(n);
            Files.createDirectories(p.getParent());
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorted by path, so AARs are handled in the same order on every build. A missing folder
        // gives an empty list.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static long newest(Path... paths) throws IOException {
        long m = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) { for (Path q : s.collect(Collectors.toList())) m = Math.max(m, Files.getLastModifiedTime(q).toMillis()); }
        }
        return m;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                Files.createDirectories(q.getParent());
                Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Reverse order lists children before their parents, e.g. a/b/c, a/b, a, so each folder is
        // empty when it is deleted.
        try (Stream<Path> s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }
}
