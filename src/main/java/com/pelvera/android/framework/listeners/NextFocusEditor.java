/*
 * Handles the keyboard action key on fixed-line edit fields whose tag holds the field name. The
 * handler acts on Next, Send, Search, Go or Enter only when the field's "fixed-lines" property is
 * true and its text has exactly the "lines" count of lines. In that case focus moves to the
 * nearest text field to the right or below. If there is none, the keyboard is hidden and the text
 * is written to the data object. Properties and data object are read through the XoneBaseActivity
 * found by unwrapping the view's context.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import xone.utils.StringUtils;

/**
 * Listener que gestiona las acciones del teclado en los edits de lineas fijas.
 * Cuando se alcanza el numero maximo de lineas, pasa el foco al siguiente campo
 * o, si no lo hay, oculta el teclado y actualiza el valor del campo.
 * 
 * edit.setOnEditorActionListener(new NextFocusEditor());
 * 
 * */
public class NextFocusEditor implements TextView.OnEditorActionListener 
{
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		final XoneBaseActivity baseActivity = getActivity(v);
		final String sFieldName = (String) v.getTag();
		
		// Fields without a name tag are not managed here, and returning false leaves the
		// TextView's default handling in place.
		if (TextUtils.isEmpty(sFieldName))
			return false;

		try 
		{
			switch (actionId) 
			{
			case EditorInfo.IME_ACTION_NEXT:
			case EditorInfo.IME_ACTION_SEND:
			case EditorInfo.IME_ACTION_SEARCH:
			case EditorInfo.IME_ACTION_GO:
				break;
			default:
				// Any other action counts only when it is IME_NULL carrying the Enter key;
				// everything else falls back to default handling.
				if (actionId != EditorInfo.IME_NULL || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
					return false;						
			}
			
			if (!isFixedLines(v))
				return false;
				
			if (!isMaxLinesReached(v))
				return false;

            final IXoneObject dataObject = baseActivity.getDataObject();
			// With "forceonchange" set, the typed value is pushed to the data object before focus
			// moves on, not only when the last field is left.
			if (dataObject != null &&
                StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sFieldName, "forceonchange"), false))
			{
				baseActivity.UpdateDataObjecValue(dataObject, sFieldName,
					v.getText().toString());
			}

			final TextView tvNextToRight = getNextFocus(v, View.FOCUS_RIGHT);
			final TextView tvNext = getNextFocus(v, View.FOCUS_DOWN);
			
			// Prefers the field to the right unless it is missing, sits above this one, or a field
			// below sits at or above it. For example, with this field's top at 100, right at 100
			// and below at 200, right is kept. With right at 200 and below at 200, below is
			// chosen.
			TextView tvNextFocus = tvNextToRight;
			
			if (tvNextToRight == null || Utils.getRelativeTop(tvNextToRight) < Utils.getRelativeTop(v))
			{
				tvNextFocus = tvNext;
			}
			else if (tvNext != null && 
					Utils.getRelativeTop(tvNextToRight) >= Utils.getRelativeTop(tvNext))
			{
				tvNextFocus = tvNext;				
			}
			
			// When moving down, the field left of the one below wins if it is not this field and
			// lies lower than this field, so focus starts further left on the next row.
			if (tvNext != null && tvNextFocus == tvNext)
			{
				final TextView tvNextToLeft = getNextFocus(tvNext, View.FOCUS_LEFT);
				if (tvNextToLeft != null && tvNextToLeft != v && 
					Utils.getRelativeTop(tvNextToLeft) > Utils.getRelativeTop(v))
				{
					tvNextFocus = tvNextToLeft;
				}
			}
			
			if (tvNextFocus != null)
			{
				tvNextFocus.requestFocus();
				return true;
			}

			// Ocultar el teclado virtual
			getInputMethodManager().hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			// Reached only when no candidate exists: the value is stored in the data object, which
			// is fetched again here.
			final String sValue = v.getText().toString();
			baseActivity.UpdateDataObjecValue(baseActivity.getDataObject(), sFieldName, sValue);

			// Event has been consumed.
			return true;
		} 
		catch (Exception e) 
		{
			// Failures, including a non-numeric "lines" value or an unavailable input method
			// service, are reported through the activity's handler, and the action then returns
			// false.
			ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.get().appData());
		}

		return false;
	}
	
	/**
	 * Walks the ContextWrapper chain from the view's context until an XoneBaseActivity is found;
	 * otherwise it returns the innermost context reached.
	 */
	@SuppressWarnings("unchecked")
	private <T extends XoneBaseActivity> T getActivity(TextView textView)
	{
		Context context = textView.getContext();
		if (context instanceof XoneBaseActivity)
			return (T) context;
			
		while  (context instanceof ContextWrapper)
		{
			if (context instanceof XoneBaseActivity)
				return (T) context;
				
			context = ((ContextWrapper) context).getBaseContext();
		}
		
		return (T) context;
	}
	
	private boolean isFixedLines(TextView textView) throws Exception
	{
		final String sFieldName = (String) textView.getTag();
		final IXoneObject dataObject = getActivity(textView).getDataObject();
		
		if (dataObject == null)
			return false;
			
		final String sValue = dataObject.FieldPropertyValue(sFieldName, "fixed-lines");
		return StringUtils.ParseBoolValue(sValue, false);
	}
	
	/**
	 * Counts lines as newlines plus one and matches only on equality. For example, "a\nb" with
	 * lines "2" counts as reached, but "a\nb\nc" with "2" does not. An empty "lines" value is
	 * never reached.
	 */
	private boolean isMaxLinesReached(TextView textView) throws Exception
	{
		final String sFieldName = (String) textView.getTag();
		final IXoneObject dataObject = getActivity(textView).getDataObject();
		
		if (dataObject == null)
			return false;
			
		final String sMaxLines = dataObject.FieldPropertyValue(sFieldName, "lines");
		
		if (TextUtils.isEmpty(sMaxLines))
			return false;
		
		final String sText = textView.getText().toString();
		
		int nNumLines = 1;
		for (int nIndex = 0; nIndex < sText.length(); nIndex++)
		{
			if (sText.charAt(nIndex) == '\n')
				nNumLines++;
		}
		
		final int nMaxLines = Integer.parseInt(sMaxLines);
			
		return nMaxLines == nNumLines;
	}

	/**
	 * Asks FocusFinder for the next focusable view in the given direction inside the container. It
	 * steps past results that are not TextViews until one is found or none remain.
	 */
	private static TextView getNextFocus(final View view,
			final int direction) 
	{
		if (view == null)
			return null;
		
		final FocusFinder focusManager = FocusFinder.getInstance();
		
		final ViewParent viewGroup = findGlobalContainerOld(view);
		if (viewGroup == null)
			return null;
			
		View nextFocus = null;
		
		try
		{			
			nextFocus = focusManager.findNextFocus((ViewGroup) viewGroup, view, direction);
			while (nextFocus != null) 
			{
				if (nextFocus instanceof TextView)
					break;				
	
				nextFocus = focusManager.findNextFocus((ViewGroup) viewGroup, nextFocus, direction);
			}
		}
		catch (IllegalArgumentException ex)
		{
			// Si la vista no desciende del contenedor global, buscamos en el
			// EditGroupView mas cercano.
			final String sMsg = Utils.getThrowableMessage(ex);
			// Only the "not a descendant" failure is recovered, by searching again inside the
			// nearest EditGroupView ancestor; any other error propagates.
			if (!sMsg.contains("parameter must be a descendant of this view"))
				throw ex;
				
			final ViewParent viewGroupNew = findGlobalContainerNew(view);
			if (viewGroupNew == null)
				return null;
				
			nextFocus = focusManager.findNextFocus((ViewGroup) viewGroupNew, view, direction);
			while (nextFocus != null) 
			{
				if (nextFocus instanceof TextView)
					break;				
	
				nextFocus = focusManager.findNextFocus((ViewGroup) viewGroupNew, nextFocus, direction);
			}		
		}
		
		if (nextFocus != null)
			return (TextView) nextFocus;
		else
			return null;
	}
	
	/**
	 * Uses the view tagged "##FRAME##1" under the root view as the container. It falls back to the
	 * nearest EditGroupView ancestor when no view has that tag.
	 */
	private static ViewGroup findGlobalContainerOld(final View view)
	{
		final View rootView = view.getRootView();
		if (rootView == null)
			return null;

		ViewGroup viewGroup =
				(ViewGroup) rootView.findViewWithTag("##FRAME##1");
		if (viewGroup == null)
			return findGroup(view);

		return viewGroup;
	}
	
	private static ViewParent findGlobalContainerNew(final View view)
	{
		return findGroup(view);
	}
	
	/**
	 * Recursive walk up the parents, counting the view itself. It stops with null at a parent that
	 * is not a View, such as the window root.
	 */
	private static ViewGroup findGroup(final View childView)
	{
		if (childView == null)
			return null;
		
		if (childView instanceof EditGroupView)
			return (ViewGroup) childView;
		
		final ViewParent giParent = childView.getParent();
		if (giParent instanceof View)
			return findGroup((View) giParent);
					
		return null;		
	}
	
	private InputMethodManager getInputMethodManager()
	{
		// Throws when the service is unavailable; the catch in onEditorAction reports it.
		final Object oInputManager = xoneApp.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (!(oInputManager instanceof InputMethodManager))
			throw new NullPointerException("Cannot obtain InputMethodManager instance");
		
		return (InputMethodManager) oInputManager;
	}
}
