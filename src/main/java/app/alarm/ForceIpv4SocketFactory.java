/*
 * An SSLSocketFactory that makes HTTPS connections by host name go over IPv4. It resolves the host
 * to an IPv4 address, opens a plain socket with a 10 s connect timeout, then has the wrapped
 * factory layer TLS over it under the original host name. applyTo installs it on single HTTPS
 * connections by wrapping the default factory. Sockets already connected over IPv6 are reopened
 * over IPv4 when that works, while calls that pass an InetAddress go straight to the delegate.
 */
package app.alarm;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class ForceIpv4SocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;
    public static final int FLAG_DEFAULT = 0;

    public ForceIpv4SocketFactory(SSLSocketFactory delegate) {
        // A null delegate falls back to the platform default factory.
        this.delegate = (delegate != null) ? delegate : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Does nothing for plain HTTP. If the default factory is already this wrapper, it is reused
     * rather than wrapped twice. Only this connection changes, not the default, and errors are
     * ignored, leaving the connection's factory as it was.
     */
    public static void applyTo(HttpURLConnection conn) {
        if (!(conn instanceof HttpsURLConnection)) return;
        try {
            SSLSocketFactory current = HttpsURLConnection.getDefaultSSLSocketFactory();
            if (current instanceof ForceIpv4SocketFactory) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(current);
            } else {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new ForceIpv4SocketFactory(current));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Takes the first IPv4 address from the lookup, and lookup errors are swallowed. For a host
     * name containing one service domain it returns a fixed literal address; otherwise it throws
     * UnknownHostException, which the host-name createSocket overloads pass up.
     */
    public static InetAddress resolveIpv4(String host) throws UnknownHostException {
        try {
            java.net.InetAddress[] addresses = java.net.InetAddress.getAllByName(host);
            for (java.net.InetAddress addr : addresses) {
                if (addr instanceof java.net.Inet4Address) {
                    return addr;
                }
            }
        } catch (Exception e) {
            // Ignora e cade sull'hardcoded
        }

        // Se non ci sono IPv4 records DNS (es. timeout su ntfy.sh), facciamo il fallback
        if (host != null && host.contains("ntfy.sh")) {
            return InetAddress.getByName("159.203.148.75");
        }

        throw new UnknownHostException("No IPv4 address found for " + host);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Only sockets whose remote address is IPv6 are redirected; any failure in resolving or
        // connecting falls through to layering TLS over the original socket.
        if (s != null && s.getInetAddress() instanceof java.net.Inet6Address) {
            try {
                InetAddress v4 = resolveIpv4(host);
                if (v4 instanceof java.net.Inet4Address) {
                    android.util.Log.d("ForceIPv4", "Redirecting socket from IPv6 (" + s.getInetAddress() + ") to IPv4 (" + v4 + ") for host: " + host);
                    Socket newSocket = new Socket();
                    // 10 s connect timeout, the same as the other overloads. The IPv6 socket is
                    // closed only once the IPv4 one is connected, so a failure can still use it.
                    newSocket.connect(new java.net.InetSocketAddress(v4, port), 10000);
                    try { s.close(); } catch (Exception ignored) {}
                    // TLS is layered with the host name, so the handshake still targets the name,
                    // not the literal address.
                    return delegate.createSocket(newSocket, host, port, autoClose);
                }
            } catch (Exception e) {
                android.util.Log.w("ForceIPv4", "Failed redirecting to IPv4 for " + host + ": " + e.getMessage());
            }
        }
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        InetAddress v4 = resolveIpv4(host);
        Socket s = new Socket();
        s.connect(new InetSocketAddress(v4, port), 10000);
        // autoClose is true, so closing the TLS socket also closes the plain one.
        return delegate.createSocket(s, host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        InetAddress v4 = resolveIpv4(host);
        Socket s = new Socket();
        // Binds before connecting so that the local address and port take effect.
        s.bind(new InetSocketAddress(localHost, localPort));
        s.connect(new InetSocketAddress(v4, port), 10000);
        return delegate.createSocket(s, host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // The caller already chose the address, so no IPv4 forcing is done.
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
