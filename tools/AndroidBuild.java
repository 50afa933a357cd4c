// The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
// unpacks the AARs' classes into the class output folders, links the app's and the libraries' resources
// with Debian's aapt into target/app.apk, checks aapt's ids against the committed R.java, compiles an R
// class for each library package, and writes Robolectric's test_config.properties.
// Usage: java tools/AndroidBuild.java <basedir> <builddir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.briveno.crm";

    public static void main(String[] args) throws Exception {
        // Both paths are made absolute so that every path written later into the aapt command and
        // the properties file works no matter where the process runs.
        Path base = Paths.get(args[0]).toAbsolutePath(), build = Paths.get(args[1]).toAbsolutePath();
        Path main = base.resolve("src/main");
        // aars-test.txt is read as the full list to unpack. aars-main.txt only decides which class
        // output folder each AAR goes to.
        List<String> mainAars = list(build.resolve("aars-main.txt")), allAars = list(build.resolve("aars-test.txt"));
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        List<Path> libs = new ArrayList<>();
        for (String aar : allAars) {
            Path dir = unpack(Paths.get(aar), build.resolve("aars"));
            // AARs on the main list go to classes, and the rest go to test-classes. The main code
            // is then built against only its own libraries.
            Path out = mainAars.contains(aar) ? classes : testClasses;
            if (Files.exists(dir.resolve("classes.jar"))) extract(dir.resolve("classes.jar"), out);
            Path jars = dir.resolve("libs");
            // Jars bundled in the AAR's libs folder go to the same output folder as its
            // classes.jar.
            if (Files.isDirectory(jars)) try (var s = Files.list(jars)) {
                for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).toList()) extract(jar, out);
            }
            libs.add(dir);
        }

        Path gen = build.resolve("aapt-gen");
        Files.createDirectories(gen);
        Path manifest = build.resolve("aapt-manifest/AndroidManifest.xml");
        Files.createDirectories(manifest.getParent());
        // aapt gets a rewritten copy of the manifest. The untouched original is still the one
        // named in test_config.properties.
        Files.writeString(manifest, api29(Files.readString(main.resolve("AndroidManifest.xml"))));
        // --auto-add-overlay lets the library -S folders add resources the app does not have. -J
        // and --output-text-symbols both point at aapt-gen, which is where R.txt is read from
        // below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK,
                "-F", build.resolve("app.apk").toString(), "-J", gen.toString(),
                "--custom-package", APP_PACKAGE, "--output-text-symbols", gen.toString(),
                "-S", main.resolve("res").toString()));
        for (Path lib : libs) {
            Path res = fixedRes(lib);
            if (res != null) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        if (Files.isDirectory(main.resolve("assets"))) { cmd.add("-A"); cmd.add(main.resolve("assets").toString()); }
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String[]> ids = new HashMap<>();
        // Each R.txt line is "type class name value". For example, "int drawable icon 0x7f020000"
        // is stored under the key "drawable icon" as {"int", "0x7f020000"}.
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], new String[]{p[0], p[3]});
        }
        checkCommittedR(main.resolve("java/com/briveno/crm/R.java"), ids);

        Path rSources = build.resolve("library-r");
        List<File> sources = new ArrayList<>();
        Set<String> seen = new HashSet<>(Set.of(APP_PACKAGE));
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            // A library is skipped when it has no package, when its R.txt is missing or empty, or
            // when its package was already handled. Because seen starts with the app package, a
            // library sharing that package never gets its own R.
            if (pkg == null || !Files.exists(rTxt) || Files.size(rTxt) == 0 || !seen.add(pkg)) continue;
            sources.add(libraryR(pkg, Files.readAllLines(rTxt), ids, rSources).toFile());
        }
        // The library R classes are compiled straight into classes, next to the unpacked library
        // code that refers to them.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, files, null, List.of("--release", "17", "-d", classes.toString()), null,
                    files.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }

        // Robolectric looks up this file on the test classpath to find the manifest, the linked
        // resource APK and the R package.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + main.resolve("AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + build.resolve("app.apk") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    // aapt's framework-res (API 29) knows only these service types; Robolectric reads the full manifest.
    static String api29(String manifest) {
        // The pattern also takes the whitespace before the attribute. An attribute with no known
        // types can then be removed without leaving a gap.
        Matcher m = Pattern.compile("\\s*android:foregroundServiceType=\"([^\"]*)\"").matcher(manifest);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // Unknown types are dropped from the pipe-separated list. For example,
            // "phoneCall|microphone" becomes "phoneCall", and if nothing is left the attribute is
            // removed entirely.
            String known = Arrays.stream(m.group(1).split("\\|")).filter(t -> List.of("dataSync", "mediaPlayback",
                    "phoneCall", "location", "connectedDevice", "mediaProjection").contains(t)).reduce((a, b) -> a + "|" + b)
                    .map(t -> " android:foregroundServiceType=\"" + t + "\"").orElse("");
            // quoteReplacement keeps any $ or backslash in the rebuilt text from being read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(known));
        }
        return m.appendTail(out).toString();
    }

    static List<String> list(Path file) throws IOException {
        String text = Files.readString(file).trim();
        // Entries are joined with the platform path separator. A blank file gives an empty list
        // instead of one empty entry.
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    static Path unpack(Path aar, Path into) throws IOException {
        // Each AAR unpacks into its own folder named after the file, minus the .aar suffix.
        Path dir = into.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        // The .done marker is written only after a full unpack, so an interrupted unpack is redone
        // on the next build and a finished one is reused.
        if (Files.exists(dir.resolve(".done"))) return dir;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path target = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path would land outside the AAR's folder are skipped.
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The folder is created even for an AAR with no entries, so the marker can still be
        // written.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(".done"), "");
        return dir;
    }

    static void extract(Path jar, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // module-info.class is skipped, so jars unpacked into the same output folder do
                // not overwrite one another's module descriptor.
                if (e.isDirectory() || e.getName().equals("module-info.class")) continue;
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Debian's aapt 1 reads neither <id name=…/> in values nor android:lStar (its framework-res is API 29).
    static Path fixedRes(Path lib) throws IOException {
        Path res = lib.resolve("res"), fixed = lib.resolve("res-aapt");
        if (!Files.isDirectory(res)) return null;
        // An existing res-aapt folder from an earlier build is reused as is.
        if (Files.exists(fixed)) return fixed;
        try (var walk = Files.walk(res)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                Path target = fixed.resolve(res.relativize(p).toString());
                Files.createDirectories(target.getParent());
                // Non-XML files such as images are copied byte for byte. Only XML text is
                // rewritten.
                if (!p.toString().endsWith(".xml")) { Files.copy(p, target); continue; }
                // Each <id name="x"/> becomes <item type="id" name="x"/>. Every lStar attribute
                // declaration, style item and inline attribute is removed.
                String xml = Files.readString(p)
                        .replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                        .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                Files.writeString(target, xml);
            }
        }
        // If res held no regular files, res-aapt was never created, and the library adds no -S
        // folder.
        return Files.exists(fixed) ? fixed : null;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The package is the first package="…" match in the manifest text.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // The committed R.java stays the app's R: aapt (pinned by res/values/public.xml) must give the same ids.
    static void checkCommittedR(Path rJava, Map<String, String[]> ids) throws IOException {
        // type holds the nested class most recently opened in R.java, such as drawable. Each field
        // after it is looked up under that type.
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(line);
            if (!f.find()) continue;
            String[] aapt = ids.get(type + " " + f.group(1));
            // R.txt values are hex and R.java values are decimal, so Long.decode is used. For
            // example, 0x7f020000 decodes to 2130837504, which must equal the committed number.
            if (aapt == null || Long.decode(aapt[1]) != Long.parseLong(f.group(2)))
                throw new IllegalStateException("R." + type + "." + f.group(1) + " is " + f.group(2)
                        + " in R.java but " + (aapt == null ? "missing" : aapt[1]) + " in aapt's resources");
        }
    }

    /**
     * aapt numbered the library resources anew while linking. Each library's R therefore takes its
     * values from the app's ids, keeping its own R.txt value only for names that were not linked.
     */
    static Path libraryR(String pkg, List<String> rTxt, Map<String, String[]> ids, Path into) throws IOException {
        // A TreeMap writes the nested classes in a fixed, sorted order from one build to the next.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // For a styleable array, R.txt holds a braced list such as "{ 0x7f010000 }", so
            // "int[]" fields get "new int[]" put in front of it.
            String[] linked = ids.getOrDefault(p[1] + " " + p[2], new String[]{p[0], p[3]});
            types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static ").append(linked[0])
                    .append(' ').append(p[2]).append(" = ").append(linked[0].equals("int[]")
                            ? "new int[]" + linked[1] : linked[1]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n")
                .append(body).append("  }\n"));
        // The source goes under a folder path built from the package, as javac expects.
        Path file = into.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.append("}\n"));
        return file;
    }
}
