/*
 * Mutable data holder with public fields and no validation.
 */
package model;

/**
 * A named window (level and width) for one modality.
 */
public class Preset {
    public String modality;
    public String name;
    public double level;
    public double width;
}
