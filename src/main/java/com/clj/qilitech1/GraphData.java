/*
 * Plain holder, not a LitePal model, for three floats under the suffixes 20, 60 and 85.
 */
package com.clj.qilitech1;

public class GraphData {
    public float getGraphvalue20() {
        return graphvalue20;
    }
    
    public void setGraphvalue20(float graphvalue20) {
        this.graphvalue20 = graphvalue20;
    }
    
    public float getGraphvalue60() {
        return graphvalue60;
    }
    
    public void setGraphvalue60(float graphvalue60) {
        this.graphvalue60 = graphvalue60;
    }
    
    public float getGraphvalue85() {
        return graphvalue85;
    }
    
    public void setGraphvalue85(float graphvalue85) {
        this.graphvalue85 = graphvalue85;
    }
    
    private float graphvalue20;
    private float graphvalue60;
    private float graphvalue85;
    
    /**
     * The only constructor takes all three values in the order 20, 60, 85; because they share a
     * type, swapped arguments still compile.
     */
    public GraphData(float graphvalue20,float graphvalue60,float graphvalue85){
        this.graphvalue20=graphvalue20;
        this.graphvalue60=graphvalue60;
        this.graphvalue85=graphvalue85;
    }
    
}
