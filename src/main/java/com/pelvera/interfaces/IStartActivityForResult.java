/*
 * Starts activities for a result, with or without an options Bundle, and lets
 * IStartActivityForResultCallback objects register and unregister.
 */
package com.pelvera.interfaces;

import android.content.Intent;
import android.os.Bundle;

public interface IStartActivityForResult
{
  public void startActivityForResult(Intent intent, int requestCode);

  public void startActivityForResult(Intent intent, int requestCode, Bundle aoBundle);

  public void addStartActivityForResultCallback(IStartActivityForResultCallback oCallback);

  public void removeStartActivityForResultCallback(IStartActivityForResultCallback oCallback);
}
