package io.lordefen.plugins.user;

import android.content.Context;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's part, as an example: loads the plug-in and hands it each line of a commands file, Robolectric as the Android host.
// mvn -q test -Dtest=NodeExample -Dcommands=FILE [-Doptions=...]; a line is cmd, then p1..p3, split by tabs.
@RunWith(RobolectricTestRunner.class)
public class NodeExample {
    // Opened before Start, since the plug-in takes fd 1 and 2 for Node.js's output.
    static PrintStream out;

    public static class Parent {
        public void CallScript(Bundle b) {
            out.println("CallScript " + b.getString("cmd") + " " + b.getString("p1"));
        }

        public void ExecScript(String js) {
            out.println("ExecScript " + js);
        }

        public String Exec(String id, String cmds, Boolean wait) {
            out.println("Exec " + id + " " + cmds + " " + wait);
            return "ran " + cmds;
        }
    }

    @Test
    public void run() throws Exception {
        out = new PrintStream(new FileOutputStream("/dev/stderr"), true);
        Context ctx = RuntimeEnvironment.getApplication();
        Files.createSymbolicLink(new File(ctx.getDir("Plugins", Context.MODE_PRIVATE), "node").toPath(),
                Paths.get("target/plugin/node").toAbsolutePath());
        Node node = new Node();
        node.Init(ctx, new Parent(), System.getProperty("options", ""));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            String[] fields = line.split("\t");
            Bundle b = new Bundle();
            b.putString("cmd", fields[0]);
            for (int i = 1; i < fields.length; i++) {
                if (fields[i].equals("true") || fields[i].equals("false"))
                    b.putBoolean("p" + i, Boolean.parseBoolean(fields[i]));
                else if (!fields[i].isEmpty())
                    b.putString("p" + i, fields[i]);
            }
            out.println(fields[0] + " -> " + node.CallPlugin(b, null));
            Thread.sleep(500);
        }
    }
}
