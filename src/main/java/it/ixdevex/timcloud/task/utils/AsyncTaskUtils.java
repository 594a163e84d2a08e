/*
 * Returns the value of the first child node of the first responseDescription element in a parsed
 * XML document, or null when that element has no children.
 */
package it.ixdevex.timcloud.task.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AsyncTaskUtils {

    public static String getResponseDescription(Document doc){
        String result = null;

        // Throws NullPointerException when the document has no responseDescription element, since
        // item(0) then returns null.
        NodeList nlValues = doc.getElementsByTagName("responseDescription").item(0)
                .getChildNodes();

        if(nlValues != null){
            Node nValue = nlValues.item(0);

            if(nValue != null){
                result = nValue.getNodeValue();
            }
        }

        return result;
    }
}
