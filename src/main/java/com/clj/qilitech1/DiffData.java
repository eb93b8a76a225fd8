/*
 * A LitePal table model holding one named set of values for the suffixes 20, 60 and 85, each with
 * a main value, a maximum and a minimum. It only stores data: every getter returns its field and
 * every setter overwrites it, with no checks between fields, so the code that reads or saves a row
 * decides what the numbers mean.
 */
package com.clj.qilitech1;

import org.litepal.crud.DataSupport;

public class DiffData extends DataSupport {
    public int getDiffid() {
        return diffid;
    }
    
    public void setDiffid(int diffid) {
        this.diffid = diffid;
    }
    
    public float getDiffvalue20() {
        return diffvalue20;
    }
    
    public void setDiffvalue20(float diffvalue20) {
        this.diffvalue20 = diffvalue20;
    }
    
    public float getDiffvalue60() {
        return diffvalue60;
    }
    
    public void setDiffvalue60(float diffvalue60) {
        this.diffvalue60 = diffvalue60;
    }
    
    public float getDiffvalue85() {
        return diffvalue85;
    }
    
    public void setDiffvalue85(float diffvalue85) {
        this.diffvalue85 = diffvalue85;
    }
    
    public float getDiffmaxvalue20() {
        return diffmaxvalue20;
    }
    
    public void setDiffmaxvalue20(float diffmaxvalue20) {
        this.diffmaxvalue20 = diffmaxvalue20;
    }
    
    public float getDiffmaxvalue60() {
        return diffmaxvalue60;
    }
    
    public void setDiffmaxvalue60(float diffmaxvalue60) {
        this.diffmaxvalue60 = diffmaxvalue60;
    }
    
    public float getDiffmaxvalue85() {
        return diffmaxvalue85;
    }
    
    public void setDiffmaxvalue85(float diffmaxvalue85) {
        this.diffmaxvalue85 = diffmaxvalue85;
    }
    
    public float getDiffminvalue20() {
        return diffminvalue20;
    }
    
    public void setDiffminvalue20(float diffminvalue20) {
        this.diffminvalue20 = diffminvalue20;
    }
    
    public float getDiffminvalue60() {
        return diffminvalue60;
    }
    
    public void setDiffminvalue60(float diffminvalue60) {
        this.diffminvalue60 = diffminvalue60;
    }
    
    public float getDiffminvalue85() {
        return diffminvalue85;
    }
    
    public void setDiffminvalue85(float diffminvalue85) {
        this.diffminvalue85 = diffminvalue85;
    }
    
    public String getDiffname() {
        return diffname;
    }
    
    public void setDiffname(String diffname) {
        this.diffname = diffname;
    }
    
    /**
     * Assigned only by setDiffid; a new object keeps 0 until then.
     */
    private int diffid;
    /**
     * For each suffix the value, maximum and minimum sit in separate fields, and nothing keeps min
     * at or below value at or below max, so a row such as min 5, value 3, max 4 is stored as
     * given.
     */
    private float diffvalue20;
    private float diffvalue60;
    private float diffvalue85;
    private float diffmaxvalue20;
    private float diffmaxvalue60;
    private float diffmaxvalue85;
    private float diffminvalue20;
    private float diffminvalue60;
    private float diffminvalue85;
    /**
     * May be null on a new object, since no constructor sets it.
     */
    private String diffname;
    
    
}
