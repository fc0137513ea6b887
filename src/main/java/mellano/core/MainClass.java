package mellano.core;

import java.io.File;
import java.util.jar.JarFile;

/**
 * Main class of the jar. With the "-version" argument it prints the
 * manifest of the jar on the class path.
 */
public class MainClass {

    /**
     * @param args
     *            - may contain "-version" argument.
     */
    public static void main(String[] args) {
        // Any other arguments, or none, make main do nothing.
        if (args.length > 0 && args[0].equals("-version")) {
            // The whole class path is opened as one jar file. Several entries, a directory or a
            // missing manifest all end in the catch message.
            try (JarFile jf = new JarFile(new File(System.getProperty("java.class.path")))) {
                jf.getManifest().write(System.out);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println(" Version information is not available. The jar file or manifest is corrupted");
            }
        }
    }

}
