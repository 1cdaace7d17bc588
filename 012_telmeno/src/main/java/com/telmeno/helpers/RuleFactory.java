/*
 * Maps a rule type name, compared without case, to an AlertRule. EnterRule and ExitRule give a
 * RegionEventRule, LeavingNearRule gives a LeavingNearRule, and NearRule, FarRule and
 * ImmediateRule give a ProximityRule whose proximity value comes from getProximityType. JsonHelper
 * calls it for rules read from JSON and, with null content, for the enter and exit alerts it
 * creates itself.
 */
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
	 * fence with a new "*" region linked to the beacons; "?" means no fence; anything else uses fence,
	 * which may be null.
	 */
	public static AlertRule createRule(String ruleType, String ruleContent, Fence fence) 
	{
		AlertRule  rule = null;
		if ( ruleType.equalsIgnoreCase("EnterRule") || ruleType.equalsIgnoreCase("ExitRule") ) 
		{
			RegionEventRule regionRule = null;
			if (ruleContent != null && ruleContent.equalsIgnoreCase("*")) 
			{
				fence =new Region("*");
				Beacon.attachToRegion((Region)fence);
				regionRule = new RegionEventRule(ruleType, (Region)fence);
			}
			else
			{
				if (ruleContent != null && ruleContent.equalsIgnoreCase("?")) 
				{
					regionRule = new RegionEventRule(ruleType, null);
				}
				else 
				{
					regionRule = new RegionEventRule(ruleType, fence);
				}
			}
			rule = regionRule;
		} 
		else 
		{
			if (ruleType.equalsIgnoreCase("LeavingNearRule")) 
			{
				// LeavingNearRule ignores the content, so "*" and "?" mean nothing special for it,
				// and the fence is used as given.
				LeavingNearRule leavingRule= new LeavingNearRule(fence);
				leavingRule.setName(ruleType);
				rule =leavingRule;
			} 
			else 
			{
				if (ruleType.equalsIgnoreCase("NearRule")
						|| ruleType.equalsIgnoreCase("FarRule")
						|| ruleType.equalsIgnoreCase("ImmediateRule")) 
				{
					ProximityRule proximityRule = null;
					if (ruleContent != null && ruleContent.equalsIgnoreCase("*")) 
					{
						fence = new Region("*");
						Beacon.attachToRegion( ((Region)fence) );
						proximityRule = new ProximityRule(getProximityType(ruleType), fence);
					} 
					else 
					{
						if( (ruleContent != null && ruleContent.equalsIgnoreCase("?")) )
						{
							proximityRule = new ProximityRule(getProximityType(ruleType), null);
						}
						else
						{
							proximityRule = new ProximityRule(getProximityType(ruleType), fence);
						}
						
					}
					// Proximity and leaving rules get the type string through setName, while
					// region event rules receive it through their constructor.
					proximityRule.setName(ruleType);
					rule = proximityRule;
				}
			}
		}
		
		return rule;
	}
	
	/**
	 * Any type other than the three proximity names maps to the unknown value. createRule only
	 * passes those three.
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
