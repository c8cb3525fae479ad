/*
 * Stand-in for the part of the Android host that Robolectric lacks: android.net.LocalSocket, whose
 * native socket Robolectric cannot create. This shadow carries it on the JDK's UNIX-domain
 * SocketChannel, with the address name mapped to a socket file of that name in java.io.tmpdir.
 * robolectric.properties registers it for the tests and the launcher.
 */
package com.fentarel.flux.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    /** The socket file that stands for a local socket address name. */
    public static Path socketFile(String name) {
        return Path.of(System.getProperty("java.io.tmpdir"), name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            c.connect(UnixDomainSocketAddress.of(socketFile(endpoint.getName())));
        } catch (IOException e) {
            c.close();
            throw e;
        }
        channel = c;
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
