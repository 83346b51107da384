package com.pelvera.data;

/**
 * The machine-learning data of an application, as IXoneApp.getAppMachineLearningData returns it.
 * No code reads any member of it: an application without such data returns null.
 */
public class AppMachineLearningData {
}
