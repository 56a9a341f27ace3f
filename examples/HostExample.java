import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.xiaomi.XiaoMiMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host example: starts the manifest's app and activity under Robolectric and plays a script
 * as Unity would. Lines are "send {json}" (one-way) or "call {json}" (with a reply); the script is
 * examples/session.txt unless -Dscript names another. Replies are printed here, pushes by the
 * Unity stand-in. Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(XiaoMiMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/session.txt")))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String json = line.substring(line.indexOf(' ') + 1);
            if (line.startsWith("call "))
                System.out.println("reply: " + CISApiDispatcher.CallMessage(json));
            else
                CISApiDispatcher.ReceiveMessage(json);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
