/*
 * A LitePal table model for one recorded group of readings. For each of the suffixes 20, 60 and 85
 * it keeps a mean, a maximum, a minimum, a standard deviation and a string. Alongside these it
 * holds a group id, a count, a date and a time stored as strings, an integer GeoInfo and a value
 * name. All methods are plain accessors, so each field changes only when its setter is called, and
 * no field is derived from another.
 */
package com.clj.qilitech1;

import org.litepal.crud.DataSupport;

public class GlossData extends DataSupport {
    /**
     * There is no setter for id, so this class never changes it; it stays 0 unless filled in from
     * outside, as LitePal does for a field named id when a row is saved or read.
     */
    public int getId() {
        return id;
    }
    
    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }
    
    public String getGroupid() {
        return groupid;
    }
    
    public float getGlossvalue20Mean() {
        return glossvalue20Mean;
    }
    
    public void setGlossvalue20Mean(float glossvalue20Mean) {
        this.glossvalue20Mean = glossvalue20Mean;
    }
    
    public float getGlossvalue20Max() {
        return glossvalue20Max;
    }
    
    public void setGlossvalue20Max(float glossvalue20Max) {
        this.glossvalue20Max = glossvalue20Max;
    }
    
    public float getGlossvalue20Min() {
        return glossvalue20Min;
    }
    
    public void setGlossvalue20Min(float glossvalue20Min) {
        this.glossvalue20Min = glossvalue20Min;
    }
    
    public float getGlossvalue20Stdv() {
        return glossvalue20Stdv;
    }
    
    public void setGlossvalue20Stdv(float glossvalue20Stdv) {
        this.glossvalue20Stdv = glossvalue20Stdv;
    }
    
    public float getGlossvalue60Mean() {
        return glossvalue60Mean;
    }
    
    public void setGlossvalue60Mean(float glossvalue60Mean) {
        this.glossvalue60Mean = glossvalue60Mean;
    }
    
    public float getGlossvalue60Max() {
        return glossvalue60Max;
    }
    
    public void setGlossvalue60Max(float glossvalue60Max) {
        this.glossvalue60Max = glossvalue60Max;
    }
    
    public float getGlossvalue60Min() {
        return glossvalue60Min;
    }
    
    public void setGlossvalue60Min(float glossvalue60Min) {
        this.glossvalue60Min = glossvalue60Min;
    }
    
    public float getGlossvalue60Stdv() {
        return glossvalue60Stdv;
    }
    
    public void setGlossvalue60Stdv(float glossvalue60Stdv) {
        this.glossvalue60Stdv = glossvalue60Stdv;
    }
    
    public float getGlossvalue85Mean() {
        return glossvalue85Mean;
    }
    
    public void setGlossvalue85Mean(float glossvalue85Mean) {
        this.glossvalue85Mean = glossvalue85Mean;
    }
    
    public float getGlossvalue85Max() {
        return glossvalue85Max;
    }
    
    public void setGlossvalue85Max(float glossvalue85Max) {
        this.glossvalue85Max = glossvalue85Max;
    }
    
    public float getGlossvalue85Min() {
        return glossvalue85Min;
    }
    
    public void setGlossvalue85Min(float glossvalue85Min) {
        this.glossvalue85Min = glossvalue85Min;
    }
    
    public float getGlossvalue85Stdv() {
        return glossvalue85Stdv;
    }
    
    public void setGlossvalue85Stdv(float glossvalue85Stdv) {
        this.glossvalue85Stdv = glossvalue85Stdv;
    }
    
    public void setDate(String date) {
        // The field is named Date with a capital letter and the parameter date is lower case; Java
        // names are case-sensitive, so the plain assignment targets the field without needing
        // this.
        Date = date;
    }
    
    public void setTime(String time) {
        // Same case difference as setDate, so Time here is the field.
        Time = time;
    }
    
    public String getDate() {
        return Date;
    }
    
    public String getTime() {
        return Time;
    }
    
    public int getCountnum() {
        return countnum;
    }
    
    public void setCountnum(int countnum) {
        this.countnum = countnum;
    }
    
    private int id;
    /**
     * Set only through setCountnum; nothing here checks it against the other fields.
     */
    private int countnum;
    private String groupid;
    private float glossvalue20Mean;
    private float glossvalue20Max;
    private float glossvalue20Min;
    /**
     * Each stdv field is stored as given; the class computes no statistics, so mean, max, min and
     * stdv must be filled in by the caller and can disagree, for example max 40 with min 45.
     */
    private float glossvalue20Stdv;
    private float glossvalue60Mean;
    private float glossvalue60Max;
    private float glossvalue60Min;
    private float glossvalue60Stdv;
    private float glossvalue85Mean;
    private float glossvalue85Max;
    private float glossvalue85Min;
    private float glossvalue85Stdv;
    private String glossvalue20ico;
    private String glossvalue60ico;
    private String glossvalue85ico;
    /**
     * Date and Time are kept as separate strings, so sorting or comparing them as times depends on
     * the format the caller writes.
     */
    private String Date;
    private String Time;
    /**
     * Unlike the geoinfo fields of PassorFailData and StatData, GeoInfo here is an int.
     */
    private int GeoInfo;
    private String valuename;
    
    public String getGlossvalue20ico() {
        return glossvalue20ico;
    }
    
    public void setGlossvalue20ico(String glossvalue20ico) {
        this.glossvalue20ico = glossvalue20ico;
    }
    
    public String getGlossvalue60ico() {
        return glossvalue60ico;
    }
    
    public void setGlossvalue60ico(String glossvalue60ico) {
        this.glossvalue60ico = glossvalue60ico;
    }
    
    public String getGlossvalue85ico() {
        return glossvalue85ico;
    }
    
    public void setGlossvalue85ico(String glossvalue85ico) {
        this.glossvalue85ico = glossvalue85ico;
    }
    
    public int getGeoInfo() {
        return GeoInfo;
    }
    
    public void setGeoInfo(int geoInfo) {
        GeoInfo = geoInfo;
    }
    
    public String getValuename() {
        return valuename;
    }
    
    public void setValuename(String valuename) {
        this.valuename = valuename;
    }
}
