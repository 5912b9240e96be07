/*
 * Reuses OthersTrackRecord unchanged under its own class name.
 */
package com.torvilio;

public class GeneralTrackProcess extends OthersTrackRecord {

}
