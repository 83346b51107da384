package com.pelvera.android.script.data;

/**
 * The HTTP methods of the $http object; toString gives the method as sent on the wire.
 */
public enum HttpMethod
{
	POST,
	GET,
	PUT,
	DELETE,
	PATCH
}
