/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.pelvera.live.exceptions;

public class UpdateInProgress extends Exception 
{	
}
