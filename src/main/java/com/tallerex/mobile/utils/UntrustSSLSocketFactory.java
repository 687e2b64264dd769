/*
 * Supplies TLS sockets to the Apache HTTP client by handing both socket-creation calls to a JDK
 * SSLContext instead of the parent factory. The parent is still built from the given trust store,
 * but the sockets returned here come from the context set up in the constructor.
 */
package com.tallerex.mobile.utils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class UntrustSSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory
{

  /**
   * Created during field initialization, before the constructor body runs; getInstance may throw
   * NoSuchAlgorithmException, which the constructor declares.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");

  public UntrustSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, UnrecoverableKeyException
  {
    super(truststore);

    // Null key managers, trust managers and random source make the context use the platform
    // defaults; without init, getSocketFactory throws IllegalStateException.
    sslContext.init(null, null, null);
  }

  
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
      UnknownHostException
  {
    return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  @Override
  public Socket createSocket() throws IOException
  {
    return sslContext.getSocketFactory().createSocket();
  }
}
