/*
 * Declares the server side of a hotswap session. handleClientResponse takes a JSON request and
 * returns a HotswapMessage, and the do-methods share that shape, each handling one command such as
 * state, file upload, attribute and CSS changes, collection loading, refresh or script running.
 * Some take no request argument. downloadAllFiles differs, filling a supplied response object
 * instead of returning a message. A flag getter and setter record whether code is being
 * hotswapped.
 */
package com.pelvera.interfaces;

import com.pelvera.absclass.HotswapMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface HotswapServer
{
  /**
   * The most general entry point; it takes the raw request JSON and may throw any Exception.
   */
  public abstract HotswapMessage handleClientResponse(JSONObject oRequest) throws Exception;
  /**
   * doState and doStatus take no request and narrow their checked exceptions to JSONException and
   * IOException.
   */
  public abstract HotswapMessage doState() throws JSONException, IOException;
  public abstract HotswapMessage doStatus() throws JSONException, IOException;
  public abstract HotswapMessage doUploadFile(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doListAppFiles(JSONObject oRequest) throws Exception;
  /**
   * doDebug declares only JSONException, unlike the other request-taking methods.
   */
  public abstract HotswapMessage doDebug(JSONObject oRequest) throws JSONException;
  public abstract HotswapMessage doEnableDeviceLogging() throws Exception;
  public abstract HotswapMessage doDisableDeviceLogging() throws Exception;
  public abstract HotswapMessage doLaunchApplication(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doExitApplication(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doDeleteAttribute(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doSetAttribute(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doReplaceProperty(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doDeleteCssAttribute(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doSetCssAttribute(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doLoadCollection(JSONObject oRequest) throws Exception;
  public abstract HotswapMessage doLoadIncludeFile(JSONObject oRequest) throws Exception;
  /**
   * doDirectDownload narrows its checked exceptions to JSONException and IOException.
   */
  public abstract HotswapMessage doDirectDownload(JSONObject oRequest) throws JSONException, IOException;
  /**
   * Returns nothing and writes into oResponse; InterruptedException in its signature means it may
   * be interrupted while waiting.
   */
  public abstract void downloadAllFiles(JSONObject oRequest, JSONObject oResponse) throws InterruptedException, IOException, JSONException;
  public abstract HotswapMessage doRefresh(JSONObject oRequest) throws Exception;
  public HotswapMessage doRelayout(JSONObject oRequest) throws Exception;
  /**
   * Like the logging pair, the live edition switches take no request argument.
   */
  public HotswapMessage doEnableLiveEditionMode() throws Exception;
  public HotswapMessage doDisableLiveEditionMode() throws Exception;
  public HotswapMessage doEnableVoiceRecognition(JSONObject oRequest) throws Exception;
  public HotswapMessage doRunScript(JSONObject oRequest) throws Exception;
  public HotswapMessage doSpeak(JSONObject oRequest) throws Exception;
  /**
   * IXoneAndroidApp declares the same setter and getter pair.
   */
  public void setIsHotswappingCode(boolean bValue);
  public boolean isHotswappingCode();
}
