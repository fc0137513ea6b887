/*
 * Runs the built jar, named by the jar.file system property, in a child JVM taken from the running
 * java.home with -version. It checks for exit code 0 and that the output holds the manifest's main
 * class, title, version and class path entries.
 */
package mellano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the packaged jar as its user does: java -jar target/<jar> -version.
 */
public class MainClassIT {

	@Test
	public void versionPrintsTheJarManifest() throws Exception {
		File jar = new File(System.getProperty("jar.file"));
		File out = File.createTempFile("version", ".txt");
		// Standard error is merged into the same file, so the checks see the output whichever
		// stream it is written to.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
				jar.getPath(), "-version").redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		String manifest = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(manifest, manifest.contains("Main-Class: mellano.core.MainClass"));
		assertTrue(manifest, manifest.contains("Implementation-Title: Mellano Core"));
		assertTrue(manifest, manifest.contains("Implementation-Version: 1.0.0"));
		assertTrue(manifest, manifest.contains("Class-Path: lib/"));
	}
}
