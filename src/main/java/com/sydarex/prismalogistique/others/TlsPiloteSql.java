/*
 * Routes TLSv1.2 SSLContext lookups through a wrapper provider that reuses an existing provider
 * for the handshake and encryption, but hands it a socket whose input stream returns bytes one TLS
 * record at a time. installer puts Fournisseur first in the provider list. Each SSLContext it
 * creates is a Contexte, whose socket factory is a Fabrique; Fabrique's layered createSocket wraps
 * the plain socket in SocketParEnregistrement, and that socket's input stream is a
 * FluxParEnregistrement. installer must run before code calls SSLContext.getInstance for TLSv1.2,
 * since the provider is chosen at that call.
 */
package com.sydarex.prismalogistique.others;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Fournisseur {@code TLSv1.2} destine au pilote SQL Server sur Android.
 *
 * <p>Le fournisseur TLS d'origine est conserve pour le handshake et le
 * chiffrement ; seule la fabrique de sockets SSL est enveloppee afin que la
 * connexion sous-jacente soit lue enregistrement TLS par enregistrement
 * ({@link FluxParEnregistrement}).</p>
 */
public final class TlsPiloteSql {

    /** Version TLS prise en charge par le fournisseur installe. */
    public static final String PROTOCOLE = "TLSv1.2";

    /**
     * Set only after a successful insertion, so a call that found no TLSv1.2 provider leaves it
     * false and a later call searches again; it is guarded by the class lock of installer.
     */
    private static boolean installe;

    private TlsPiloteSql() {
    }

    /**
     * Installe en tete de liste un fournisseur qui enveloppe le premier fournisseur
     * proposant {@code TLSv1.2} ; ne fait rien si aucun ne le propose.
     */
    public static synchronized void installer() {
        // Repeat calls return here, so the wrapper is inserted once instead of being stacked in
        // front of itself.
        if (installe) {
            return;
        }
        // Picks the first provider, in current priority order, that offers an SSLContext for
        // TLSv1.2; the search runs before insertion, so it cannot pick the wrapper itself.
        Provider delegue = null;
        for (Provider p : Security.getProviders()) {
            if (p.getService("SSLContext", PROTOCOLE) != null) {
                delegue = p;
                break;
            }
        }
        if (delegue == null) {
            return;
        }
        // Position 1 is the highest priority, so SSLContext.getInstance("TLSv1.2") without a named
        // provider now resolves to the wrapper; existing providers shift down by one.
        Security.insertProviderAt(new Fournisseur(delegue), 1);
        installe = true;
    }

    /* --------------------------------------------------------------------- */

    /** Fournisseur qui substitue le service {@code TLSv1.2} par notre variante. */
    private static final class Fournisseur extends Provider {

        /**
         * Registers a single SSLContext service for TLSv1.2; the anonymous Service overrides
         * newInstance, so the context is built around the captured delegate provider instead of by
         * reflection on the class name.
         */
        Fournisseur(final Provider delegue) {
            super("PrismaPdaTlsSql", 1.0,
                    "TLS du pilote SQL Server pour Android (PDA Nordlog)");
            putService(new Service(this, "SSLContext", PROTOCOLE,
                    Contexte.class.getName(), Collections.<String>emptyList(), null) {
                @Override
                public Object newInstance(Object constructorParameter)
                        throws NoSuchAlgorithmException {
                    // Naming the delegate provider explicitly keeps this lookup from resolving
                    // back to the wrapper, which now sits first in the list; each call yields a
                    // fresh Contexte with its own underlying context.
                    return new Contexte(SSLContext.getInstance(PROTOCOLE, delegue));
                }
            });
        }
    }

    /** Contexte dont la fabrique produit une socket SSL a lecture par enregistrement. */
    private static final class Contexte extends SSLContextSpi {

        /**
         * Underlying context that does all the TLS work; every engine method except the socket
         * factory forwards to it unchanged.
         */
        private final SSLContext delegue;

        Contexte(final SSLContext delegue) {
            this.delegue = delegue;
        }

        @Override
        protected void engineInit(final KeyManager[] km, final TrustManager[] tm,
                                  final SecureRandom random) throws KeyManagementException {
            // Must happen before engineGetSocketFactory, since an SSLContext refuses to hand out
            // factories until it is initialized; key, trust and random sources pass through
            // untouched.
            delegue.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            // Returns a new Fabrique on each call, wrapping the underlying factory; only client
            // sockets get record-by-record reading, while the server factory and SSLEngine paths
            // below are left as is.
            return new Fabrique(delegue.getSocketFactory());
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return delegue.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return delegue.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(final String peerHost, final int peerPort) {
            return delegue.createSSLEngine(peerHost, peerPort);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return delegue.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return delegue.getClientSessionContext();
        }
    }

    /**
     * Fabrique de sockets SSL : la socket fournie est enveloppee dans une
     * {@link SocketParEnregistrement} avant d'etre confiee a la fabrique d'origine.
     */
    private static final class Fabrique extends SSLSocketFactory {

        /**
         * Underlying factory that performs the handshake on whatever socket it is given.
         */
        private final SSLSocketFactory delegue;

        Fabrique(final SSLSocketFactory delegue) {
            this.delegue = delegue;
            // Active, si la fabrique d'origine la propose, la socket a base de SSLEngine.
            try {
                // Looked up reflectively because the method exists only on some factory
                // implementations; any failure, including an exception thrown by the call itself,
                // is swallowed and the factory keeps its default socket type.
                delegue.getClass().getMethod("setUseEngineSocket", boolean.class)
                        .invoke(delegue, true);
            } catch (Throwable ignore) {
                // methode absente : la fabrique d'origine reste utilisee telle quelle
            }
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port,
                                   final boolean autoClose) throws IOException {
            // Only this layered overload inserts the wrapper, so the TLS socket returned by the
            // underlying factory reads ciphertext through SocketParEnregistrement rather than
            // straight from the plain socket; autoClose still decides whether closing the TLS
            // socket closes the plain one.
            return delegue.createSocket(new SocketParEnregistrement(socket), host, port,
                    autoClose);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegue.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegue.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(final String host, final int port)
                throws IOException, UnknownHostException {
            // The overloads that open their own connection bypass the wrapper and read the network
            // directly.
            return delegue.createSocket(host, port);
        }

        @Override
        public Socket createSocket(final String host, final int port,
                                   final InetAddress localHost, final int localPort)
                throws IOException, UnknownHostException {
            return delegue.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(final InetAddress host, final int port) throws IOException {
            return delegue.createSocket(host, port);
        }

        @Override
        public Socket createSocket(final InetAddress address, final int port,
                                   final InetAddress localAddress, final int localPort)
                throws IOException {
            return delegue.createSocket(address, port, localAddress, localPort);
        }
    }

    /**
     * Socket qui delegue tout a la socket d'origine, sauf le flux d'entree,
     * lu enregistrement TLS par enregistrement, et le descripteur de fichier, refuse.
     */
    private static final class SocketParEnregistrement extends Socket {

        /**
         * Plain connected socket being wrapped; close and every option call go straight to it.
         */
        private final Socket s;
        /**
         * Created lazily and then reused, so all reads share one record position; a second stream
         * would start mid-record and treat payload bytes as a header.
         */
        private InputStream flux;

        SocketParEnregistrement(final Socket s) {
            this.s = s;
        }

        /**
         * Not an override of a Socket method; callers get UnsupportedOperationException rather
         * than the wrapped socket's descriptor.
         */
        public FileDescriptor getFileDescriptor$() {
            throw new UnsupportedOperationException(
                    "Socket sans descripteur (TLS du pilote SQL)");
        }

        @Override
        public synchronized InputStream getInputStream() throws IOException {
            if (flux == null) {
                // The lock on getInputStream ensures that two threads asking at once end up with
                // the same stream.
                flux = new FluxParEnregistrement(s.getInputStream());
            }
            return flux;
        }

        // Le reste est delegue tel quel a la socket d'origine.

        @Override
        public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
        @Override
        public void connect(SocketAddress endpoint) throws IOException { s.connect(endpoint); }
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            s.connect(endpoint, timeout);
        }
        @Override
        public synchronized void close() throws IOException { s.close(); }
        @Override
        public boolean isConnected() { return s.isConnected(); }
        @Override
        public boolean isBound() { return s.isBound(); }
        @Override
        public boolean isClosed() { return s.isClosed(); }
        @Override
        public boolean isInputShutdown() { return s.isInputShutdown(); }
        @Override
        public boolean isOutputShutdown() { return s.isOutputShutdown(); }
        @Override
        public void shutdownInput() throws IOException { s.shutdownInput(); }
        @Override
        public void shutdownOutput() throws IOException { s.shutdownOutput(); }
        @Override
        public InetAddress getInetAddress() { return s.getInetAddress(); }
        @Override
        public InetAddress getLocalAddress() { return s.getLocalAddress(); }
        @Override
        public int getPort() { return s.getPort(); }
        @Override
        public int getLocalPort() { return s.getLocalPort(); }
        @Override
        public SocketAddress getRemoteSocketAddress() { return s.getRemoteSocketAddress(); }
        @Override
        public SocketAddress getLocalSocketAddress() { return s.getLocalSocketAddress(); }
        /**
         * Timeouts are set on the wrapped socket, whose stream FluxParEnregistrement reads, so a
         * blocked header or payload read times out as configured here.
         */
        @Override
        public synchronized void setSoTimeout(int timeout) throws SocketException {
            s.setSoTimeout(timeout);
        }
        @Override
        public synchronized int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
        @Override
        public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
        @Override
        public boolean getTcpNoDelay() throws SocketException { return s.getTcpNoDelay(); }
        @Override
        public void setKeepAlive(boolean on) throws SocketException { s.setKeepAlive(on); }
        @Override
        public boolean getKeepAlive() throws SocketException { return s.getKeepAlive(); }
        @Override
        public void setSoLinger(boolean on, int linger) throws SocketException {
            s.setSoLinger(on, linger);
        }
        @Override
        public int getSoLinger() throws SocketException { return s.getSoLinger(); }
        @Override
        public synchronized void setReceiveBufferSize(int size) throws SocketException {
            s.setReceiveBufferSize(size);
        }
        @Override
        public synchronized int getReceiveBufferSize() throws SocketException {
            return s.getReceiveBufferSize();
        }
        @Override
        public synchronized void setSendBufferSize(int size) throws SocketException {
            s.setSendBufferSize(size);
        }
        @Override
        public synchronized int getSendBufferSize() throws SocketException {
            return s.getSendBufferSize();
        }
        @Override
        public void bind(SocketAddress bindpoint) throws IOException { s.bind(bindpoint); }
        @Override
        public SocketChannel getChannel() { return s.getChannel(); }
        @Override
        public void setOOBInline(boolean on) throws SocketException { s.setOOBInline(on); }
        @Override
        public boolean getOOBInline() throws SocketException { return s.getOOBInline(); }
        @Override
        public void sendUrgentData(int data) throws IOException { s.sendUrgentData(data); }
        @Override
        public void setReuseAddress(boolean on) throws SocketException { s.setReuseAddress(on); }
        @Override
        public boolean getReuseAddress() throws SocketException { return s.getReuseAddress(); }
        @Override
        public void setTrafficClass(int value) throws SocketException { s.setTrafficClass(value); }
        @Override
        public int getTrafficClass() throws SocketException { return s.getTrafficClass(); }

        @Override
        public String toString() { return "SocketParEnregistrement[" + s + "]"; }
    }

    /**
     * Flux qui ne rend jamais plus d'un enregistrement TLS par lecture : d'abord
     * l'en-tete de 5 octets, puis la charge utile, sans deborder sur l'enregistrement
     * suivant.
     */
    static final class FluxParEnregistrement extends InputStream {

        /** En-tete TLS (5 octets) : type, version, longueur de la charge utile. */
        private final byte[] entete = new byte[5];
        /** Octets de l'en-tete deja rendus ; {@code 5} = en-tete entierement rendu. */
        private int enteteRendu = 5;
        /** Octets de charge utile restant a lire de l'enregistrement en cours. */
        private int resteCorps;
        /**
         * Raw byte stream of the plain socket, carrying TLS records back to back.
         */
        private final InputStream in;

        FluxParEnregistrement(final InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            final byte[] tampon = new byte[1];
            // Goes through the bulk read, so single-byte reads keep the same record position; a
            // result of 0 or -1 maps to -1, and otherwise the byte is widened to the range 0 to
            // 255.
            return (read(tampon, 0, 1) <= 0) ? -1 : (tampon[0] & 0xff);
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            if (len == 0) {
                // Contrat d'InputStream : une demande de zero octet renvoie 0 sans bloquer.
                return 0;
            }
            // A new header is read only once the previous header has been fully returned and its
            // payload drained, which keeps reads from crossing a record boundary.
            if (enteteRendu == 5 && resteCorps == 0) { // aucun enregistrement en cours
                int lu = 0;
                // Loops because a socket read may return fewer bytes than asked; the whole header
                // is buffered before any of it is returned, since the payload length lives in its
                // last two bytes.
                while (lu < 5) {
                    final int n = in.read(entete, lu, 5 - lu);
                    if (n < 0) {
                        // A -1 with no header bytes read is a clean end between records; a partial
                        // header raises EOFException instead.
                        if (lu == 0) {
                            return -1; // fin de flux propre, entre deux enregistrements
                        }
                        throw new EOFException("En-t\u00eate TLS incomplet");
                    }
                    lu += n;
                }
                // Builds a big-endian 16-bit length from bytes 3 and 4: for example, 0x01 and 0x00
                // give (1 << 8) | 0 = 256 payload bytes; the & 0xff stops sign extension of bytes
                // above 0x7f, so 0x80 and 0x00 give 32768 rather than a negative number.
                resteCorps = ((entete[3] & 0xff) << 8) | (entete[4] & 0xff);
                enteteRendu = 0;
            }
            // Header bytes come from the buffer without touching the network: a caller asking for
            // 3 gets bytes 0 to 2 now and bytes 3 and 4 on the next call, and a zero-length record
            // is returned as a header only.
            if (enteteRendu < 5) { // rendre d'abord l'en-tete
                final int n = Math.min(len, 5 - enteteRendu);
                System.arraycopy(entete, enteteRendu, b, off, n);
                enteteRendu += n;
                return n;
            }
            // Caps the request at what remains of the current record: with resteCorps at 256 and
            // len at 1024, at most 256 bytes come back and the next call starts a fresh header; a
            // -1 from the socket mid-payload is returned as is, with resteCorps unchanged.
            final int n = in.read(b, off, Math.min(len, resteCorps));
            if (n > 0) {
                resteCorps -= n;
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            // Seulement ce qui reste de l'en-tete, ou la charge utile disponible
            // de l'enregistrement en cours.
            if (enteteRendu < 5) {
                // The buffered header can be returned without blocking, so its remaining bytes are
                // reported even if the socket has nothing ready.
                return 5 - enteteRendu;
            }
            if (resteCorps == 0) {
                // Reports 0 between records whatever the socket holds, since the next header has
                // not been read yet.
                return 0;
            }
            // Never exceeds the rest of this record, matching what one read can return.
            return Math.min(resteCorps, in.available());
        }

        @Override
        public void close() throws IOException {
            // Closes the plain socket's input stream; closing a socket's input stream also closes
            // the socket.
            in.close();
        }
    }
}
