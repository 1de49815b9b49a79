/*
 * A build step that copies every .class entry of the jar named by the first argument into the
 * folder named by the second, keeping each entry's relative path. Each class is read, passed
 * through an ASM ClassRemapper that rewrites one package prefix, and written back out. Entries
 * that are not classes are not copied.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step: Glide 3.7.0 names android.support.v4.app's fragment classes; this writes its classes
 * into the output folder with those names moved to androidx.fragment.app. Args: glide.jar outDir.
 */
public class RemapGlide {
    public static void main(String[] args) throws Exception {
        // ASM hands names in internal form, with slashes, so android/support/v4/app/Fragment
        // becomes androidx/fragment/app/Fragment and every other name comes back unchanged.
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                return name.startsWith("android/support/v4/app/")
                        ? "androidx/fragment/app/" + name.substring("android/support/v4/app/".length()) : name;
            }
        };
        try (ZipFile jar = new ZipFile(args[0])) {
            for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Directories and resources are skipped, so the output folder receives only the
                // rewritten classes.
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    // With flags 0 the writer keeps the frames and max sizes it reads, which stay
                    // valid because only names change.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(in).accept(new ClassRemapper(writer, remapper), 0);
                    File out = new File(args[1], entry.getName());
                    // Creates the package folders, which may not exist yet for the first class of
                    // a package.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream os = new FileOutputStream(out)) {
                        os.write(writer.toByteArray());
                    }
                }
            }
        }
    }
}
