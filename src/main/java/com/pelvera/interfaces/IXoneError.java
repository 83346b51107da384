package com.pelvera.interfaces;

/**
 * Last error of an application, collection or connection.
 */
public interface IXoneError {
    int getNumber();

    String getDescription();

    String getFailedSql();

    void Clear();
}
