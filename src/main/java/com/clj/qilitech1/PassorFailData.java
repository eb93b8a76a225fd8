/*
 * A LitePal table model that stores, for each of the suffixes 20, 60 and 85, a string, a value, a
 * difference value, a percentage and a boolean, plus an id with both getter and setter. It is a
 * passive record: fields change only through their setters, and no method reads one field to
 * compute another, so the caller that fills it must keep the three suffix groups consistent.
 */
package com.clj.qilitech1;

import org.litepal.crud.DataSupport;

public class PassorFailData extends DataSupport {
    public float getPassorfailvalue20() {
        return passorfailvalue20;
    }
    
    public void setPassorfailvalue20(float passorfailvalue20) {
        this.passorfailvalue20 = passorfailvalue20;
    }
    
    public float getPassorfailvalue60() {
        return passorfailvalue60;
    }
    
    public void setPassorfailvalue60(float passorfailvalue60) {
        this.passorfailvalue60 = passorfailvalue60;
    }
    
    public float getPassorfailvalue85() {
        return passorfailvalue85;
    }
    
    public void setPassorfailvalue85(float passorfailvalue85) {
        this.passorfailvalue85 = passorfailvalue85;
    }
    
    /**
     * A new instance has every field at its Java default: id 0, floats 0f, flags false, strings
     * null.
     */
    public PassorFailData(){
    }
    
    /**
     * Unlike GlossData, this class has setId as well as getId, so code can assign id directly;
     * without a call it stays 0.
     */
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getGeoinfo20() {
        return geoinfo20;
    }
    
    public void setGeoinfo20(String geoinfo20) {
        this.geoinfo20 = geoinfo20;
    }
    
    public String getGeoinfo60() {
        return geoinfo60;
    }
    
    public void setGeoinfo60(String geoinfo60) {
        this.geoinfo60 = geoinfo60;
    }
    
    public String getGeoinfo85() {
        return geoinfo85;
    }
    
    public void setGeoinfo85(String geoinfo85) {
        this.geoinfo85 = geoinfo85;
    }
    
    public float getPassorfaildiffvalue20() {
        return passorfaildiffvalue20;
    }
    
    public void setPassorfaildiffvalue20(float passorfaildiffvalue20) {
        this.passorfaildiffvalue20 = passorfaildiffvalue20;
    }
    
    public float getPassorfaildiffvalue60() {
        return passorfaildiffvalue60;
    }
    
    public void setPassorfaildiffvalue60(float passorfaildiffvalue60) {
        this.passorfaildiffvalue60 = passorfaildiffvalue60;
    }
    
    public float getPassorfaildiffvalue85() {
        return passorfaildiffvalue85;
    }
    
    public void setPassorfaildiffvalue85(float passorfaildiffvalue85) {
        this.passorfaildiffvalue85 = passorfaildiffvalue85;
    }
    
    public float getPercentofpassvalue20() {
        return percentofpassvalue20;
    }
    
    public void setPercentofpassvalue20(float percentofpassvalue20) {
        this.percentofpassvalue20 = percentofpassvalue20;
    }
    
    public float getPercentofpassvalue60() {
        return percentofpassvalue60;
    }
    
    public void setPercentofpassvalue60(float percentofpassvalue60) {
        this.percentofpassvalue60 = percentofpassvalue60;
    }
    
    public float getPercentofpassvalue85() {
        return percentofpassvalue85;
    }
    
    public void setPercentofpassvalue85(float percentofpassvalue85) {
        this.percentofpassvalue85 = percentofpassvalue85;
    }
    
    /**
     * Boolean getters use the is prefix, the JavaBeans form for boolean properties, so
     * isHappyorsad20 reads happyorsad20.
     */
    public boolean isHappyorsad20() {
        return happyorsad20;
    }
    
    public void setHappyorsad20(boolean happyorsad20) {
        this.happyorsad20 = happyorsad20;
    }
    
    public boolean isHappyorsad60() {
        return happyorsad60;
    }
    
    public void setHappyorsad60(boolean happyorsad60) {
        this.happyorsad60 = happyorsad60;
    }
    
    public boolean isHappyorsad85() {
        return happyorsad85;
    }
    
    public void setHappyorsad85(boolean happyorsad85) {
        this.happyorsad85 = happyorsad85;
    }
    
    private int id;
    /**
     * Each geoinfo field is a String and may be null until set.
     */
    private String geoinfo20;
    private String geoinfo60;
    private String geoinfo85;
    /**
     * Each suffix owns one field in each of the five groups, listed in the order 20, 60, 85;
     * adding a suffix means adding a field to every group along with its accessors.
     */
    private float passorfailvalue20;
    private float passorfailvalue60;
    private float passorfailvalue85;
    /**
     * The diff and percent floats are stored as given; nothing here derives them from
     * passorfailvalue, so a percentage of 150 or a negative difference is kept unchanged.
     */
    private float passorfaildiffvalue20;
    private float passorfaildiffvalue60;
    private float passorfaildiffvalue85;
    private float percentofpassvalue20;
    private float percentofpassvalue60;
    private float percentofpassvalue85;
    /**
     * Booleans start false, so a record never given a result reads the same as one explicitly set
     * to false.
     */
    private boolean happyorsad20;
    private boolean happyorsad60;
    private boolean happyorsad85;
    
    
}
