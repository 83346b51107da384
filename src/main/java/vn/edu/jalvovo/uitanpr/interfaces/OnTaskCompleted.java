/*
 * Callback contract that hands over a result string and may throw JSON, I/O or XML-parser
 * exceptions.
 */
package vn.edu.jalvovo.uitanpr.interfaces;

import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public interface OnTaskCompleted {
    void updateResult(String result) throws JSONException, IOException, XmlPullParserException;
}
