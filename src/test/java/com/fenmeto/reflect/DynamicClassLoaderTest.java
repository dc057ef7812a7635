package com.fenmeto.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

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
                String entry = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new ZipEntry(entry));
                try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        // a loader that sees none of this project's classes
        URLClassLoader target = new URLClassLoader(new URL[0], null);
        DynamicClassLoader loader = new DynamicClassLoader(target);
        loader.loadJar(jar, false);

        Class<?> loaded = target.loadClass(ClassFile.class.getName());
        assertSame(target, loaded.getClassLoader());
        assertNotSame(ClassFile.class, loaded);
        // EmptyCallback needs an interface the target cannot see, so it is recorded as failed
        assertEquals(1, loader.getFailedClassFiles().size());
        assertEquals(EmptyCallback.class.getName(), loader.getFailedClassFiles().get(0).getClassName());
    }
}
