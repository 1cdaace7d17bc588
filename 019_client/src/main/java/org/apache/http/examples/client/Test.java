/*
 * Command-line probes that POST JSON bodies to HTTP endpoints and print the replies. main passes
 * args[0] to t8. t8 reads that image file through getImgBase64Str and sends it to the personInfo
 * path on localhost. Each tN method creates its own DefaultHttpClient, sends a UTF-8
 * application/json entity, reads the body only on status 200, prints a marker line whether or not
 * the request succeeded, and shuts the client down in finally. t3, t5 and t7 take their hosts from
 * the two system-property constants. t6 and t8 always target localhost:8099.
 */
package org.apache.http.examples.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class Test {

    // Hosts of the LAN servers, as written; -Dcar.host / -DfaceApi.host point them elsewhere (e.g. 127.0.0.1).
    static final String CAR_HOST = System.getProperty("car.host", "192.168.1.191");
    static final String FACE_API_HOST = System.getProperty("faceApi.host", "172.22.135.42");

    public static void main(String[] args)throws Exception {
        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpClient httpclient = HttpClients.custom()
            .setDefaultCookieStore(cookieStore)
            .build();

        // Needs at least one argument. With none, args[0] throws ArrayIndexOutOfBoundsException
        // before any request is made.
        t8(args[0]);
    }
    
    public static void  t3(){
        String jsonString = "{'uid':'user@mail.example','pd':'PASSWORD_PLACEHOLDER','time':'1493783770849'}";
    	HttpClient httpclient = new DefaultHttpClient(); 
		try {
			 // Port 9310 on CAR_HOST. The body's fields use single-quoted names and values as
			 // written.
			 HttpPost httpost = new HttpPost("http://" + CAR_HOST + ":9310/car/result/surveillance/fetch"); 

			 StringEntity se = new StringEntity(jsonString, "UTF-8");
			 se.setContentType("application/json");
			 httpost.setEntity(se);
			 HttpResponse response = httpclient.execute(httpost);   
			 System.out.println(response.getEntity().getContent());
			 // The status is read after the entity has been printed, so a response with no entity
			 // fails above and ends in the catch block.
			 int _status = response.getStatusLine().getStatusCode();
			 	
		  if(_status == 200){
			     HttpEntity entity = response.getEntity();         
		     String result = EntityUtils.toString(entity);         
		     EntityUtils.consume(entity);
		     System.out.println(">>>>>>>>");         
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
    
    
    public static void  t5(){
        String jsonString = "{'session_id':''}";
    	HttpClient httpclient = new DefaultHttpClient(); 
		try {
			 // Port 9210 on CAR_HOST, with session_id sent as an empty string.
			 HttpPost httpost = new HttpPost("http://" + CAR_HOST + ":9210/car/constant"); 
			 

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
    
    public static void  t6(){
        // flag is sent as an empty string.
        String jsonString = "{'flag':''}";
    	HttpClient httpclient = new DefaultHttpClient(); 
		try {
			 // Fixed to localhost and port 8099, so neither host property affects this request.
			 HttpPost httpost = new HttpPost("http://localhost:8099/car/surveillance/getReviewSurExt"); 
			 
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
    
    /**
     * Returns the file's bytes as one unchunked Base64 string with no line breaks. A file that
     * cannot be opened or read is reported as a RuntimeException carrying the path, after its
     * stack trace has been printed.
     */
    public static String getImgBase64Str(String imgFile){
    	InputStream in = null; 
        byte[] data = null; 
        
        //读取图片字节数组
        try {     
                 in = new FileInputStream(imgFile); 
                 // Sizes the buffer from available(), which for a FileInputStream is the number of
                 // bytes left in the file, and fills it with a single read.
                 data = new byte[in.available()]; 
                 in.read(data); 
                 in.close(); 
             }catch (IOException e) { 
                 e.printStackTrace(); 
                 // Wrapping the IOException lets callers such as t7 and t8 skip declaring it. The
                 // exception escapes before those methods build a client.
                 throw new RuntimeException("Cannot read image file: " + imgFile, e);
             } 

        //对字节数组Base64编码 
            
        return new String(Base64.encodeBase64(data)); 
       
	}
    
    public static void  t7(String imgFile){
    	String str = getImgBase64Str(imgFile);
    	
    	// Base64 uses only letters, digits, '+', '/' and '=', so splicing it unescaped between
    	// quotes still yields a valid JSON string.
    	String json = "{\"pic_base64\":\""+str+"\","+
    			"\"key\":\"API_KEY_PLACEHOLDER\"}";
    	HttpClient httpclient = new DefaultHttpClient(); 
       
		try {
			 // Port 8099 on FACE_API_HOST, so -DfaceApi.host redirects this request.
			 HttpPost httpost = new HttpPost("http://" + FACE_API_HOST + ":8099/faceApi/services/personInfo"); 
			 
			 StringEntity se = new StringEntity(json,"UTF-8");
			 se.setContentType("application/json");
			 httpost.setEntity(se);
			 HttpResponse response = httpclient.execute(httpost);   
			 System.out.println(response.getEntity().getContent());
			 int _status = response.getStatusLine().getStatusCode();
			 	
		  if(_status == 200){
			     HttpEntity entity = response.getEntity();         
		     String result = EntityUtils.toString(entity);         
		     // Releases the response stream after its text has been taken.
		     EntityUtils.consume(entity);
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
    
    public static void  t8(String imgFile){
    	String str = getImgBase64Str(imgFile);
    	
    	String json = "{\"pic_base64\":\""+str+"\","+
    			"\"key\":\"API_KEY_PLACEHOLDER\"}";
    	
    	// Prints the whole body, full Base64 image included, before sending it.
    	System.out.println(json);
    	HttpClient httpclient = new DefaultHttpClient(); 
       
		try {
			 // Same path and port as t7 but fixed to localhost, so FACE_API_HOST plays no part
			 // here.
			 HttpPost httpost = new HttpPost("http://localhost:8099/faceApi/services/personInfo"); 
			 
			 StringEntity se = new StringEntity(json,"UTF-8");
			 se.setContentType("application/json");
			 httpost.setEntity(se);
			 HttpResponse response = httpclient.execute(httpost);   
			 System.out.println(response.getEntity().getContent());
			 int _status = response.getStatusLine().getStatusCode();
			 	
		  if(_status == 200){
			     HttpEntity entity = response.getEntity();         
		     String result = EntityUtils.toString(entity);         
		     EntityUtils.consume(entity);
		     // Only 200 replies get their body printed. The marker line that follows prints for
		     // every status.
		     System.out.println(">>>>>>>>"+result);         
		  }
		  System.out.println(">>>>200>>>>"); 
		} catch (Exception e) {
		  e.printStackTrace();
		} finally{
	        try {
	            // Runs even when execute failed, releasing whatever connections the client opened.
	            httpclient.getConnectionManager().shutdown();
	        } catch (Exception ignore) {
	            ignore.printStackTrace();
	        }
		}
    } 
   

}
