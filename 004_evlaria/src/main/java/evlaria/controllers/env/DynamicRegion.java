/*
 * Contract for objects that react to changes of the user's region and report whether they are
 * local.
 */
package evlaria.controllers.env;

public interface DynamicRegion {
   String LOCAL_REGION = "local";
   String DEFAULT_REGION = "us-east-1";

   void onRegionChanged(String userRegion);

   boolean isLocal();
}
