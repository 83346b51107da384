package com.pelvera.android.framework.listeners;

import android.media.MediaPlayer;

import com.pelvera.android.utils.Utils;

/**
 * Logs player errors, naming known codes and printing the number for any other.
 */
public class VideoPlayerOnErrorLogger implements MediaPlayer.OnErrorListener
{
	/**
	 * Utiliza una implementacion por defecto para gestionar los errores
	 * 
	 * @param mp El objeto MediaPlayer nativo que ha producido el error
	 * @param nWhat el tipo de error que ha ocurrido
	 * @param nExtra Un codigo de error adicional para el tipo de error
	 * @return Valor booleano que muestra si se maneja el error, o no
	 */
	public boolean onError(MediaPlayer mp, 
			               int nWhat, 
			               int nExtra) 
	{
		final StringBuilder errorMsg = new StringBuilder("Video file preview error. nWhat == ");
		switch (nWhat)
		{
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				errorMsg.append("MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            	errorMsg.append("MEDIA_ERROR_SERVER_DIED");
                break;
            default:
            	errorMsg.append(nWhat);
		}
		
		errorMsg.append(" nExtra == ");
		switch (nExtra)
		{
			case MediaPlayer.MEDIA_ERROR_SYSTEM:
				errorMsg.append("MEDIA_ERROR_SYSTEM");
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				errorMsg.append("MEDIA_ERROR_IO");
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				errorMsg.append("MEDIA_ERROR_MALFORMED");
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				errorMsg.append("MEDIA_ERROR_UNSUPPORTED");
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				errorMsg.append("MEDIA_ERROR_TIMED_OUT");
				break;
			default:
				errorMsg.append(nExtra);
				break;
		}
		
		Utils.DebugLog("XoneAndroidFramework", errorMsg);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call its
		// OnCompletionListener.
		return true;
	}

}
