/*
 * Drives the Node plug-in through Bundles whose cmd and p1..pN keys mirror the app's calls, while
 * Parent records each callback it receives in the shared calls list. Output, errors, readiness and
 * messages arrive asynchronously, so tests poll that list with await instead of reading return
 * values. started lazily builds the single shared Node, registers the five callback names, starts
 * main.js with a temporary modules folder and waits for OnReady. The @Before hook and exec clear
 * calls, so each check sees only lines produced after that point.
 */
package io.lordefen.plugins.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Through CallPlugin as the app calls it, with the real native half and main.js.
@RunWith(RobolectricTestRunner.class)
public class NodeTest {
    /**
     * A copy-on-write list lets await read it while Parent methods append to it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static Node node;  // Node.js starts once per JVM: the tests that need it share this one

    /**
     * Each entry is the callback's cmd and then p1, so OnOutput with text x shows as "OnOutput x",
     * and a callback with no p1 shows as "OnReady null".
     */
    public static class Parent {
        public void CallScript(Bundle b) {
            calls.add(b.getString("cmd") + " " + b.getString("p1"));
        }

        public void ExecScript(String js) {
        }

        /**
         * Answers "ran " plus the commands; onExec expects that reply to be printed back from
         * Node.js.
         */
        public String Exec(String id, String cmds, Boolean wait) {
            calls.add("Exec " + id + " " + cmds + " " + wait);
            return "ran " + cmds;
        }
    }

    /**
     * Params become p1, p2, ... in order: Booleans use putBoolean, and anything else is cast to
     * String, so other types throw ClassCastException.
     */
    static String call(Node n, String cmd, Object... params) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Boolean)
                b.putBoolean("p" + (i + 1), (Boolean) params[i]);
            else
                b.putString("p" + (i + 1), (String) params[i]);
        }
        return n.CallPlugin(b, null);
    }

    static Node init(String options) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Path link = new File(ctx.getDir("Plugins", Context.MODE_PRIVATE), "node").toPath();
        // The link may already exist from an earlier test, and createSymbolicLink would throw
        // FileAlreadyExistsException on a second attempt.
        if (!Files.exists(link))
            Files.createSymbolicLink(link, Paths.get("target/plugin/node").toAbsolutePath());
        Node n = new Node();
        n.Init(ctx, new Parent(), options);
        return n;
    }

    static Node started() throws Exception {
        if (node == null) {
            // The temp folder goes to Start as p2; start() checks it by requiring 'greet'.
            Path modules = Files.createTempDirectory("modules");
            Files.writeString(modules.resolve("greet.js"), "module.exports = 'hi from a module'");
            node = init("");
            for (String event : new String[] {"Output", "Error", "Ready", "Done", "Msg"})
                call(node, "SetOn" + event, "On" + event);
            call(node, "Start", "target/plugin/node/main.js", modules.toString());
            await("OnReady null");
            // Clearing after OnReady keeps startup callbacks out of every test's view.
            calls.clear();
        }
        return node;
    }

    static void await(String line) throws InterruptedException {
        // Up to 200 polls of 50 ms, about 10 seconds, before failing with everything recorded so
        // far.
        for (int i = 0; i < 200 && !calls.contains(line); i++)
            Thread.sleep(50);
        assertTrue("no " + line + " in " + calls, calls.contains(line));
    }

    // Runs js through Exec, waits for each line that it should bring, then for _DONE_.
    static void exec(String js, String... lines) throws Exception {
        call(started(), "Exec", js);
        for (String line : lines)
            await(line);
        await("OnDone null");
        calls.clear();
    }

    @Before
    public void clear() {
        calls.clear();
    }

    @Test
    public void version() throws Exception {
        assertEquals("1.3", call(init("extend"), "GetVersion"));
    }

    @Test
    public void extendedIsReadyAtInit() throws Exception {
        Node n = init("extend");
        // With the extend option the plug-in is ready without Start, and SetOnReady fires the
        // callback synchronously, before the contains check runs.
        assertEquals("true", call(n, "IsReady"));
        call(n, "SetOnReady", "AtOnce");
        assertTrue(calls.contains("AtOnce null"));
    }

    @Test
    public void env() throws Exception {
        Node n = started();
        call(n, "SetEnv", "GREETING", "hello");
        assertEquals("hello", call(n, "GetEnv", "GREETING"));
        // A variable that was never set gives null rather than an empty string.
        assertNull(call(n, "GetEnv", "NOT_SET_HERE"));
        exec("console.log('env ' + process.env.GREETING)", "OnOutput json:env hello");
    }

    @Test
    public void start() throws Exception {
        assertEquals("true", call(started(), "IsReady"));
        exec("console.log(require('greet'))", "OnOutput json:hi from a module");
    }

    @Test
    public void exec() throws Exception {
        exec("console.log('sum ' + (1 + 2))", "OnOutput json:sum 3");
        assertEquals("true", call(node, "IsDone"));
    }

    @Test
    public void errors() throws Exception {
        // nope() only throws, so only its error line is awaited here.
        call(started(), "Exec", "nope()");
        await("OnError json:ReferenceError: nope is not defined");
        exec("console.error('bad')", "OnError json:bad");
    }

    @Test
    public void noCallbacksGoToTheApp() throws Exception {
        Node n = started();
        // With no p1 these calls clear the callbacks, so output falls back to the app's Exec with
        // id #, as _Log or _Err calls whose form-feed-separated arguments are single-quoted
        // strings with ' and \ escaped.
        call(n, "SetOnOutput");
        call(n, "SetOnError");
        try {
            exec("console.log('plain'); console.error('oops')",
                    "Exec # _Log(\f'plain') false", "Exec # _Err(\f'oops'\f-1\f'') false");
            // For example, the JS string it's\ arrives as 'it\'s\\'.
            exec("console.log(\"it's\\\\\"); console.error(\"don't\")",
                    "Exec # _Log(\f'it\\'s\\\\') false", "Exec # _Err(\f'don\\'t'\f-1\f'') false");
        } finally {
            // Restored in finally because the shared node outlives this test.
            call(n, "SetOnOutput", "OnOutput");
            call(n, "SetOnError", "OnError");
        }
    }

    @Test
    public void sendMsg() throws Exception {
        exec("parent.onMessage = m => parent.send('got ' + m)");
        // Quotes, a backslash and a newline must come back in the reply unchanged.
        call(node, "SendMsg", "say \"hi\" \\\n");
        await("OnMsg json:got say \"hi\" \\\n");
        await("OnDone null");
        assertEquals("true", call(node, "IsDone"));
    }

    @Test
    public void pipes() throws Exception {
        exec("parent.onMessage = m => parent.send('got ' + m)");
        // The Boolean picks the pipe: false feeds parent.onMessage, while true, after OpenMsgPipe
        // true, runs the text as code in Node.js.
        call(node, "SendPipeMsg", "pong", false);
        await("OnMsg json:got pong");
        await("OnDone null");
        // Closing and reopening shows that the message pipe can be used again.
        call(node, "CloseMsgPipe", false);
        call(node, "OpenMsgPipe", false);
        call(node, "SendPipeMsg", "again", false);
        await("OnMsg json:got again");
        call(node, "OpenMsgPipe", true);
        call(node, "SendPipeMsg", "console.log('cmd ' + typeof parent)", true);
        await("OnOutput json:cmd object");
        await("OnDone null");
    }

    @Test
    public void onExec() throws Exception {
        // exec inside Node.js reaches Parent.Exec with all three arguments, and its return value
        // is printed back.
        exec("console.log(exec('#', 'x', true))", "Exec # x true", "OnOutput json:ran x");
    }
}
