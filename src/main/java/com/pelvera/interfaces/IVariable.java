package com.pelvera.interfaces;

import java.util.Vector;

/**
 * Script variable whose contents can be read as a list.
 */
public interface IVariable {
    Vector<Object> GetContents();
}
