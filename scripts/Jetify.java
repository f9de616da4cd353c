// Build step run by Maven (generate-sources) with jetifier-processor's own class path: rewrites an AAR
// built on the old support library to androidx. Usage: java -cp <jetifier> Jetify.java <in.aar> <out.aar>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Collections;

/**
 * Reads args[0] as the input AAR and args[1] as the output; a missing argument ends in
 * ArrayIndexOutOfBoundsException.
 */
public class Jetify {
  @SuppressWarnings("deprecation")
  public static void main(String[] args) {
    File in = new File(args[0]), out = new File(args[1]);
    // Skips the rewrite when the output exists and is no older than the input, so repeated builds
    // reuse it and a newer input triggers a fresh run.
    if (out.isFile() && out.lastModified() >= in.lastModified()) return;
    // Creates the output's parent directories, which may not exist on a clean build.
    out.getParentFile().mkdirs();
    Processor processor = Processor.Companion.createProcessor3(
        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null);
    processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
  }
}
