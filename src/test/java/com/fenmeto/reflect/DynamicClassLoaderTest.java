/*
 * Checks that DynamicClassLoader defines the classes it reads from a jar inside the loader it was
 * given, not inside its own. Each test writes a jar into a temporary folder and passes it to
 * loadJar. It then asks a parentless URLClassLoader for the class by name and checks which loader
 * defined it. The first test copies class files already on the test classpath. The second compiles
 * a one-line source with the system Java compiler, so its class has no package.
 */
package com.fenmeto.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicClassLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAJarsClassesIntoTheGivenLoader() throws Exception {
        File jar = folder.newFile("classes.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> c : new Class<?>[] { ClassFile.class, EmptyCallback.class }) {
                // A class resource is named by its binary name with dots turned into slashes, so
                // one string serves both as the jar entry name and as the resource looked up on
                // the next lines.
                String entry = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new ZipEntry(entry));
                try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        // a loader that sees none of this project's classes
        URLClassLoader target = new URLClassLoader(new URL[0], null);
        // The target has no parent, so any class it can return must have been defined from the
        // jar's bytes.
        DynamicClassLoader loader = new DynamicClassLoader(target);
        loader.loadJar(jar, false);

        Class<?> loaded = target.loadClass(ClassFile.class.getName());
        assertSame(target, loaded.getClassLoader());
        // A Class object different from the test's own shows the class was defined anew from the
        // jar rather than taken from the test's loader.
        assertNotSame(ClassFile.class, loaded);
        // EmptyCallback needs an interface the target cannot see, so it is recorded as failed
        assertEquals(1, loader.getFailedClassFiles().size());
        assertEquals(EmptyCallback.class.getName(), loader.getFailedClassFiles().get(0).getClassName());
    }

    @Test
    public void loadsAClassOfTheDefaultPackage() throws Exception {
        File source = new File(folder.getRoot(), "Plain.java");
        FileUtils.writeStringToFile(source, "public class Plain {}", StandardCharsets.US_ASCII);
        // The compiler returns zero on success and writes Plain.class beside the source; the next
        // lines copy that file into the jar as a root entry, which puts it in the default package.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
        File jar = folder.newFile("plain.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("Plain.class"));
            FileUtils.copyFile(new File(folder.getRoot(), "Plain.class"), out);
        }
        URLClassLoader target = new URLClassLoader(new URL[0], null);
        new DynamicClassLoader(target).loadJar(jar, false);
        assertSame(target, target.loadClass("Plain").getClassLoader());
    }
}
