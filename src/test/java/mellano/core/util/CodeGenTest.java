/*
 * Drives CodeGen end to end with a Velocity template: GreeterGen fills the context and renders
 * gen.Greeter, then the tests compile it, pack it into a jar with a Main-Class and load it from
 * there. The second test checks the errors for a bad class name, a missing template and source
 * that does not compile. user.dir is set to the temporary folder before each test, so the compiler
 * log lands there and goes away with it.
 */
package mellano.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeGenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A generator of one class from the test's template codegen/Greeter.vm. */
	static class GreeterGen extends CodeGen {
		GreeterGen() throws Exception {
			// The name Greeter given here shows up in the compiler log's file name,
			// CompilerMsg_Greeter_, which the second test looks for.
			super("Greeter", 0);
			Properties velocity = new Properties();
			// Templates are read from the class path, so codegen/Greeter.vm is found among the
			// test resources; the null log chute keeps Velocity from writing a log of its own.
			velocity.setProperty("resource.loader", "class");
			velocity.setProperty("class.resource.loader.class",
					"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
			init(velocity);
		}

		String generate(String className, String greeting, File src) {
			addToContext("package", CodeGenUtil.getPackageName(className));
			addToContext("className", CodeGenUtil.getClassName(className));
			addToContext("greeting", greeting);
			// createJavaFile returns the absolute path of the written file, gen/Greeter.java under
			// src for gen.Greeter.
			return createJavaFile(className, src.getPath(), "codegen/Greeter.vm");
		}
	}

	@Before
	public void compilerLogInTheTemporaryFolder() {
		// CodeGen writes its compiler log to the directory in user.dir
		System.setProperty("user.dir", tmp.getRoot().getPath());
	}

	@Test
	public void rendersCompilesPacksAndLoadsAClass() throws Exception {
		File src = tmp.newFolder("src");
		File classes = tmp.newFolder("classes");
		GreeterGen gen = new GreeterGen();
		String file = gen.generate("gen.Greeter", "Hello", src);
		assertEquals(new File(src, "gen/Greeter.java").getAbsolutePath(), file);
		// Compiles the file that generate wrote earlier on this same gen into classes; true means
		// it compiled.
		assertTrue(gen.compileJavaSource(classes.getPath(), null, null, 1));
		assertTrue(gen.createJarFile(tmp.getRoot().getPath(), "greeter.jar",
				Collections.singleton(classes.getPath() + File.pathSeparator + "gen"), "gen.Greeter"));

		File jar = new File(tmp.getRoot(), "greeter.jar");
		try (JarFile jf = new JarFile(jar)) {
			assertEquals("gen.Greeter", jf.getManifest().getMainAttributes().getValue("Main-Class"));
		}
		// With a null parent loader gen.Greeter can come only from the jar, not from the test's
		// own class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
			assertEquals("Hello", loader.loadClass("gen.Greeter").getMethod("greet").invoke(null));
		}
	}

	@Test
	public void badNamesMissingTemplatesAndCompileErrorsAreReported() throws Exception {
		File src = tmp.newFolder("src");
		GreeterGen gen = new GreeterGen();
		try {
			// The part 1Greeter starts with a digit, so it is not a Java identifier.
			gen.generate("gen.1Greeter", "Hello", src);
			fail();
		} catch (CodeGenException e) {
			assertEquals("gen.1Greeter is not a valid Java class name.", e.getMessage());
		}
		try {
			gen.createTextFile("x.txt", src.getPath(), "codegen/Missing.vm");
			fail();
		} catch (CodeGenException e) {
			assertEquals("Template codegen/Missing.vm not found.", e.getMessage());
		}
		// The stray quote in the greeting breaks the rendered source, so compiling must fail and
		// leave exactly one log naming Broken.java.
		gen.generate("gen.Broken", "say \"hi", src);
		assertFalse(gen.compileJavaSource(tmp.newFolder("classes").getPath(), null, null, 1));
		File[] logs = tmp.getRoot().listFiles((dir, name) -> name.startsWith("CompilerMsg_Greeter_"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Broken.java"));
	}
}
