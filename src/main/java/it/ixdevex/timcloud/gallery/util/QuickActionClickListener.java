/*
 * Extends the item-click listener with setters that hand it an element object and a Dialog.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.Dialog;
import android.widget.AdapterView;

public interface QuickActionClickListener extends AdapterView.OnItemClickListener {

    void setElement(Object quickActionString);
    void setDialog(Dialog dialog);
}
