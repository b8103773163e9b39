/*
 * The start command's entry (part of the host stand-in, see Host): starts the backend
 * replacement and the app under Robolectric as Android would, with native graphics, and runs
 * until the app waits for the user, printing each screen's texts and saving its screenshot under
 * target/screens. Optional user steps, separated by ';', come in the system property "steps":
 *   tap <id|text>   longtap <id|text>   type <id> <text>   pick <id> <text>   section <title>
 *   pull <id>   back   restart   push <key=value&...>   notification <id> [<button>]
 *   referrer <text>   bridge <method>   facebook
 */
package host;

import android.os.Bundle;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.report = true;
        host.launch();
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("== " + step);
            String[] w = step.split(" ", 3);
            String rest = step.indexOf(' ') < 0 ? "" : step.substring(step.indexOf(' ') + 1);
            switch (w[0]) {
                case "tap": host.tap(rest); break;
                case "longtap": host.longTap(rest); break;
                case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "pick": host.pick(w[1], w[2]); break;
                case "section": host.section(rest); break;
                case "pull": host.pull(rest); break;
                case "back": host.back(); break;
                case "restart": host.restart(); break;
                case "referrer":
                    host.referrer(rest);
                    System.out.println("   backend analytics (push id, referrer): "
                            + backend.Backend.analyticsPushIds() + " " + backend.Backend.analyticsReferrers());
                    break;
                case "bridge": host.callBridge(rest); break;
                case "facebook": host.facebook(); break;
                case "notification":
                    host.tapNotification(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : -1);
                    break;
                case "push":
                    Bundle data = new Bundle();
                    Uri query = Uri.parse("push:/?" + rest);
                    for (String key : query.getQueryParameterNames()) {
                        data.putString(key, query.getQueryParameter(key));
                    }
                    host.push(data);
                    break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
        }
    }
}
