// Stand-in for android.net.LocalSocket, which can't connect under Robolectric: a Robolectric shadow
// that hands the members Node.java calls on to junixsocket's AF_UNIX sockets.
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private AFUNIXSocket socket;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // This stub treats every address name as a filesystem path and ignores the namespace,
        // unlike Android's LocalSocket, where names default to the abstract namespace.
        socket = AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(new File(endpoint.getName())));
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Implementation
    protected void setSoTimeout(int n) throws IOException {
        socket.setSoTimeout(n);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null)
            socket.close();
    }
}
