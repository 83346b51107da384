/*
 * Collects pairs of view state and colour and turns them into an Android ColorStateList. Each add
 * method appends one state entry and one colour to two parallel lists, so index i of one always
 * belongs to index i of the other. A state entry is either a single Integer or an int[]
 * combination, and build converts both into the int[][] form that ColorStateList takes. String
 * overloads parse colours with Color.parseColor. The variants with a default colour absorb empty
 * or unparsable text, while the others throw.
 */
package com.pelvera.android.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;

public class ColorStateListBuilder {
	
	/**
	 * Holds Integer or int[] entries. A negative attribute id means the state must be absent, e.g.
	 * -state_checked matches unchecked views.
	 */
	private final ArrayList<Object> lstStates = new ArrayList<Object>();
	private final ArrayList<Integer> lstColors = new ArrayList<Integer>();
	
	/**
	 * Throws IllegalArgumentException for empty text and, through parseColor, for text it cannot
	 * parse.
	 */
	public void addState (int state, String color) {
		if (TextUtils.isEmpty (color))
			throw new IllegalArgumentException ("Color argument cannot be empty");
		
		this.addState(state, Color.parseColor(color));
	}

	/**
	 * Never throws for bad colour text: empty or unparsable strings store defaultColor instead, so
	 * "notacolor" with Color.GRAY adds gray.
	 */
	public void addState (int state, String color, int defaultColor) {
		if (TextUtils.isEmpty (color)) {
			this.addState(state, defaultColor);
		} else {
			try {
				this.addState(state, Color.parseColor(color));
			} catch (IllegalArgumentException iae) {
				this.addState(state, defaultColor);
			}
		}
	}

	/**
	 * state may be negative to require that the state is off.
	 */
	public void addState (int state, int color) {
		lstStates.add (state);
		lstColors.add (color);
	}
	
	public void addCheckedDisabledState (String color) {
		if (TextUtils.isEmpty (color))
			throw new IllegalArgumentException ("Color argument cannot be empty");
		
		this.addCheckedDisabledState(Color.parseColor(color));
	}
	
	public void addCheckedDisabledState (int color) {
		// Matches only views that are checked and not enabled.
		lstStates.add (new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled });
		lstColors.add (color);
		
	}

	public void addCheckedState (String color) {
		if (TextUtils.isEmpty (color))
			throw new IllegalArgumentException ("Color argument cannot be empty");
		
		this.addCheckedState(Color.parseColor(color));
	}

	public void addCheckedState (String color, int defaultColor) {
		if (TextUtils.isEmpty(color)) {
			this.addCheckedState(defaultColor);
		} else {
			try {
				this.addCheckedState(Color.parseColor(color));
			} catch (IllegalArgumentException iae) {
				this.addCheckedState(defaultColor);
			}
		}
	}

	public void addCheckedState (int color) {
		lstStates.add (android.R.attr.state_checked);
		lstColors.add (color);
	}
	
	public void addUncheckedDisabledState (String color) {
		if (TextUtils.isEmpty (color))
			throw new IllegalArgumentException ("Color argument cannot be empty");

		this.addUncheckedDisabledState(Color.parseColor(color));
	}
	
	public void addUncheckedDisabledState (int color) {
		lstStates.add (new int[] { -android.R.attr.state_checked, -android.R.attr.state_enabled });
		lstColors.add (color);
	}

	public void addUncheckedState (String color) {
		if (TextUtils.isEmpty (color))
			throw new IllegalArgumentException ("Color argument cannot be empty");

		this.addUncheckedState(Color.parseColor(color));
	}
	
	public void addUncheckedState (String color, int defaultColor) {
		if (TextUtils.isEmpty(color)) {
			this.addUncheckedState(defaultColor);
		} else {
			try {
				this.addUncheckedState(Color.parseColor(color));
			} catch (IllegalArgumentException iae) {
				this.addUncheckedState(defaultColor);
			}
		}
	}

	public void addUncheckedState (int color) {
		lstStates.add (-android.R.attr.state_checked);
		lstColors.add (color);
	}
	
	/**
	 * The two lists always grow together, so either size being zero means nothing was added.
	 */
	public boolean isEmpty () {
		return (lstStates.size() <= 0) || (lstColors.size() <= 0);
	}
	
	/**
	 * ColorStateList uses the first entry whose states all match, so call order matters. For
	 * example, adding the plain checked state before the checked-disabled one gives a checked
	 * disabled view the checked colour. Throws IllegalStateException if nothing was added. The
	 * lists are not cleared, so more states can be appended and build called again.
	 */
	public ColorStateList build () {
		if (lstStates.size() > 0 && lstColors.size() > 0) {
			Object[] states = new Object[lstStates.size()];
			for (int i = 0; i < lstStates.size(); i++) {
				states[i] = lstStates.get(i);
			}
			
			int[] colors = new int[lstColors.size()];
			for (int i = 0; i < lstColors.size(); i++) {
				colors[i] = lstColors.get (i);
			}

			// Wraps each single Integer state in a one-element array and passes int[] combinations
			// through unchanged. These are the only two kinds the add methods store.
			int[][] istates = new int[lstStates.size()][];
			for (int i = 0; i < lstStates.size(); i++) {
				Object state = states[i];
				if (state instanceof Integer) {
					istates[i] = new int[]{ (Integer)state };
				} else if (state.getClass().isArray()) {
					istates[i] = (int[])state;
				}
			}
			
			return new ColorStateList(istates, colors);
		} else {
			throw new IllegalStateException ("No colors were set for any state");
		}
	}
	
}
