/*
 * Declares the network side of hotswap: starting, stopping and closing a listener on a port,
 * listening securely or insecurely, tracking one client socket, sending HotswapMessage responses
 * and regenerating certificates. The lifecycle, listen and send calls return the transport so
 * calls can be chained.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.content.res.Resources;

import com.pelvera.absclass.HotswapMessage;

import java.io.IOException;

import org.json.JSONException;

public interface HotswapServerTransport
{
  /**
   * The four places certificates can be regenerated in, chosen through the one-argument
   * regenerateCertificates.
   */
  static enum KeyStoreLocation { AndroidKeyStore, FrameworkKeyStore, CloudKeyStore, ExternalKeyStore };

  /**
   * Interface field, so it is implicitly public, static and final.
   */
  static final int DEFAULT_PORT = 8443;

  public HotswapServer getImplementation();
  public Context getContext();
  public IXoneAndroidApp getApp();
  public Resources getResources();
  public int getPort();
  public boolean isStarted();
  public HotswapServerTransport stop();
  public HotswapServerTransport start() throws Exception;

  public HotswapServerTransport close();
  public HotswapServerTransport listenSecure() throws Exception;
  public HotswapServerTransport listenInsecure() throws Exception;
  public boolean isClientConnected();
  public HotswapServerTransport closeClientSocket();
  /**
   * send propagates IOException and JSONException; sendSafe declares none, so callers need no try
   * block.
   */
  public HotswapServerTransport send(HotswapMessage oResponse) throws IOException, JSONException;
  public HotswapServerTransport sendSafe(HotswapMessage oResponse);

  /**
   * The no-argument overload leaves the key store location to the implementation.
   */
  public void regenerateCertificates() throws Exception;
  public void regenerateCertificates(KeyStoreLocation oKeyStoreLocation) throws Exception;

  public CharSequence getText(int iResId);
}
