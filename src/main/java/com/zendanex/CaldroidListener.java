package com.zendanex;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener extends com.roomorama.caldroid.CaldroidListener {
    
    /**
     * This OnClick event is called back when user click on a date box.
     * 
     * @param date
     * @param view
     */
    public abstract void onSelectDate(Date date, View view);
    
    /**
     * Empty by default, so subclasses override it only when they need month changes.
     */
    public void onChangeMonth(int month, int year) {
        
    }
    
}
