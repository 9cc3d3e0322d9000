import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven puts no AAR on a class path: this unzips each AAR's classes.jar into the main classes
 * (the test-only ones into the test classes) and each main AAR's res/ into aarDir/artifactId/res.
 * Arguments: mainAars testAars classesDir testClassesDir aarDir.
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        List<String> main = Arrays.asList(args[0].split(File.pathSeparator));
        for (String aar : args[1].split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            boolean isMain = main.contains(aar);
            String name = new File(aar).getName().replaceAll("-[0-9][^-]*\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().equals("classes.jar")) {
                        unzip(zip.getInputStream(e), Path.of(args[isMain ? 2 : 3]));
                    } else if (isMain && e.getName().startsWith("res/") && !e.isDirectory()) {
                        copy(zip.getInputStream(e), Path.of(args[4], name, e.getName()));
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path dir) throws Exception {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (!e.isDirectory()) copy(jar, dir.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
