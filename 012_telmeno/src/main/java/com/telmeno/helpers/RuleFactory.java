package com.telmeno.helpers;

import com.telmeno.beacon.BeaconProximity;
import com.telmeno.models.AlertRule;
import com.telmeno.models.Beacon;
import com.telmeno.models.Fence;
import com.telmeno.models.LeavingNearRule;
import com.telmeno.models.ProximityRule;
import com.telmeno.models.Region;
import com.telmeno.models.RegionEventRule;

public class RuleFactory 
{
	/**
	 * Returns null for unknown types. A ruleType of null throws. A content of "*" replaces the
	 * fence with a new "*" region linked to the beacons; "?" means no fence; anything else uses f,
	 * which may be null.
	 */
	public static AlertRule createRule(String ruleType, String ruleContent, Fence f) 
	{
		AlertRule  r = null;
		if ( ruleType.equalsIgnoreCase("EnterRule") || ruleType.equalsIgnoreCase("ExitRule") ) 
		{
			RegionEventRule rr = null;
			if (ruleContent != null && ruleContent.equalsIgnoreCase("*")) 
			{
				f =new Region("*");
				Beacon.attachToRegion((Region)f);
				rr = new RegionEventRule(ruleType, (Region)f);
			}
			else
			{
				if (ruleContent != null && ruleContent.equalsIgnoreCase("?")) 
				{
					rr = new RegionEventRule(ruleType, null);
				}
				else 
				{
					rr = new RegionEventRule(ruleType, f);
				}
			}
			r = rr;
		} 
		else 
		{
			if (ruleType.equalsIgnoreCase("LeavingNearRule")) 
			{
				LeavingNearRule rr= new LeavingNearRule(f);
				rr.setName(ruleType);
				r =rr;
			} 
			else 
			{
				if (ruleType.equalsIgnoreCase("NearRule")
						|| ruleType.equalsIgnoreCase("FarRule")
						|| ruleType.equalsIgnoreCase("ImmediateRule")) 
				{
					ProximityRule rr = null;
					if (ruleContent != null && ruleContent.equalsIgnoreCase("*")) 
					{
						f = new Region("*");
						Beacon.attachToRegion( ((Region)f) );
						rr = new ProximityRule(getProximityType(ruleType), f);
					} 
					else 
					{
						if( (ruleContent != null && ruleContent.equalsIgnoreCase("?")) )
						{
							rr = new ProximityRule(getProximityType(ruleType), null);
						}
						else
						{
							rr = new ProximityRule(getProximityType(ruleType), f);
						}
						
					}
					// Only proximity and leaving rules get their type set here; region rules take
					// it through their constructor.
					rr.setName(ruleType);
					r = rr;
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Types that are not recognised map to the unknown proximity.
	 */
	private static int getProximityType( String ruleType ) {
		int ret = BeaconProximity.NRProximityUnknown.getValue();
		if ( ruleType.equalsIgnoreCase("FarRule") ) 
		{
			ret = BeaconProximity.NRProximityFar.getValue();
		} 
		else if ( ruleType.equalsIgnoreCase("NearRule") ) 
		{
			ret = BeaconProximity.NRProximityNear.getValue();
		} else if ( ruleType.equalsIgnoreCase("ImmediateRule") ) 
		{
			ret = BeaconProximity.NRProximityImmediate.getValue();
		}
		return ret;
	}
}
