// Build step, not app code: makes the device's framework for javac and Robolectric. It compiles
// the stand-ins under stubs/framework against android-all, copies android-all, adds to its classes
// the methods they lack and adds the classes it lacks.
// Usage: java -cp asm.jar:asm-tree.jar stubs/MergeFramework.java ANDROID_ALL_JAR STUBS_DIR OUT_JAR
import java.io.IOException;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.tools.ToolProvider;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class MergeFramework {
    public static void main(String[] args) throws IOException {
        Path androidAll = Path.of(args[0]), stubs = Path.of(args[1]), out = Path.of(args[2]);
        Path classes = Files.createDirectories(out.toAbsolutePath().resolveSibling("stub-classes"));
        List<String> sources;
        try (Stream<Path> walk = Files.walk(stubs)) {
            sources = walk.map(Path::toString).filter(s -> s.endsWith(".java")).collect(Collectors.toList());
        }
        List<String> javac = new ArrayList<>(List.of("-classpath", androidAll.toString(), "-d", classes.toString()));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            System.exit(1);
        }
        Files.copy(androidAll, out, StandardCopyOption.REPLACE_EXISTING);
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + out.toAbsolutePath().toUri()), Map.of());
             Stream<Path> walk = Files.walk(classes)) {
            for (Path stub : walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                Path entry = jar.getPath(classes.relativize(stub).toString());
                byte[] merged = Files.readAllBytes(stub);
                if (Files.exists(entry)) {
                    merged = addMissingMethods(Files.readAllBytes(entry), merged);
                } else {
                    Files.createDirectories(entry.getParent());
                }
                Files.write(entry, merged);
            }
        }
    }

    /** The framework class with each method of the stand-in that it has no method of that name and type for. */
    static byte[] addMissingMethods(byte[] framework, byte[] stub) {
        ClassNode target = read(framework);
        Set<String> have = target.methods.stream().map(m -> m.name + m.desc).collect(Collectors.toSet());
        for (MethodNode method : read(stub).methods) {
            if (!method.name.startsWith("<") && have.add(method.name + method.desc)) {
                target.methods.add(method);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        target.accept(writer);
        return writer.toByteArray();
    }

    static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }
}
