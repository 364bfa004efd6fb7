import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build helper for using Android AARs from a plain Maven build (run by the pom with exec/antrun).
 *
 * <pre>java build-tools/AarTool.java JARS_DIR R_SRC_DIR AAR_PATH_LIST</pre>
 *
 * For every .aar in AAR_PATH_LIST (joined with the platform path separator):
 * <ul>
 *   <li>writes its classes.jar (merged with any libs/*.jar inside) to JARS_DIR/&lt;aar file
 *       name&gt;.jar (".aar" replaced by ".jar"), so the pom can compute the jar paths from the
 *       aar paths;</li>
 *   <li>reads its R.txt and AndroidManifest.xml package and writes R.java for that package into
 *       R_SRC_DIR. An AAR's R.txt only has 0x0 placeholders; here every (type, name) gets one
 *       distinct app-style id 0x7fTTEEEE, shared by all packages, like a merged app R.</li>
 * </ul>
 */
public final class AarTool {
    private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern LINE = Pattern.compile("^(int(?:\\[\\])?)\\s+(\\w+)\\s+(\\w+)\\s+(.*)$");

    /** One R.txt line. */
    private record Entry(boolean array, String type, String name, String value) {}

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: AarTool JARS_DIR R_SRC_DIR AAR_PATH_LIST");
            System.exit(2);
        }
        Path jarsDir = Paths.get(args[0]);
        Path rDir = Paths.get(args[1]);
        Files.createDirectories(jarsDir);
        if (Files.exists(rDir)) { // drop R classes of AARs that are gone
            try (var walk = Files.walk(rDir)) {
                for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
        Files.createDirectories(rDir);

        Map<String, List<Entry>> byPackage = new TreeMap<>();
        for (String item : args[2].split(java.io.File.pathSeparator)) {
            if (item.isBlank() || !item.endsWith(".aar")) {
                continue;
            }
            Path aar = Paths.get(item);
            String jarName = aar.getFileName().toString().replaceAll("\\.aar$", ".jar");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                writeJar(zip, jarsDir.resolve(jarName));
                String pkg = manifestPackage(zip);
                ZipEntry rTxt = zip.getEntry("R.txt");
                if (pkg != null && rTxt != null) {
                    List<Entry> entries = byPackage.computeIfAbsent(pkg, k -> new ArrayList<>());
                    String text = new String(zip.getInputStream(rTxt).readAllBytes(), StandardCharsets.UTF_8);
                    for (String line : text.split("\\R")) {
                        Matcher m = LINE.matcher(line.trim());
                        if (m.matches()) {
                            entries.add(new Entry(m.group(1).equals("int[]"), m.group(2), m.group(3), m.group(4).trim()));
                        }
                    }
                }
            }
        }

        // Distinct ids: type byte by sorted type name, entry index by sorted name.
        Map<String, TreeSet<String>> names = new TreeMap<>();
        for (List<Entry> entries : byPackage.values()) {
            for (Entry e : entries) {
                if (!e.type().equals("styleable")) {
                    names.computeIfAbsent(e.type(), k -> new TreeSet<>()).add(e.name());
                }
            }
        }
        Map<String, Map<String, Integer>> ids = new TreeMap<>();
        int typeIndex = 1;
        for (Map.Entry<String, TreeSet<String>> type : names.entrySet()) {
            Map<String, Integer> idOf = new TreeMap<>();
            int entryIndex = 0;
            for (String name : type.getValue()) {
                idOf.put(name, 0x7f000000 | (typeIndex << 16) | entryIndex++);
            }
            ids.put(type.getKey(), idOf);
            typeIndex++;
        }

        int files = 0;
        for (Map.Entry<String, List<Entry>> pkg : byPackage.entrySet()) {
            writeR(rDir, pkg.getKey(), pkg.getValue(), ids);
            files++;
        }
        System.out.println("AarTool: " + files + " R classes in " + rDir + ", classes.jar of AARs in " + jarsDir);
    }

    private static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
        if (manifest == null) {
            return null;
        }
        String xml = new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = PACKAGE.matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** classes.jar of the AAR, merged with any libs/*.jar it bundles, as one jar. */
    private static void writeJar(ZipFile aar, Path target) throws IOException {
        List<ZipEntry> inner = new ArrayList<>();
        ZipEntry classes = aar.getEntry("classes.jar");
        if (classes != null) {
            inner.add(classes);
        }
        aar.stream()
            .filter(e -> e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))
            .forEach(inner::add);
        java.util.Set<String> seen = new java.util.HashSet<>();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry jar : inner) {
                try (ZipInputStream in = new ZipInputStream(aar.getInputStream(jar))) {
                    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                        if (seen.add(e.getName())) {
                            out.putNextEntry(new ZipEntry(e.getName()));
                            in.transferTo(out);
                            out.closeEntry();
                        }
                    }
                }
            }
            if (seen.isEmpty()) {
                out.putNextEntry(new ZipEntry("META-INF/"));
                out.closeEntry();
            }
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void writeR(Path rDir, String pkg, List<Entry> entries, Map<String, Map<String, Integer>> ids)
            throws IOException {
        Map<String, Map<String, String>> byType = new TreeMap<>();
        Map<String, Entry> arrays = new TreeMap<>();
        Map<String, Map<Integer, String>> arrayChildren = new TreeMap<>();
        for (Entry e : entries) {
            if (e.type().equals("styleable") && e.array()) {
                arrays.put(e.name(), e);
            }
        }
        for (Entry e : entries) {
            Map<String, String> fields = byType.computeIfAbsent(e.type(), k -> new TreeMap<>());
            if (e.type().equals("styleable")) {
                if (!e.array()) {
                    fields.put(e.name(), "int " + e.name() + " = " + e.value());
                    String owner = arrays.keySet().stream()
                        .filter(a -> e.name().startsWith(a + "_"))
                        .max((x, y) -> Integer.compare(x.length(), y.length()))
                        .orElse(null);
                    if (owner != null) {
                        arrayChildren.computeIfAbsent(owner, k -> new TreeMap<>())
                            .put(Integer.decode(e.value()), e.name().substring(owner.length() + 1));
                    }
                }
            } else {
                fields.put(e.name(), "int " + e.name() + " = 0x" + Integer.toHexString(ids.get(e.type()).get(e.name())));
            }
        }
        Map<String, Integer> attrIds = ids.getOrDefault("attr", Map.of());
        for (Entry array : arrays.values()) {
            String body = array.value().replaceAll("[{}\\s]", "");
            String[] literal = body.isEmpty() ? new String[0] : body.split(",");
            Map<Integer, String> children = arrayChildren.getOrDefault(array.name(), Map.of());
            List<String> values = new ArrayList<>();
            for (int i = 0; i < literal.length; i++) {
                String attr = children.get(i);
                Integer mapped = attr == null || attr.startsWith("android_") ? null : attrIds.get(attr);
                values.add(mapped != null ? "0x" + Integer.toHexString(mapped) : literal[i]);
            }
            byType.get("styleable").put(array.name(), "int[] " + array.name() + " = { " + String.join(", ", values) + " }");
        }

        StringBuilder src = new StringBuilder();
        src.append("// Generated by build-tools/AarTool.java from the AAR's R.txt. Do not edit.\n");
        src.append("package ").append(pkg).append(";\n\n");
        src.append("public final class R {\n    private R() {}\n");
        for (Map.Entry<String, Map<String, String>> type : byType.entrySet()) {
            src.append("\n    public static final class ").append(type.getKey()).append(" {\n");
            src.append("        private ").append(type.getKey()).append("() {}\n");
            for (String field : type.getValue().values()) {
                src.append("        public static ").append(field).append(";\n");
            }
            src.append("    }\n");
        }
        src.append("}\n");
        Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.toString(), StandardCharsets.UTF_8);
    }
}
