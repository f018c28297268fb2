/*
 * Wraps another SSLSocketFactory and passes every socket it creates through enableTLSOnSocket
 * before returning it. Cipher-suite queries go straight to the wrapped factory, and each
 * createSocket overload forwards its arguments unchanged, so only the enabled protocol list
 * differs from the delegate's sockets.
 */
package br.gov.tordetra.smartcert.ws;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactoryCompat extends SSLSocketFactory {
	/**
	 * All real socket creation happens in this delegate; this class only edits the result.
	 */
	private SSLSocketFactory internalSSLSocketFactory;
	
	public TLSSocketFactoryCompat(SSLSocketFactory delegate) {
		this.internalSSLSocketFactory = delegate;
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		return internalSSLSocketFactory.getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return internalSSLSocketFactory.getSupportedCipherSuites();
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket gets its protocol list set here, before any handshake happens.
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
	}
	
	@Override
	public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
		// Layered variant: wraps an already connected plain socket for the given host and port,
		// and the flag says whether closing the SSL socket closes the underlying one.
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, s, i, flag));
	}
	
	@Override
	public Socket createSocket(String s, int i) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, i));
	}
	
	@Override
	public Socket createSocket(String s, int i, java.net.InetAddress localaddr, int j) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, i, localaddr, j));
	}
	
	@Override
	public Socket createSocket(java.net.InetAddress addr, int i) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(addr, i));
	}
	
	@Override
	public Socket createSocket(java.net.InetAddress address, int i, java.net.InetAddress localaddr, int j) throws IOException {
		return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, i, localaddr, j));
	}
	
	// Keeps only TLS protocols and makes sure TLSv1.1 and TLSv1.2 are enabled
	private Socket enableTLSOnSocket(Socket socket) {
		// Null and non-SSL sockets are returned untouched.
		if (socket != null && (socket instanceof SSLSocket)) {
			ArrayList<String> protocols = new ArrayList<String>();
			SSLSocket socketSSL = (SSLSocket) socket;
			
			for (String protocol: socketSSL.getEnabledProtocols()) {
				// Example: enabled {"SSLv3", "TLSv1"} keeps only "TLSv1" (the match is
				// case-insensitive), then the two additions below give {"TLSv1", "TLSv1.1",
				// "TLSv1.2"}.
				if (protocol.toUpperCase().contains("TLS")) {
					protocols.add(protocol);
				}
			}
			
			if (!protocols.contains("TLSv1.1")) {
				protocols.add("TLSv1.1");
			}
			
			if (!protocols.contains("TLSv1.2")) {
				protocols.add("TLSv1.2");
			}
			
			// SSLSocket rejects with IllegalArgumentException any protocol it does not support, so
			// this call fails if the socket lacks TLSv1.1 or TLSv1.2.
			socketSSL.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		}
		
		return socket;
	}
}
