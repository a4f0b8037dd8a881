// The start: Android (Robolectric, SDK 35 from robolectric.properties) launches MainActivity,
// then the step file named by -Dsteps=path/to/steps.json is played (see Steps) and every answer
// and event is printed. Run: mvn -q test -Dtest=OrkiStart -Dsteps=stubs/start/examples/status.json
// (Named without Test so that a plain `mvn test` leaves it out.)
package standin.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrkiStart {
  @Test
  public void start() throws Exception {
    String path = System.getProperty("steps", "");
    if (path.isEmpty()) throw new IllegalArgumentException("name a step file: -Dsteps=path/to/steps.json");
    File file = new File(path).getAbsoluteFile();
    String steps = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // The backend and speech-to-text stand-ins; their host names point here by the run's settings.
    standin.StandIns.start();
    System.out.println("steps: " + path);
    Steps.launch().play(steps, file.getParentFile());
  }
}
