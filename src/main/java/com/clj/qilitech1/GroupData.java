package com.clj.qilitech1;

import org.litepal.crud.DataSupport;

/**
 * LitePal row for one measuring group: its name and the date and time it was made. Each private
 * field maps to a column; GlossData rows refer to a group by its name in their groupid column.
 */
public class GroupData extends DataSupport {
    /**
     * This getter has no matching setter, because LitePal fills id when the row is saved or
     * loaded.
     */
    public int getId() {
        return id;
    }
    
    /**
     * Date and time are plain strings in the format the callers pass in.
     */
    public String getDate() {
        return date;
    }
    
    public void setDate(String date) {
        this.date = date;
    }
    
    public String getTime() {
        return time;
    }
    
    public void setTime(String time) {
        this.time = time;
    }
    
    public String getGroupname() {
        return groupname;
    }
    
    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }
    
    private int id;
    private String date;
    private String time;
    private String groupname;
}
