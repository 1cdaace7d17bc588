package it.oberon.eem.http;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 
* @ClassName: WildcardFilenameFilter 
* @Description: Accepts file names that contain the pattern, or every name when the pattern is "*".
 */
public final class WildcardFilenameFilter implements FilenameFilter {
    
	
	/**
	  * Pattern string  
	  */
	public String pattern = "*";
    
	/**
	 * implements the filter for wild card
	 * @param folder
	 * @param filename
	 * @return true if we find the pattern else false
	 */
	@Override
	public final boolean accept(File folder, String filename) {
    	//the folder must exist
      boolean accept = false;
      // Nothing is accepted when the folder does not exist.
      if(folder.exists()){
    	  if(this.pattern.equals("*"))
    		  accept = true;
    	  else{
			  // This is a substring test rather than a wildcard match: the pattern ".WLK" accepts
			  // "a.WLK.bak".
			  if(filename.indexOf(this.pattern)!=-1){
				  accept = true; 
			  }
			  else{
    	          accept = false; 		
    	       }
      
    	  }
      }
      return accept; 	
     }
}
