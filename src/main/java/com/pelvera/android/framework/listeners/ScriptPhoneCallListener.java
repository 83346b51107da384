package com.pelvera.android.framework.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * A single listener for the whole process, registered with TelephonyManager once. After an
 * answered or dialled call ends, it runs "oncallend" on the selected company.
 */
public class ScriptPhoneCallListener extends PhoneStateListener
{
    public static final String NODE_ONCALLEND = "oncallend";
    public static final String NODE_ONCALLSTART = "oncallstart";
    private static ScriptPhoneCallListener instance;

    private long nStartTime;
    private String sPhoneNumber;
    /**
     * Starts at -1, so an initial IDLE is never taken as a call end.
     */
    private int nPreviousState = -1;

	private ScriptPhoneCallListener()
	{
	}

    /**
     * Establece el listener para escuchar cambios en el estado TelephonyManager.
     * Si ya habia una instancia, sustituimos el numero y listo. Si no, instanciamos un TelephonyManager
     * y establecemos el listener
     * 
     * Se ejecuta siempre en el hilo de UI
     * 
     * @param sPhoneNumber Numero de telefono que se pasara al nodo oncallend
     * @throws InterruptedException Si se interrumpe la espera al hilo de UI
     */
	public static void listen(final String sPhoneNumber) throws InterruptedException
	{
	    if (TextUtils.isEmpty(sPhoneNumber))
	        throw new IllegalArgumentException("Phone number cannot be empty");

	    if (Utils.isUiThread())
	    {
	        listenInternal(sPhoneNumber);
	    }
	    else
        {
            Utils.runOnUiThreadAndWait(new RunnableWithException<Void>()
            {
                @Override
                public void run()
                {
                    listenInternal(sPhoneNumber);
                }
            });
        }
    }

    private static void listenInternal(final String sPhoneNumber)
    {
        // instance is only touched on the UI thread, so this check-then-create needs no lock.
        if (instance == null)
        {
            final TelephonyManager tlManager = Utils.getTelephonyManager(xoneApp.get());
            instance = new ScriptPhoneCallListener();
            tlManager.listen(instance, LISTEN_CALL_STATE);
        }
        // Only the latest number is kept, and it is the one reported at the next call end.
        instance.setPhoneNumber(sPhoneNumber);
    }

    /**
     * Establece el numero de telefono
     * 
     * @param sPhone numero de telefono
     */
    private void setPhoneNumber(final String sPhone)
    {
        sPhoneNumber = sPhone;
		}

    /**
     * Establece el anterior estado del TelephonyManager
     * 
     * @param nState estado del telephony manager
     */
    private void setPreviousState(final int nState)
    {
        nPreviousState = nState;
    }

    /**
     * Devuelve el estado anterior al actual
     * 
     * @return estado anterior
     */
    private int getPreviousState()
    {
        return nPreviousState;
	}

    /**
     * Implementamos un cambio de estado en el telephonyManager para controlar los estados.
     * 
     * @param state Estado del telephony manager
     * @param phoneNumber Numero de telefono recibido (no se usa)
     */
    @Override
    public void onCallStateChanged(int state, final String phoneNumber)
    {
        switch(state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                final int nPrevState = getPreviousState();
                // The state is stored before the node runs, so a failing node cannot make the next
                // IDLE fire again.
                setPreviousState(state);
                // Only OFFHOOK followed by IDLE is an ended call. RINGING followed by IDLE runs
                // nothing.
                if (nPrevState == TelephonyManager.CALL_STATE_OFFHOOK)
                {
                    try
                    {
                        final IXoneObject xoDataObject = getCompany();
                        // Variables are set only when the company defines the node.
                        if (xoDataObject != null && xoDataObject.GetNode(NODE_ONCALLEND) != null)
                        {
                            addLastCallDetails(xoDataObject);
                            xoDataObject.ExecuteNode(NODE_ONCALLEND);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Failures are only printed; nothing is rethrown into the telephony
                        // callback.
                        ex.printStackTrace();
                    }
                }
            break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                setPreviousState(state);
                // Reset at each OFFHOOK, so duration counts from pickup or dialling, not from
                // ringing.
                nStartTime = System.currentTimeMillis();
            break;

            case TelephonyManager.CALL_STATE_RINGING:
                setPreviousState(state);
            break;
        }
	}

    /**
     * Recuperamos la empresa seleccionada
     * 
     * @return xoDataObject empresa seleccionada
     */
    private IXoneObject getCompany()
    {
        final IXoneApp xoApp = xoneApp.getAppData();
        if (xoApp == null)
            return null;

        return xoApp.getCompany();
	}

    /**
     * Establecemos el numero de telefono y la duracion de la llamada en las variables de la empresa
     * 
     * @param xoDataObject Empresa seleccionada
     */
    private void addLastCallDetails(final IXoneObject xoDataObject)
    {
        xoDataObject.setVariables("##NUMERO##", sPhoneNumber);

        // Whole seconds, truncated: 65,900 ms gives 65.
        final long nCallDuration = (System.currentTimeMillis() - nStartTime) / 1000;
        Utils.DebugLog("PerformanceTests", "duracion: " + nCallDuration);

        xoDataObject.setVariables("##DURACION##", nCallDuration);
	}
	}
