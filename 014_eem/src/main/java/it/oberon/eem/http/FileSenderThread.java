/*
 * Uploads every pending walk archive in the AppConfig.serviceHost folder, checks each server reply
 * and then deletes the file. For each name listed, run sends an index request with the full path
 * and turns the reply into a key/value map with parseResponse and extractBetween. Only when Status
 * equals "true" and Messages equals the expected message does it ask the monitor to record the
 * last upload. An exception ends the loop and leaves any remaining files in place. The finally
 * block always tells the agent the job has finished.
 */
package it.oberon.eem.http;

import it.oberon.eem.Activator;
import it.oberon.eem.AppConfig;
import it.oberon.eem.file.FileUtils;
import it.oberon.eem.logUtils.Logger;

import java.util.HashMap;

public final class FileSenderThread extends Thread{
	
	/**
	 * Replies are compared with exact string equality, so a difference in case or spacing counts
	 * as a failed upload.
	 */
	private static String statusKey = "Status";
	private static String successValue = "true";
	private static String messagesKey = "Messages";
	private static String successMessage = "Upload avvenuto correttamente";
	
	
	/**
	 * the thread constructor
	 */
	FileSenderThread(){
		//default constructor
	}
	@Override
	public final void run()  {
		try{
				String response;
				HashMap parsedResponse;
				String[] filesToSend = FileUtils.listFiles(AppConfig.serviceHost,"WALK");
				for(int i = 0; i<filesToSend.length;i++){
					Logger.info("SendFileThread", " file to send :" + FileUtils.removeExtension(filesToSend[i]));
					response = Activator.getServiceRegistry().getMonitor().sendIndexRequest(AppConfig.serviceHost+filesToSend[i]);
					Logger.info("SendFileThread", " Response :: " +response);
					parsedResponse = parseResponse(response);
					if(parsedResponse.get(statusKey)!= null &&
							parsedResponse.get(statusKey).equals(successValue) &&
							parsedResponse.get(messagesKey)!= null &&
							parsedResponse.get(messagesKey).equals(successMessage)){
						Logger.info("SendFileThread", "file send success");
						Activator.getServiceRegistry().getMonitor().sendSetLastUploadRequest();
					}
					else{
						Logger.info("SendFileThread", "file send failed");
					}				
					// The delete runs on both branches, so a file whose upload failed is not sent
					// again.
					FileUtils.deleteFile(AppConfig.serviceHost+filesToSend[i]);
				}
		}
		catch (Exception e) {
			Logger.error("SendFileThread", " Exception :: "+"", e);									
		}
		finally{
			Activator.getServiceRegistry().getAgent().onJobFinished();
		}
		
	}
	/**
	 * Example: {"Status":"true","Messages":"x"} loses its braces, splits on commas into
	 * "Status":"true" and "Messages":"x", and each piece splits on the colon into two parts
	 * stripped of quotes, giving Status=true and Messages=x; a piece with no colon or with more
	 * than one colon is skipped.
	 */
	static HashMap parseResponse(String response){
		HashMap parsedResponse = new HashMap();
		String[] pair;
		String cleanResponse = extractBetween(response,"{","}");
		String[] pieces = cleanResponse.split(",");
		for(int i = 0; i<pieces.length;i++){
			pair = pieces[i].split(":");
			if(pair.length==2)
			parsedResponse.put(extractBetween(pair[0],"\"","\""),
							extractBetween(pair[1],"\"","\""));
		}					
		return parsedResponse;
	}
	
	/**
	 * @param text the string to parse
	 * @param start the starting marker
	 * @param end the ending marker
	 * @return returns the cleaned string
	 */
	private  static  String extractBetween(String text,final String start,final String end){
		// The marker is taken as one character (+1); if the last end marker comes before the first
		// start, substring throws, the error is logged and the trimmed text is returned.
		String res = text.trim();
		try{
			if(res.length()>1 && res.contains(start) && res.contains(end)){
				res = res.substring(res.indexOf(start)+1,res.lastIndexOf(end));
			}
		}
		catch (Exception e) {
			Logger.error("SendFileThread", " clean :: Exception ::", e);			
		}		
		return res;
	}
	
}
