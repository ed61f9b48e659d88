/*
 * Names are gathered into a TreeSet, so duplicates across class path roots collapse and results
 * come back sorted; classes are only named, never loaded. Any exception or linkage error from the
 * dex route falls through to walking every class path root that holds the package's folder,
 * reading folders and jars.
 */
package loader;

import android.content.Context;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

/**
 * Lists the names of the app's classes in a package and its sub-packages: from the app's dex file
 * on a device, else from the class path (a folder or a jar) that the class loader reads.
 */
public abstract class ClassNameLoader {

    public static Set<String> loadClassNames(Context context, String packageName) throws Exception {
        Set<String> names = new TreeSet<>();
        try {
            DexFile dexFile = new DexFile(context.getPackageCodePath());
            for (Enumeration<String> entries = dexFile.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement();
                // The trailing dot keeps a sibling package such as a.bc out when packageName is
                // a.b; sub-packages still match.
                if (name.startsWith(packageName + ".")) {
                    names.add(name);
                }
            }
            return names;
        } catch (Exception | LinkageError noDex) {
            // Not running from a dex file: read the class path below.
        }

        String path = packageName.replace('.', '/');
        // One URL comes back for each class path root that holds this folder, so a package split
        // across a folder and a jar is read from both.
        Enumeration<URL> roots = ClassNameLoader.class.getClassLoader().getResources(path);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            // Roots with any other protocol are skipped without error.
            if ("file".equals(root.getProtocol())) {
                addClassFiles(new File(root.toURI()), packageName, names);
            } else if ("jar".equals(root.getProtocol())) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                        // Drops the 6 characters of ".class" and turns slashes into dots:
                        // a/b/C.class becomes a.b.C.
                        names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        return names;
    }

    private static void addClassFiles(File folder, String packageName, Set<String> names) {
        File[] files = folder.listFiles();
        // listFiles gives null when the path is not a readable folder; that folder then adds
        // nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The package name grows by one segment per sub-folder, so C.class found in b
                // under root package a becomes a.b.C.
                addClassFiles(file, packageName + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
