/*
 * Takes five positional arguments, lists the .aar files in target/aars in sorted order and unzips
 * each into its own folder under aars-unpacked. Every jar inside an aar is then extracted into the
 * one shared classes directory. Each aar's res folder is added as an extra -S input, and each
 * library with a non-empty R.txt has its package added. A single aapt run then builds R and the
 * resource apk, and the properties file that points at them is written last.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AndroidX and library aars that
 * maven-dependency-plugin copied to target/aars, puts their classes into target/classes, runs
 * Debian's aapt over the app's and the libraries' resources to make R, and writes Robolectric's
 * test_config.properties.
 *
 * Arguments: targetDir manifest resDir framework-res.apk appPackage
 */
public class PrepareAndroid {

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        // Made absolute because the same path is written into the properties file, which is read
        // later from another working directory.
        Path manifest = Paths.get(args[1]).toAbsolutePath();
        Path res = Paths.get(args[2]);
        String frameworkRes = args[3];
        String appPackage = args[4];

        Path unpacked = target.resolve("aars-unpacked");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);

        // -f overwrites earlier output, -m places R.java in package folders under -J, and
        // --auto-add-overlay lets the library -S folders add resources the app's res lacks. The
        // app's res is the first -S, and in aapt the leftmost match takes precedence.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", res.toString()));
        List<String> packages = new ArrayList<>();

        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of unpacking and of the -S list from run to run. Since unzip
            // replaces existing files, a class found in two jars ends up as the copy from the aar
            // that sorts later.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // For example, core-1.0.aar unpacks into aars-unpacked/core-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(Files.newInputStream(aar), dir);
            for (Path jar : jarsOf(dir)) {
                unzip(Files.newInputStream(jar), classes);
            }
            Path aarRes = dir.resolve("res");
            if (Files.isDirectory(aarRes)) {
                // The values files are rewritten in place in the unpacked copy, before aapt reads
                // them.
                fixIdShorthand(aarRes);
                command.add("-S");
                command.add(aarRes.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only libraries that ship symbols get an R class in their own package. The package
            // comes from the first package="..." in the aar's manifest, and a package already in
            // the list is not added again.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // The names are joined with colons, for example "androidx.core:androidx.appcompat". -I
        // links against the framework apk, and -F writes the resource apk that the properties file
        // names below.
        command.addAll(List.of("-I", frameworkRes, "-J", rDir.toString(),
                "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the Maven log, and a non-zero exit stops the build step
        // with an exception.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Placed under test-classes so the file is on the test classpath at the resource path
        // Robolectric loads it from.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    private static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // Gives classes.jar first, then every jar in libs; an aar with neither yields an empty
        // list.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /** aapt1 does not know aapt2's {@code <id name="x"/>} form in values files. */
    private static void fixIdShorthand(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files whose folder name starts with values count, so values-v21 is
            // included and layout is not. For example, <id name="foo"/> becomes <item type="id"
            // name="foo"/>.
            for (Path xml : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(xml);
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Files with no match are not rewritten.
                if (!fixed.equals(text)) Files.writeString(xml, fixed);
            }
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // normalize folds "..", so an entry such as ../x resolves outside dir and fails
                // the startsWith test below.
                Path out = dir.resolve(e.getName()).normalize();
                // Skips entries that land outside dir, directory entries and anything under
                // META-INF, so no META-INF file reaches the classes directory. Parent folders are
                // created on demand instead.
                if (!out.startsWith(dir) || e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, because the zip stream ends each read at
                // the entry boundary.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
