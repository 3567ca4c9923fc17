// The start: runs MainActivity under Robolectric (see Host) and reads the host's lines on standard
// input, one at a time, printing one JSON line for each answer and each event.
package com.fenvolix.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostConsole {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(HostConsole.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out::println);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // Standard input closed.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !END.equals(line = lines.poll(20, TimeUnit.MILLISECONDS)); ) {
            if (line == null) {
                host.pump();
                continue;
            }
            try {
                host.handle(line);
            } catch (Exception error) {
                System.out.println(new JSONObject().put("line", line).put("error", String.valueOf(error.getMessage())));
            }
        }
        // Lets work still under way on other threads answer before the host goes.
        host.pumpFor(1500);
    }
}
