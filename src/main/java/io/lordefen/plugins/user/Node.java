/*
 * Bridges a host object to an embedded Node.js runtime loaded from native libraries in the app's
 * private Plugins directory. Init resolves the host's CallScript, ExecScript and Exec methods by
 * reflection and loads the libraries, and CallPlugin then routes each Bundle's "cmd" string to a
 * handler. Start sets environment variables and launches node at most once per process, on a new
 * thread unless "nothread" was given. Node's output, errors and messages come back through
 * OnOutput, OnError and OnMessage, which either call a script callback whose name was stored by a
 * SetOn* command or fall back to host Exec calls. Two local sockets carry messages: index 0 is the
 * command pipe and index 1 is the user pipe, which a background AutoRead thread polls.
 */
package io.lordefen.plugins.user;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class Node {

    //object constants
    public static String TAG = "NxtNode";
    /**
     * GetVersion returns this through Float.toString, so 1.30f is reported as "1.3".
     */
    public static float VERSION = 1.30f;

    /**
     * Static, so it is shared by every Node in the process; Start checks it and sets it, and
     * nothing here sets it back to false.
     */
    public static boolean _startedNodeAlready = false;

    //object instance vars

    private Context m_ctx;           //Plugin engine context
    /**
     * Host object whose CallScript, ExecScript and Exec methods are invoked reflectively.
     */
    private Object m_parent;      //Parent object
    /**
     * In extended mode OnReady skips opening the user pipe, and SetOnReady fires OnReady straight
     * away.
     */
    private boolean m_isExtended = false;
    /**
     * Set from Start's p3; it picks node_ide or node_cmd in both Start and openMsgPipe, so the
     * command pipe only matches node's pipe once Start has run.
     */
    private boolean m_isIDE = false;
    private boolean m_noThread = false;
    /**
     * These three stay null until Init succeeds, so earlier calls fail inside the wrappers' try
     * blocks and are only logged.
     */
    private Method m_callscript;
    private Method m_execscript;
    private Method m_exec;
    private boolean m_libsLoaded = false;
    /**
     * Each holds a script function name that is put as "cmd" in the Bundle passed to CallScript;
     * null means no callback.
     */
    private String m_OnDone;
    private String m_OnMessage;
    private String m_OnError;
    private String m_OnReady;
    private String m_OnOutput;
    /**
     * Volatile so a write on one thread is seen by IsDone/IsReady polling on another.
     */
    private volatile boolean m_IsDone;
    private volatile boolean m_IsReady;
    /**
     * Index 0 is the command pipe and index 1 is the user message pipe, in all four arrays.
     */
    private LocalSocketAddress[] m_clientAddress = new LocalSocketAddress[2];
    private LocalSocket[] m_clientSocket = new LocalSocket[2];
    private OutputStream[] m_os = new OutputStream[2];
    private InputStream[] m_is = new InputStream[2];

    //Create a new object
	public Node() {
		Log.d(TAG, "Creating plugin object");
	}

	//Initialse Plugin
	public void Init( Context ctx, Object parent, String options ) {
		try {
            Log.d(TAG, "Initialising plugin object");
            m_ctx = ctx;
            m_parent = parent;
            Log.d(TAG, " options:" + options);
            // This is a substring test, so "noextend" also turns on extended mode.
            if (options.toLowerCase().contains("extend"))
                m_isExtended = true;
            if (options.toLowerCase().contains("nothread"))
                m_noThread = true;

            //Get the CallScript function
            Log.d(TAG, "Getting CallScript method");
            // getMethod finds public methods only; if one is missing, the catch ends Init before
            // the libraries load and before OnReady runs.
            m_callscript = parent.getClass().getMethod("CallScript", Bundle.class );
            m_execscript = parent.getClass().getMethod("ExecScript", String.class );
            m_exec = parent.getClass().getMethod("Exec", String.class, String.class, Boolean.class );

            if( !m_libsLoaded ) {
                Log.d(TAG, "arch: " + System.getProperty("os.arch"));
                // Any architecture other than aarch64, x86_64 for example, maps to armeabi-v7a.
                String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "armeabi-v7a";

                //Pre-load JNI libs
                String plugDir = m_ctx.getDir("Plugins", Context.MODE_PRIVATE).getAbsolutePath();
                System.load(plugDir + "/node/" + arch + "/libc++_shared.so");
                System.load(plugDir + "/node/" + arch + "/libnode.so");
                System.load(plugDir + "/node/" + arch + "/libnative-lib.so");
                m_libsLoaded = true;
            }
            // In non-extended mode this opens the user pipe. If node is not listening yet, the
            // IOException lands in the outer catch, but m_IsReady has already been set true.
            OnReady();
        }
		catch( Exception e ) {
			Log.e( TAG, "Failed to Initialise plugin!", e );
		}
	}

	//Terminate object
	public void Release() {
	}

    private void CallScript( Bundle b ) {
        try {
            m_callscript.invoke(m_parent, b);
        }
        catch( Exception e ) {
            Log.e( TAG, "Failed to call script function!", e );
        }
    }

    private void ExecScript( String js ) {
        try {
            m_execscript.invoke(m_parent, js);
        }
        catch( Exception e ) {
            Log.e( TAG, "Failed to execute script!", e );
        }
    }

    /**
     * Returns null when the reflective call fails. The boolean is boxed to match the Boolean.class
     * parameter.
     */
    private String Exec( String id, String params, boolean waitForResult ) {
        try {
            return (String)m_exec.invoke( m_parent, id, params, waitForResult);
        }
        catch( Exception e ) {
            Log.e( TAG, "Failed to exec code!", e );
        }
        return null;
    }

    //Call plugin function
    public String CallPlugin( Bundle b, Object r_value ){
        // A missing "cmd" makes cmd.equals throw inside the try, so the call is logged and returns
        // null, as an unknown command does. Only GetEnv, GetVersion, IsDone and IsReady return a
        // value.
        String cmd = b.getString("cmd");
        String ret = null;
        try {
            if (cmd.equals("SendMsg")){
                SendMsg( b );
            }
            else if (cmd.equals("SendPipeMsg")) {
                SendPipeMsg(b);
            }
            else if( cmd.equals( "Exec" )){
                Execute( b );
            }
            else if( cmd.equals( "SetEnv" )){
                SetEnv( b );
            }
            else if( cmd.equals( "GetEnv" )){
                return GetEnv( b );
            }
            else if( cmd.equals( "GetVersion" )){
                return GetVersion( b );
            }
            else if( cmd.equals( "IsDone" )){
                return m_IsDone ? "true" : "false";
            }
            else if( cmd.equals( "IsReady" )){
                return m_IsReady ? "true" : "false";
            }
            else if (cmd.equals( "Start" )){
                Start( b );
            }
            else if( cmd.equals( "SetOnReady" )){
                SetOnReady( b );
            }
            else if( cmd.equals( "SetOnDone" )){
                SetOnDone( b );
            }
            else if( cmd.equals( "SetOnOutput" )){
                SetOnOutput( b );
            }
            else if( cmd.equals( "SetOnError" )){
                SetOnError( b );
            }
            else if( cmd.equals( "SetOnMsg" )){
                SetOnMsg( b );
            }
            else if (cmd.equals("OpenMsgPipe")) {
                OpenMsgPipe(b);
            }
            else if (cmd.equals("CloseMsgPipe")) {
                CloseMsgPipe(b);
            }
        }
        catch( Exception e ) {
            Log.e(TAG, "Plugin command failed!", e);
        }
        return ret;
    }

    //Create an object
    public Object CreateObject( Bundle b ){
        String type = b.getString("type");

        return null;
    }

    private String GetVersion(Bundle b) {
        return Float.toString(VERSION);
    }

    public void SetOnReady(Bundle b) {
        try {
            m_OnReady = b.getString("p1");
            // Exceptions here, including pipe failures raised by OnReady, are swallowed.
            if (m_isExtended)
                OnReady();
        } catch (Exception e) {
        }
    }

    public void SetOnDone(Bundle b) {
            m_OnDone = b.getString("p1");
    }
    public void SetOnOutput(Bundle b)
    {
        m_OnOutput = b.getString("p1");
    }
    public void SetOnError(Bundle b) {
        m_OnError = b.getString("p1");
    }
    public void SetOnMsg(Bundle b) {
        m_OnMessage = b.getString("p1");
    }

    public void OnOutput( String msg )  {
        try {
            // Execute and SendMsg append console.log('_DONE_') to their JS, so a line starting
            // with that marker signals completion rather than being shown as output.
            if (msg.startsWith("_READY_"))
                OnReady();
            else if (msg.startsWith("_DONE_")) {
                OnDone();
            }
            else if( m_OnOutput != null ) {
                Log.d(TAG, "calling OnOutput");
                Bundle b = new Bundle();
                b.putString("cmd", m_OnOutput);
                b.putString("p1", "json:" + msg);
                CallScript(b);
            }
            else
                Exec( "#", "_Log(\f\'" + quoted(msg) + "\')", false);
        }
        catch (Exception e)
        {
            Log.e(TAG, "OnOutput failed:", e);
        }
    }

    public void OnError( String msg )  {
        try {
            if( m_OnError != null ) {
                Log.d(TAG, "calling OnError");
                Bundle b = new Bundle();
                b.putString("cmd", m_OnError);
                b.putString("p1", "json:" + msg);
                CallScript(b);
            }
            else
                Exec( "#", "_Err(\f\'" + quoted(msg) + "\'" + "\f-1\f\'\')", false);
        }
        catch( Exception e ) {
            Log.e(TAG, "OnError failed:", e);
        }
    }

    //Escape text for a single-quoted JS string
    private static String quoted( String msg ) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; a\b'c becomes a\\b\'c.
        return msg.replace("\\", "\\\\").replace("\'", "\\\'");
    }

    public String OnExec( String id, String cmds, boolean wait )  {
        try{
            return Exec(id, cmds, wait);
        }
        catch( Exception e ){
            Log.e(TAG, "OnExec failed:", e);
        }
        return null;
    }

    public void OnMessage( String msg )  {
        if( m_OnMessage != null ) {
            Bundle b = new Bundle();
            b.putString("cmd", m_OnMessage);
            b.putString("p1", "json:" + msg);
            CallScript(b);
        }   
    }

    /**
     * Declares Exception because opening and writing the pipe can throw IOException.
     */
    public void OnReady() throws Exception {
        Log.d(TAG, "OnReady");
        m_IsReady = true;
        if( !m_isExtended ) {
            //create messaging pipe
            openMsgPipe(false);
            // The marker is written as bare bytes with no terminator.
            sendPipeMsg( "_OPEN_", false);
        }
        if( m_OnReady != null ) {
            Log.d(TAG, "calling m_OnReady");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnReady);
            CallScript(b);
        }
    }
    public void OnDone() {
        Log.d(TAG, "OnDone");
        m_IsDone = true;
        if( m_OnDone  != null ){
            Log.d(TAG, "calling m_OnDone");
            Bundle b = new Bundle();
            b.putString("cmd", m_OnDone);
            CallScript(b);
        }

    }
    
    private void Start(final Bundle b) {
        Log.d(TAG, "Starting NodeJS...");
        // Cleared on every Start, even when node is already running and no new start follows.
        m_IsReady = false;
        final String script = b.getString("p1");
        String node_path = b.getString("p2");
        m_isIDE = b.getBoolean("p3");

        String privNodeDir = m_ctx.getDir("node", Context.MODE_PRIVATE).getAbsolutePath();
        String privDir = m_ctx.getDir("pipes", Context.MODE_PRIVATE).getAbsolutePath();
        // This is passed to node as args[2], and it uses the same names openMsgPipe builds for the
        // command pipe.
        String pipeName = privDir + (m_isIDE ? "/node_ide" : "/node_cmd" );
        final String[] args = new String[4];
        args[0] = "node";   //name of node program
        args[1] = script;   //path to script
        args[2] = pipeName; //comms pipe
        args[3] = privNodeDir; //path of private storage

        //Set up the environment as required

        Log.d(TAG, "node script: " + script);

        setEnv("TMPDIR", m_ctx.getCacheDir().getAbsolutePath() );
        // Points at node_usr, the socket that openMsgPipe(false) connects to.
        setEnv("MSG_PIPE", privDir + "/node_usr" );
        if( node_path != null )
            setEnv("NODE_PATH", node_path  );

        //Only start if not already running
        if (!_startedNodeAlready) {
            // Set before the launch, so a second Start, even one made while the first thread is
            // still starting, does not launch node again.
            _startedNodeAlready = true;

            if( m_noThread ) {
                // Without a thread, the native call runs on the caller's thread and blocks it
                // until it returns.
                startNodeWithArguments( args, m_isExtended );
            }
            else {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            startNodeWithArguments(args, m_isExtended);
                        } catch (Exception e) {
                            Log.e(TAG, "Node command failed!", e);
                        }
                    }
                }).start();
            }
        }
    }
    
    //Set environment variable
    public void SetEnv( Bundle b ) {
    	String name = b.getString("p1");
    	String val = b.getString("p2");
    	setEnv( name, val ); //call the native function
    }

    //Get environment variable
    public String GetEnv( Bundle b ) {
        String name = b.getString("p1");
        return getEnv(name ); //call the native function
    }

    public native String getEnv(String name );

    public native Integer setEnv( String name, String val );

    //Execute JS commands
    public void Execute( Bundle b ) {
        String js = b.getString("p1");
        // "x=1" runs as "x=1; console.log('_DONE_')", so OnOutput's _DONE_ branch later marks it
        // done.
        runJS(js + "; console.log('_DONE_')", "Execute");
    }

    public void Execute( String js ) {
        runJS( js, "Event" );
    }

    public void SendMsg( Bundle b ) throws IOException {
        // Cleared before sending so IsDone polling waits for this message's own _DONE_.
        m_IsDone = false;
        String msg = b.getString("p1");
        boolean isCmd = b.getBoolean("p2");
        // JSONObject.quote yields a valid JS string literal: hi"there becomes "hi\"there".
        runJS("parent.onMessage(" + JSONObject.quote(msg) + "); console.log('_DONE_')", "Event");
    }

    public void server() {
    }
            
    public native void runJS(String js, String id);
            
    public native Integer startNodeWithArguments(String[] arguments, boolean auto);

    public void OpenMsgPipe(Bundle b) throws IOException
    {
        boolean isCmd = b.getBoolean("p1");
        openMsgPipe(isCmd);
    }

    private void openMsgPipe(boolean isCmd) throws IOException {
        int id = isCmd ? 0 : 1;
        int timeOut = 1000;
        // A pipe that is still connected is reused, so repeated opens are harmless.
        if( m_clientSocket[id]!= null && m_clientSocket[id].isConnected()){
            //already open
            return;
        }
        String privDir = m_ctx.getDir("pipes", Context.MODE_PRIVATE).getAbsolutePath();
        // The user pipe is always node_usr; the command pipe depends on m_isIDE.
        String sockName = privDir + (!isCmd ? "/node_usr" : m_isIDE ? "/node_ide" : "/node_cmd");
        // getAbsolutePath begins with "/", so these names take the FILESYSTEM branch.
        if (!sockName.startsWith("/"))
            m_clientAddress[id] = new LocalSocketAddress(sockName, LocalSocketAddress.Namespace.ABSTRACT);
        else
            m_clientAddress[id] = new LocalSocketAddress(sockName, LocalSocketAddress.Namespace.FILESYSTEM);
        Log.d(TAG, "Opening local pipe name=" + sockName + " id=" + id );
        m_clientSocket[id] = new LocalSocket();
        try {
            m_clientSocket[id].connect(m_clientAddress[id]);
        } catch (IOException e) {
            // The socket is closed on a failed connect so it is not left open, then the error goes
            // back to the caller.
            m_clientSocket[id].close();
            throw e;
        }
        // Blocking reads give up after 1000 ms.
        m_clientSocket[id].setSoTimeout(timeOut);
        m_os[id] = m_clientSocket[id].getOutputStream();
        m_is[id] = m_clientSocket[id].getInputStream();
        // Only the user pipe gets a reader thread.
        if( id == 1 )
            AutoRead();
    }

    public void CloseMsgPipe(Bundle b) throws IOException
    {
        boolean isCmd = b.getBoolean("p1");
        int id = isCmd ? 0 : 1;
        // Throws NullPointerException if this pipe was never opened. Nulling the socket lets a
        // later openMsgPipe reconnect.
        m_os[id].close();
        m_clientSocket[id].close();
        m_clientSocket[id] = null;
    }

    public void SendPipeMsg( Bundle b ) throws IOException {
        m_IsDone = false;
        String msg = b.getString("p1");
        boolean isCmd = b.getBoolean("p2");
        sendPipeMsg( msg, isCmd );
    }

    private void sendPipeMsg( String msg, boolean isCmd) throws IOException {
        int id = isCmd ? 0 : 1;
        Log.d(TAG, "Sending pipe message id=" + id + " msg="+msg);
        // Sent in the platform default charset with no delimiter, so the receiver cannot see
        // message boundaries from these bytes alone.
        m_os[id].write(msg.getBytes());
        m_os[id].flush();
    }

    public void AutoRead() { 
        new Thread(new Runnable(){ 
            public void run(){ 
                try { 
                    // Spins on available() without sleeping for as long as the socket reports
                    // itself connected.
                    while( m_clientSocket[1].isConnected() ) {
                        if( m_is[1].available() > 0 ) {
                            // At most 10240 bytes per read, so a longer message, or one split
                            // across reads, arrives as several OnMessage calls.
                            byte[] data = new byte[10240];
                            int bytes = m_is[1].read(data);
                            if( bytes > -1 ) {
                                Node.this.OnMessage(new String(data, 0, bytes ));
                            }

                        }
                    }
                }
                catch( Exception e ) {
                    Log.e(TAG, "Pipe read failed:", e );                    
                }

            }

        }).start(); 
    }
}
