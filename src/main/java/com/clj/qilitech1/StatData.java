/*
 * Plain holder, not a LitePal model, for one set of statistics: an integer id and, for each of the
 * suffixes 20, 60 and 85, a string plus current, maximum, minimum, average, range and standard
 * deviation values. Objects are built in one step by the 22-argument constructor, which only
 * copies its arguments, and any field can later be replaced through its setter. No method derives
 * one value from another, so whoever builds the object decides whether the numbers agree.
 */
package com.clj.qilitech1;

public class StatData  {
    
    
    /**
     * Range accessors come first in the file, but in the constructor the range arguments follow
     * the averages.
     */
    public float getRangevalue20() {
        return rangevalue20;
    }

    public void setRangevalue20(float rangevalue20) {
        this.rangevalue20 = rangevalue20;
    }

    public float getRangevalue60() {
        return rangevalue60;
    }

    public void setRangevalue60(float rangevalue60) {
        this.rangevalue60 = rangevalue60;
    }

    public float getRangevalue85() {
        return rangevalue85;
    }

    public void setRangevalue85(float rangevalue85) {
        this.rangevalue85 = rangevalue85;
    }

    /**
     * statId is never generated here; it is whatever the constructor or setStatId last received.
     */
    public int getStatId() {
        return statId;
    }
    
    public void setStatId(int statId) {
        this.statId = statId;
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
    
    public float getCurrentvalue20() {
        return currentvalue20;
    }
    
    public void setCurrentvalue20(float currentvalue20) {
        this.currentvalue20 = currentvalue20;
    }
    
    public float getCurrentvalue60() {
        return currentvalue60;
    }
    
    public void setCurrentvalue60(float currentvalue60) {
        this.currentvalue60 = currentvalue60;
    }
    
    public float getCurrentvalue85() {
        return currentvalue85;
    }
    
    public void setCurrentvalue85(float currentvalue85) {
        this.currentvalue85 = currentvalue85;
    }
    
    public float getMaxvalue20() {
        return maxvalue20;
    }
    
    public void setMaxvalue20(float maxvalue20) {
        this.maxvalue20 = maxvalue20;
    }
    
    public float getMaxvalue60() {
        return maxvalue60;
    }
    
    public void setMaxvalue60(float maxvalue60) {
        this.maxvalue60 = maxvalue60;
    }
    
    public float getMaxvalue85() {
        return maxvalue85;
    }
    
    public void setMaxvalue85(float maxvalue85) {
        this.maxvalue85 = maxvalue85;
    }
    
    public float getMinvalue20() {
        return minvalue20;
    }
    
    public void setMinvalue20(float minvalue20) {
        this.minvalue20 = minvalue20;
    }
    
    public float getMinvalue60() {
        return minvalue60;
    }
    
    public void setMinvalue60(float minvalue60) {
        this.minvalue60 = minvalue60;
    }
    
    public float getMinvalue85() {
        return minvalue85;
    }
    
    public void setMinvalue85(float minvalue85) {
        this.minvalue85 = minvalue85;
    }
    
    public float getAveragevalue20() {
        return averagevalue20;
    }
    
    public void setAveragevalue20(float averagevalue20) {
        this.averagevalue20 = averagevalue20;
    }
    
    public float getAveragevalue60() {
        return averagevalue60;
    }
    
    public void setAveragevalue60(float averagevalue60) {
        this.averagevalue60 = averagevalue60;
    }
    
    public float getAveragevalue85() {
        return averagevalue85;
    }
    
    public void setAveragevalue85(float averagevalue85) {
        this.averagevalue85 = averagevalue85;
    }
    
    public float getStdvalue20() {
        return stdvalue20;
    }
    
    public void setStdvalue20(float stdvalue20) {
        this.stdvalue20 = stdvalue20;
    }
    
    public float getStdvalue60() {
        return stdvalue60;
    }
    
    public void setStdvalue60(float stdvalue60) {
        this.stdvalue60 = stdvalue60;
    }
    
    public float getStdvalue85() {
        return stdvalue85;
    }
    
    public void setStdvalue85(float stdvalue85) {
        this.stdvalue85 = stdvalue85;
    }
    
    /**
     * Fields are grouped by statistic and, within each group, ordered 20, 60, 85, matching the
     * constructor's parameter order.
     */
    private int statId;
    private String geoinfo20;
    private String geoinfo60;
    private String geoinfo85;
    private float currentvalue20;
    private float currentvalue60;
    private float currentvalue85;
    private float maxvalue20;
    private float maxvalue60;
    private float maxvalue85;
    private float minvalue20;
    private float minvalue60;
    private float minvalue85;
    private float averagevalue20;
    private float averagevalue60;
    private float averagevalue85;
    /**
     * Range is stored, not computed: passing max 12.0 and min 9.5 does not give range 2.5 unless
     * the caller passes 2.5 itself.
     */
    private float rangevalue20;
    private float rangevalue60;
    private float rangevalue85;
    /**
     * Std values are taken as given, so a negative one is kept; nothing rejects it.
     */
    private float stdvalue20;
    private float stdvalue60;
    private float stdvalue85;
    
    /**
     * With no no-argument constructor, every StatData starts from all 22 values; the eighteen
     * consecutive float parameters share one type, so swapping two, such as max and min, compiles
     * and silently stores them in the wrong fields.
     */
    public StatData(int statId,String geoinfo20,String geoinfo60,String geoinfo85,float currentvalue20,
                float currentvalue60,float currentvalue85,float maxvalue20,float maxvalue60,
                float maxvalue85,float minvalue20,float minvalue60,float minvalue85,
                float averagevalue20,float averagevalue60,float averagevalue85,    float rangevalue20,
                    float rangevalue60,float rangevalue85,
                float stdvalue20, float stdvalue60,float stdvalue85){
        // Each assignment copies one argument into its same-named field; the geoinfo strings are
        // stored by reference and may be null.
        this.statId=statId;
        this.geoinfo20=geoinfo20;
        this.geoinfo60=geoinfo60;
        this.geoinfo85=geoinfo85;
        // Current values for 20, 60 and 85 are the fifth to seventh arguments, right after the
        // three geoinfo strings.
        this.currentvalue20=currentvalue20;
        this.currentvalue60=currentvalue60;
        this.currentvalue85=currentvalue85;
        this.maxvalue20=maxvalue20;
        this.maxvalue60=maxvalue60;
        this.maxvalue85=maxvalue85;
        this.minvalue20=minvalue20;
        this.minvalue60=minvalue60;
        this.minvalue85=minvalue85;
        this.averagevalue20=averagevalue20;
        this.averagevalue60=averagevalue60;
        this.averagevalue85=averagevalue85;
        // Range arguments are assigned after the averages, in the same order as the parameter
        // list.
        this.rangevalue20=rangevalue20;
        this.rangevalue60=rangevalue60;
        this.rangevalue85=rangevalue85;
        // The standard deviations are the last three arguments, ordered 20, 60, 85.
        this.stdvalue20=stdvalue20;
        this.stdvalue60=stdvalue60;
        this.stdvalue85=stdvalue85;
    }
    
}
