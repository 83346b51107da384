/*
 * Handles drag and drop onto views of an EditViewHyper screen. On drop, the dragged view, taken
 * from the event's local state, is repositioned in its FrameLayout. It snaps to the target frame's
 * margins when its drop target names that frame, or is centred on the drop point inside a drag
 * area. It is then shown again, and the activity runs its drag node with the clip text and the
 * target's tag. When the drag ends, a dragged view that is still hidden is made visible.
 */
package com.pelvera.android.framework.listeners;

import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.EditFramePage;

public class OnDragListenerCompatibility implements View.OnDragListener 
{		
	private EditViewHyper editView;
	
	public OnDragListenerCompatibility(EditViewHyper editView)
	{
		this.editView = editView;
	}
	
	@Override
	public boolean onDrag(View v, DragEvent event) 
	{
		try
		{
			int action = event.getAction();
			
			switch (action) 
			{
			case DragEvent.ACTION_DRAG_STARTED:
				// do nothing
				break;
			
			case DragEvent.ACTION_DROP:
				final View view = (View) event.getLocalState();

				if (view != null)
				{
					if (v instanceof EditFramePage)
					{
						final EditFramePage frame = (EditFramePage) v;
						// The dragged view is read as an EditFramePage here to obtain its drop
						// target name.
						final String sDropTarget = ((EditFramePage) view).getDropTarget();
						
						if (!TextUtils.isEmpty(sDropTarget) && 
								String.valueOf(frame.getTag()).equals("##FRAME##" + sDropTarget))
						{
							FrameLayout.LayoutParams root = (FrameLayout.LayoutParams) view.getLayoutParams();
							if (root != null)
							{
								root.leftMargin = ((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin;
								root.topMargin = ((FrameLayout.LayoutParams) frame.getLayoutParams()).topMargin;
								view.setLayoutParams(root);
							}
						}
						else if (frame.isDragArea())
						{
							FrameLayout.LayoutParams root = (FrameLayout.LayoutParams) view.getLayoutParams();
							if (root != null)
							{
								// Centres the view on the drop point: a drop at x 300 with a view
								// width of 100 gives leftMargin 250.
								root.leftMargin = (int) event.getX() - (view.getWidth() / 2);
								root.topMargin = (int) event.getY() - (view.getHeight() / 2);
								view.setLayoutParams(root);
							}
						}
					}
					
					view.setVisibility(View.VISIBLE);
				}
				
				editView.executeDragNode(String.valueOf(event.getClipData().getItemAt(0).getText()), String.valueOf(v.getTag()));
				break;
			
			case DragEvent.ACTION_DRAG_ENDED:
				final Object obj = event.getLocalState();
				if (obj instanceof View)
				{
					final View viewApp = (View) obj;
					if (viewApp.getVisibility() != View.VISIBLE)
					{
						// Posting defers the visibility change until the current drag event has
						// been dispatched.
						viewApp.post(new Runnable() 
						{
							public void run() 
							{
								viewApp.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				
				break;
				
			default:
			}
		}
		catch (Exception ex)
		{
			if (editView != null && !editView.isDestroyedCompat())
			{
				editView.handleError(ex);
			}
			else
			{
				ex.printStackTrace();
			}
		}
		
		// Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
		// receiving the rest of the drag's events.
		return true;
	}
}
