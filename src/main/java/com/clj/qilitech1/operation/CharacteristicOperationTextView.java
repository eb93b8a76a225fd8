/*
 * A platform Fragment with no methods of its own, holding one layout field and one notify
 * constant.
 */
package com.clj.qilitech1.operation;

import android.app.Fragment;
import android.widget.LinearLayout;

public class CharacteristicOperationTextView extends Fragment {
    private LinearLayout layout_container;
    public static final int PROPERTY_NOTIFY = 1;


}
