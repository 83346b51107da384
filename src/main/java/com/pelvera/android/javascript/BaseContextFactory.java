package com.pelvera.android.javascript;

import org.mozilla.javascript.ContextFactory;

/**
 * The process-wide Rhino context factory. XOneJavascript installs one instance as the global
 * factory; XOneContextListener configures every context it makes and the debugger attaches to it.
 */
public class BaseContextFactory extends ContextFactory
{
}
