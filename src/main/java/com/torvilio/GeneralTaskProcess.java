/*
 * Reuses OthersTaskRecord unchanged under its own class name.
 */
package com.torvilio;

public class GeneralTaskProcess extends OthersTaskRecord {

}
