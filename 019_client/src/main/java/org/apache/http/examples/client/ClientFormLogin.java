/*
 * Sends fixed JSON bodies by HTTP POST to two paths on the host in Test.CAR_HOST and prints what
 * comes back. Both t3 and t5 follow the same steps: build a fresh DefaultHttpClient, wrap the body
 * as a UTF-8 application/json entity, execute, read the body only on status 200, and shut the
 * client down in a finally block. main runs only t5, and the two methods share nothing but that
 * host constant.
 */
package org.apache.http.examples.client;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ClientFormLogin {

    public static void main(String[] args)throws Exception {
        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpClient httpclient = HttpClients.custom()
            .setDefaultCookieStore(cookieStore)
            .build();

        t5();
        
    }
    
    public static void  t3(){
        String jsonString = "{'uid':'user@mail.example','pd':'PASSWORD_PLACEHOLDER','time':'1493783770849'}";
    	HttpClient httpclient = new DefaultHttpClient(); 
		try {
			 // Port 9310 here, against 9210 in t5; starting the JVM with -Dcar.host moves both
			 // requests to another host.
			 HttpPost httpost = new HttpPost("http://" + Test.CAR_HOST + ":9310/car/result/surveillance/fetch"); 

			 StringEntity se = new StringEntity(jsonString, "UTF-8");
			 se.setContentType("application/json");
			 httpost.setEntity(se);
			 HttpResponse response = httpclient.execute(httpost);   
			 // Prints the content stream object itself rather than its text; the text is read
			 // below, and only on status 200.
			 System.out.println(response.getEntity().getContent());
			 int _status = response.getStatusLine().getStatusCode();
			 	
		  // On any other status the body stays unread and only the marker line below prints.
		  if(_status == 200){
			     HttpEntity entity = response.getEntity();         
		     String result = EntityUtils.toString(entity);         
		     // toString has already read the stream to its end, so consume here only closes it.
		     EntityUtils.consume(entity);
		     System.out.println(">>>>>>>>");         
		  }
		  System.out.println(">>>>200>>>>"); 
		} catch (Exception e) {
		  // Errors from execute or from reading the body are printed and swallowed, so main always
		  // returns normally.
		  e.printStackTrace();
		} finally{
	        try {
	            // Runs after success and after failure alike, closing the connections this client
	            // opened.
	            httpclient.getConnectionManager().shutdown();
	        } catch (Exception ignore) {
	            ignore.printStackTrace();
	        }
		}
    }
    
    
    public static void  t5(){
        // session_id is sent as an empty string.
        String jsonString = "{'session_id':''}";
    	HttpClient httpclient = new DefaultHttpClient(); 
		try {
			 HttpPost httpost = new HttpPost("http://" + Test.CAR_HOST + ":9210/car/constant"); 
			 

			 StringEntity se = new StringEntity(jsonString,"UTF-8");
			 se.setContentType("application/json");
			 httpost.setEntity(se);
			 HttpResponse response = httpclient.execute(httpost);   
			 System.out.println(response.getEntity().getContent());
			 int _status = response.getStatusLine().getStatusCode();
			 	
		  if(_status == 200){
			     HttpEntity entity = response.getEntity();         
		     String result = EntityUtils.toString(entity);         
		     EntityUtils.consume(entity);
		     // Unlike t3, this prints the body text after the marker.
		     System.out.println(">>>>>>>>"+result);         
		  }
		  System.out.println(">>>>200>>>>"); 
		} catch (Exception e) {
		  e.printStackTrace();
		} finally{
	        try {
	            httpclient.getConnectionManager().shutdown();
	        } catch (Exception ignore) {
	            ignore.printStackTrace();
	        }
		}
    }    
 
}
