package it.oberon.eem.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 
* @ClassName: SocketServer 
* @Description: this class creates a socket server on port 30007 and hands
* 				each incoming connection to a ClientHandler. 
 */
public final class  SocketServer extends Thread {
	
	/** the ServerSocket */
    private ServerSocket serverSocket = null;
    /** keeps the accept loop running */
    private boolean listening = true;
    /** the number of connections*/
    public static int CONN;
    /**
	  * constructor: creates the server and binds it to the port
	  */
	 public SocketServer() {		 
		 try{
			 CONN = 0;
			 this.serverSocket = new ServerSocket();
			 this.serverSocket.setReuseAddress(true);
			 this.serverSocket.bind(new InetSocketAddress(30007));
		 }
		 catch (Throwable t){
			 // Rethrows bind failures, such as the port already being in use, from a constructor
			 // that declares no checked exception.
			 throw sneakyThrow(t);
		 }
	 }

	 @Override
	 public final void run(){
	       while (this.listening){
	          try{
	          //Wait for the Client to connect on an ongoing basis.   
	        	  Socket clientSocket = this.serverSocket.accept();
	        	  try{	          
	        		  //Once connected, start a client handler thread         	 
	        		  ClientHandler handler = new ClientHandler(clientSocket);
	        		  // CONN is never changed in this class, so the limit of five depends on the
	        		  // handler updating it. At five or more connections the socket is closed
	        		  // without a reply.
	        		  if(CONN<5)
	        			  handler.start();	        		  
	        		  else
	        			  clientSocket.close();
	          
	        	  }
	        	  catch(IOException e){
	        		  //
	        	  }
	          }
	         //Wait for sometime for other connections         
	         catch (IOException ioe){
	        	//
	         }
	       }
	 }
		 
	 /**
	  * this method shutdowns the socket
	  */
	 public final void shutdown(){ 
	    try{
	    	this.listening = false;        
	    	if (this.serverSocket != null){
	    		this.serverSocket.close();
	    	}
	    
	    }
	    catch (IOException ioe){
	        //
	    }
	 }
	 
	 public static void sendCommand(final String command){
		 Socket socket = null;
		 try {
			 // Sends a status line to a local listener on port 30006. Every failure is ignored, so
			 // status messages may be lost.
			 socket = new Socket("127.0.0.1", 30006);
			 PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				
			 out.write(command);
			 out.flush();
			 out.close();
		
		 } 
		 catch (UnknownHostException e) {
			 //
		 } 
		 catch (IOException e) {
			 //
		 }
		 catch(Exception e){
			 //
		 }
		 finally{
			 try {
				// If the connection failed, socket is still null here and the resulting
				// exception is swallowed.
				socket.close();
			} catch (Exception e) {
				// 
			}
		 }
		 
	 }

	 /** rethrows a checked exception without declaring it */
	 @SuppressWarnings("unchecked")
	 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		 throw (T) thrown;
	 }
		
}
