/*
 * Holds a pvk and a cvk key index as plain int fields, each 0 until set.
 */
package com.i2c.manager;

/**
 * HSMKeysInfo contains card specific keys information
 * 
 */
public class HSMKeysInfo {
	
	private int pvkIndex;
	
	private int cvkIndex;

	public int getPvkIndex() {
		return pvkIndex;
	}

	public void setPvkIndex(int pvkIndex) {
		this.pvkIndex = pvkIndex;
	}

	public int getCvkIndex() {
		return cvkIndex;
	}

	public void setCvkIndex(int cvkIndex) {
		this.cvkIndex = cvkIndex;
	}

}
