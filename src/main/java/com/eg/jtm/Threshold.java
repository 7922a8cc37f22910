package com.eg.jtm;

public class Threshold {

	private double slowThreshold;
	private double stalledThreshold;
	private boolean isNoneThreshold=false;
	private boolean isStalledUnlimited=false;
	/**
	 * Only the two-argument constructor sets this to true; the other constructors leave
	 * isValidThreshold false.
	 */
	private boolean isValidLimit=false;

	public Threshold(double slowThreshold,double stalledThreshold)
	{

		this.slowThreshold=slowThreshold;
		this.stalledThreshold=stalledThreshold;
		this.isValidLimit=true;
	}

	public Threshold(double slowThreshold,double stalledThreshold,boolean isNone)
	{

		this.slowThreshold=slowThreshold;
		this.stalledThreshold=stalledThreshold;
		// A "none" threshold stores the values but is never reported as valid.
		this.isNoneThreshold=isNone;
	}
	/**
	 * This constructor is created for STALE monitoring,where SLOW & STALLED
	 * are same,And opt will have a option to tag it as unlimited stalled.
	 * I.E any number of quarter stall will be attributed to the user triggered TxN.  
	 * @param isStalledUnLimted
	 * @param slowThreshold
	 * @param stalledThreshold
	 */
	public Threshold(boolean isStalledUnLimted,double slowThreshold,double stalledThreshold)
	{
		this.slowThreshold=slowThreshold;
		this.stalledThreshold=stalledThreshold;
		this.isStalledUnlimited =isStalledUnLimted;
	}

	public double getSlowThreshold() {
		return slowThreshold;
	}

	public double getStalledThreshold() {		
		return stalledThreshold;
	}

	public boolean isNoneThreshold(){
		return isNoneThreshold;
	}
	/**
	 * has no affect when used in other threshold than
	 * STALE.
	 */
	public boolean isStalledUnLimited() {
		return isStalledUnlimited;
	}
	public boolean isValidThreshold(){
		return isValidLimit;
	}
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		// Both values are labelled as milliseconds, so callers must pass thresholds in ms.
		sb.append("SLOW :").append(slowThreshold).append(" ms & STALLED :").append(stalledThreshold).append(" ms.");
		return sb.toString();
	}


}
