/*
 * Holds the six notification settings that parseLogin reads from a login's "settings" object, one
 * int each, through plain getters and setters; a setting absent from the response stays 0.
 */
package com.philips.caregiver;

public class SettingData 
{
	/**
	 * Package-private, so classes in this package can read or write these without the accessors.
	 */
	int volunteer_request;
	int unclaimed;
	int claim_deleted;
	int volunteer_me;
	int volunteer_other;
	int new_unclaimed;
	
	public int getVolunteerRequest()
	{
		return volunteer_request;
	}
	
	public int getUnclaimed()
	{
		return unclaimed;
	}
	
	public int getClaimDeleted()
	{
		return claim_deleted;
	}
	
	public int getVolunteerMe()
	{
		return volunteer_me;
	}
	
	public int getVolunteerOther()
	{
		return volunteer_other;
	}
	
	public int getNewUnclaimed()
	{
		return new_unclaimed;
	}
	
	public void setVolunteerRequest(int value)
	{
		volunteer_request = value;
	}
	
	public void setUnclaimed(int value)
	{
		unclaimed = value;
	}
	
	public void setClaimDeleted(int value)
	{
		claim_deleted = value;
	}
	
	public void setVolunteerMe(int value)
	{
		volunteer_me = value;
	}
	
	public void setVolunteerOther(int value)
	{
		volunteer_other = value; 
	}
	
	public void setNewUnclaimed(int value)
	{
		new_unclaimed = value;
	}
}
