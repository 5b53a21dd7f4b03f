/*
 * Runs in a web page as a network reachability probe for SIP and RTP ports, driven by JavaScript
 * calls and reporting back through page functions and console.log via the JSObject window. On init
 * it opens a TCP connection to host to learn which local interface routes there, and the servers
 * bind to that address. Public entry points store a port and mode in inheritable thread-locals and
 * start a worker thread. That thread's run dispatches to a TCP echo server on 5060 or 5061, a
 * one-shot UDP server, or a UDP send-and-wait client. Servers close themselves after ten seconds
 * through a Timer, and the closePort methods let the page end open sockets early.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import netscape.javascript.JSObject;

/**
 * One instance is shared by all worker threads, so fields such as clientSocket0, clientSocket1,
 * udpSockets and thread hold whatever the most recent thread wrote, while per-test settings travel
 * through thread-locals.
 */
public class PortScanner extends Applet implements Runnable  {
    
    private static final long serialVersionUID = 2L;
    
    public String host="sip-test.example";
    public String serverIP="203.0.113.10";
    public int minSIP=0;
    public int maxSIP=0;
    
    public int minRTP=0;
    public int maxRTP=20000;
    
    /**
     * Milliseconds the UDP client waits for a reply after sending; a receive that exceeds it
     * reports the port as failed.
     */
    public int timeout=1000;
    public boolean fulltest=false;
    
    public InetAddress localIP=null;
    /**
     * Milliseconds the UDP server waits for each receive; once the socket is bound, expiry counts
     * as the end of the test rather than a creation failure.
     */
    public int serverCreateTimeout=2000;
    
    JSObject window=null;
    
    Thread thread;
    private String message="APLT";
    private String receiveMessage="RCV";
    private String okMessage="OK";
    /**
     * Inheritable, so a value set on the calling thread is copied into the worker thread when it
     * is constructed; holds the port to test, and the values 5060 or 5061 select a TCP server.
     */
    private InheritableThreadLocal<Integer> startingServer=new InheritableThreadLocal<Integer>(); 
    /**
     * true selects the UDP client path and false the UDP server path; it is not read for ports
     * 5060 and 5061.
     */
    private InheritableThreadLocal<Boolean> sendingPacket=new InheritableThreadLocal<Boolean>();
    
    /**
     * Counts local-address lookup retries for the applet's whole lifetime; it is never reset.
     */
    private int retry=0;

    /**
     * Plain rather than inheritable thread-locals, so each worker thread starts at 0 and false,
     * and the recursive retries in startRtpServer share them on that one thread.
     */
    ThreadLocal<Integer> serverCreateCounter=ThreadLocal.withInitial(() -> 0);
    ThreadLocal<Boolean> serverCreated=ThreadLocal.withInitial(() -> false);
    
    public void init(){
        // The page must define javaLoaded; it runs before the address lookup, so the page hears
        // that the applet is loaded before local_address is set.
        window=JSObject.getWindow(this);
        window.eval("javaLoaded()");
        this.getLocalAddress();
        
    }
    
    // Escapes text so it can be placed inside a single-quoted JavaScript string literal.
    private static String jsEscape(String value){
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
    
    private void getLocalAddress(){
        // Privileged so the socket operations run with the applet's own permissions rather than
        // those of the calling JavaScript.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                try {
                    
                    Socket socket = new Socket();
                    // The connection to port 80 with a one-second timeout only serves to find
                    // which local address the OS picks for that route; no data is sent.
                    socket.connect(new InetSocketAddress(host, 80), 1000);
                    localIP=socket.getLocalAddress();
                    String localAddress = localIP.toString();
                    String inetAddress = socket.getInetAddress().toString();
                    String localSocketAddress = socket.getLocalSocketAddress().toString();
                    socket.close();
                    // Publishes the three address strings as window properties for page scripts to
                    // read.
                    window.setMember("local_address",localAddress);
                    window.setMember("inet_address",inetAddress);
                    window.setMember("local_socket_address",localSocketAddress);
                    
                } catch (Exception ex) {
                    // Retries by recursion, each attempt nested inside the previous doPrivileged:
                    // retry goes 1, 2, 3, so at most four attempts, after which failure is silent
                    // and localIP stays null.
                    if(retry<3 && localIP==null){
                        window.eval("console.log('error')");
                        window.eval("console.log('"+ ex.getMessage() +"')");
                        ++retry;
                        getLocalAddress();
                    }
                }
                return null;
            }
        });
        
    }
    
    public void beginRTPPortTest(int start){
        // Both thread-locals must be set before new Thread, because an InheritableThreadLocal is
        // copied into the child at construction; values set afterwards would not reach the worker.
        sendingPacket.set(true);
        this.startingServer.set(start);
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Same as beginRTPPortTest, but selects the receiving UDP server instead of the sender.
     */
    public void createRTPServer(int start){
        sendingPacket.set(false);
        this.startingServer.set(start);
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Only startingServer is set here; sendingPacket keeps whatever this caller thread last held,
     * which does not matter because run checks 5060 and 5061 first.
     */
    public void Tcp5060Server(){
        this.startingServer.set(5060);
        thread = new Thread(this);
        thread.start();
    }
        
    public void Tcp5061Server(){
        this.startingServer.set(5061);
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run(){
        // The order of checks matters: a port of 5060 or 5061 always starts a TCP server, even
        // when it arrives through beginRTPPortTest or createRTPServer.
        if(this.startingServer.get()==5060){
            startSipServer5060();
            return;
        }else if(this.startingServer.get()==5061){
            startSipServer5061();
            return;
        }else
            if(sendingPacket.get()){
                startSendingRtpPacket(startingServer.get());
                return;
            }else{
                startRtpServer(startingServer.get());
                // Clears the server retry state on this worker thread once the whole receive
                // cycle, including any recursive retries, has finished.
                serverCreateCounter.set(0);
                serverCreated.set(false);
                return;
            }
    }
    
    /**
     * The most recent client accepted on 5060, kept in a field so closePort0, called from another
     * thread, can close it.
     */
    Socket clientSocket0=null;
    
    public void startSipServer5060(){
        window.eval("console.log('applet: creating 5060 server...')");
        
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                boolean created = false;
                // Try-with-resources closes the listening socket however the loop exits; created
                // tells a bind failure apart from a later close or read error.
                try (ServerSocket sipServerSocket0 = new ServerSocket(5060, 50, localIP)) {
                    created = true;
                    window.eval("sipServerCreated(5060, true)");
                    window.eval("console.log('applet: 5060 server created')");
                    // After ten seconds the timer closes the listening socket, which makes a
                    // pending accept throw and ends the server through the catch with no further
                    // report to the page.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling first stops the timer's background thread after this
                            // single run.
                            timer.cancel();
                            try {
                                sipServerSocket0.close();
                            } catch (IOException e) {
                                window.eval("console.log('applet: 5060 server closed')");
                            }
                        }
                    }, 1000*10);
                    while (true) {
                        clientSocket0 = sipServerSocket0.accept();
                        PrintWriter out = new PrintWriter(clientSocket0.getOutputStream(), true);
                        // The 4-character buffer only limits how much the reader pulls from the
                        // stream at a time; readLine still returns whole lines.
                        BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket0.getInputStream()), 4);
                        String c=null;
                        // Every line other than DONE is logged and answered with RCV; DONE reports
                        // success through appletSendResult(5060, true) and leaves the read loop. A
                        // client that disconnects without DONE ends the loop when readLine returns
                        // null, and no result is reported.
                        while((c=in.readLine())!=null){
                            window.eval("console.log('applet: received "+ jsEscape(c) +"')");
                            if(c.equals("DONE")){
                                clientSocket0.close();
                                window.eval("console.log('applet: socket 5060 closed ')");
                                window.eval("appletSendResult(5060, true)");
                                break;
                            }
                            //send back RCV
                            out.println("RCV");
                            window.eval("console.log('applet: 5060 server reply RCV')");
                        }
                        // Reached after DONE as well as at end of stream; closing an already
                        // closed Socket has no effect, and the server then waits for the next
                        // client.
                        clientSocket0.close();
                    }
                } catch( Exception ex ){
                    if(!created){
                        window.eval("sipServerCreated(5060, false)");
                        window.eval("console.log('applet: failed to create 5060 server')");
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * Same role as clientSocket0, for the 5061 server and closePort1.
     */
    Socket clientSocket1=null;
    

    /**
     * Mirrors startSipServer5060 for port 5061, with the same ten-second lifetime and DONE/RCV
     * line protocol.
     */
    public void startSipServer5061(){
        window.eval("console.log('applet: creating 5061 server...')");
        
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                boolean created = false;
                try (ServerSocket sipServerSocket1 = new ServerSocket(5061, 50, localIP)) {
                    created = true;
                    window.eval("sipServerCreated(5061, true)");
                    window.eval("console.log('applet: 5061 server created')");
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            try {
                                sipServerSocket1.close();
                            } catch (IOException e) {
                                window.eval("console.log('applet: 5060 server closed')");
                            }
                        }
                    }, 1000*10);
                    while (true) {
                        clientSocket1 = sipServerSocket1.accept();
                        PrintWriter out = new PrintWriter(clientSocket1.getOutputStream(), true);
                        BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket1.getInputStream()), 4);
                        String c=null;
                        while((c=in.readLine())!=null){
                            window.eval("console.log('received "+ jsEscape(c) +"')");
                            if(c.equals("DONE")){
                                clientSocket1.close();
                                window.eval("console.log('applet: socket 5061 closed ')");
                                window.eval("appletSendResult(5061, true)");
                                break;
                            }
                            //send back RCV
                            out.println("RCV");
                            window.eval("console.log('applet: 5061 server reply RCV')");
                        }
                        clientSocket1.close();
                    }
                } catch( Exception ex ){
                    if(!created){
                        window.eval("sipServerCreated(5061, false)");
                        window.eval("console.log('applet: failed to create 5061 server')");
                    }
                }
                
                return null;
            }
        });
    }
    
    /**
     * Runs on the worker thread started by createRTPServer: binds a UDP socket on localIP and
     * port, asks the page to have the remote side send to it, answers the first datagram with OK
     * and reports the outcome.
     */
    public void startRtpServer(final int port){
        
        window.eval("console.log('applet: creating UDP server on port "+ port +"...')");
        
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run(){
                boolean received = false;
                
                window.eval("console.log('applet: host address:"+ localIP.getHostAddress().replace("/", "")+"')");
                // Only four bytes are kept per datagram; receive truncates a longer packet.
                byte[] buffer = new byte[4];
                DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
                
                try {
                    // Binds to the address found at init; a bind failure here is what drives the
                    // retry path in the catch.
                    DatagramSocket ds = new DatagramSocket(new InetSocketAddress(localIP.getHostAddress().replace("/", ""), port));
                    // Registered so closePort can close it from another thread, which also ends
                    // the receive loop here.
                    udpSockets.add(ds);
                    // A receive that waits longer than serverCreateTimeout throws
                    // SocketTimeoutException, an IOException, so silence ends the test through the
                    // catch.
                    ds.setSoTimeout(serverCreateTimeout);
                    
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            ds.close();
                        }
                    }, 1000*10);
                    
                    while(true) {
                        window.eval("console.log('applet: receiving...')");
                        // Asks the page to trigger the remote sender only on the first pass, just
                        // after binding; serverCreated then tells the catch below that binding
                        // succeeded.
                        if(!serverCreated.get()){
                            window.eval("console.log('applet: request vobb to test...')");
                            window.eval("udpServerRequestTest("+port+")");
                        }
                        
                        serverCreated.set(true);
                        
                        ds.receive(incoming);
                        byte[] data = incoming.getData();
                        // Decodes the whole 4-byte buffer rather than the packet length, so the
                        // string always spans four bytes.
                        String s = new String(data, 0, data.length);
                        
                        received=true;
                        
                        window.eval("console.log('applet: received "+ jsEscape(s) +" from vobb on "+port+"')");
                        window.eval("updateAppletReceiveStatus("+ port +", true)");
                        // Replies OK to the sender's address and port, then closes the socket, so
                        // the next receive throws and the catch reports success.
                        DatagramPacket reply = new DatagramPacket(okMessage.getBytes(), okMessage.length(), incoming.getAddress(), incoming.getPort());
                        ds.send(reply);
                        ds.close();
                    }
                } catch (IOException e) {
                    window.eval("console.log('applet: "+ serverCreateCounter.get() +" retry on "+ port +", server created? "+ serverCreated.get() +"')");
                    if(!serverCreated.get()){
                        if(serverCreateCounter.get()<10){
                            serverCreateCounter.set(serverCreateCounter.get()+1);
                            startRtpServer(port);
                        }else{
                            window.eval("udpServerCreated("+port +", false, false)");
                            window.eval("console.log('applet: "+ serverCreateCounter.get() +": failed to create UDP server at "+ port +"')");
                            window.eval("console.log('applet: because "+ e.getMessage() +"')");
                            window.eval("updateAppletReceiveStatus("+ port +", false)");
                        }
                    }else{
                        window.eval("udpServerCreated("+port +", true, "+ received +")");
                    }
                    
                    return null;
                }
                
            }
        });
        
    }
    
    /**
     * The client side of the UDP test sends APLT from an ephemeral port and waits up to timeout
     * milliseconds for the remote side to answer.
     */
    public void startSendingRtpPacket(int port){
        window.eval("console.log('applet: sending UDP packet to vobb:"+ port +"')");
        
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run(){
                DatagramSocket dsoc = null;
                int sent=0;
                try{
                    dsoc = new DatagramSocket();
                    dsoc.setSoTimeout(timeout);
                    udpSockets.add(dsoc);
                    // Sends the four-byte APLT payload to host; sent becomes 1 only if resolving
                    // the host and sending both succeeded.
                    dsoc.send(new DatagramPacket(message.getBytes(),message.getBytes().length, InetAddress.getByName(host),port));
                    sent=1;
                    window.eval("console.log('applet: UDP packet sent to "+ port +"')");
                }catch(Exception ex){
                    window.eval("console.log('applet: failed to send UDP packet')");
                    window.eval("console.log('applet: because "+ ex.getMessage() +"')");
                }
                if(sent==1){
                    // Three bytes match the length of receiveMessage; any reply, whatever its
                    // content, marks the port as open.
                    byte[] buff = new byte[3];
                    DatagramPacket packet = new DatagramPacket(buff, buff.length);
                    try{
                        dsoc.receive(packet);
                        byte[] data = packet.getData();
                        String s = new String(data, 0, data.length);
                        window.eval("console.log('received "+ jsEscape(s) +"')");
                        window.eval("setReceiveStatus("+ port +")");
                        window.eval("setPortStatus("+ port +", true)");
                        // The socket is closed here only when the reply is exactly RCV; otherwise
                        // it stays open in udpSockets until closePort.
                        if(s.equals(receiveMessage)){
                            dsoc.close();
                        }
                    }catch(IOException e){
                        
                        window.eval("console.log('failed to receive')");
                        window.eval("console.log('"+ e.getMessage() +"')");
                        window.eval("setPortStatus("+ port +", false)");
                    }
                }else{
                    // sent is 0 on this path, so the page receives setPortStatus(port, 0) rather
                    // than false.
                    window.eval("setPortStatus("+ port +", "+ sent +")");
                }
                
                return null;
                
            }
        });
        
        
    }
    
    /**
     * Closing the client from this thread makes the server thread's readLine throw, which also
     * leaves its accept loop, so the whole 5060 server shuts down. The page gets
     * appletSendResult(5060, false) whether or not close threw.
     */
    public void closePort0(){
        if(clientSocket0!=null){
            try {
                clientSocket0.close();
                window.eval("console.log('applet: socket 5060 closed ')");
                window.eval("appletSendResult(5060, false)");
            } catch (IOException ex) {
                window.eval("console.log('applet: socket 5060 closed ')");
                window.eval("appletSendResult(5060, false)");
            }
        }
    }
    
    /**
     * Same as closePort0, for the 5061 client socket and server.
     */
    public void closePort1(){
        if(clientSocket1!=null){
            try {
                clientSocket1.close();
                window.eval("console.log('applet: socket 5061 closed ')");
                window.eval("appletSendResult(5061, false)");
            } catch (IOException ex) {
                window.eval("console.log('applet: socket 5061 closed ')");
                window.eval("appletSendResult(5061, false)");
            }
        }
    }
    
    /**
     * Collects every UDP socket opened by startRtpServer and startSendingRtpPacket; closePort
     * closes them but never removes them, and closing an already closed DatagramSocket has no
     * effect.
     */
    private ArrayList<DatagramSocket> udpSockets=new ArrayList<DatagramSocket>();
    
    public void closePort(){
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run(){
                if(udpSockets.size()>0){
                    Iterator<DatagramSocket> sockets=udpSockets.iterator();
                    while(sockets.hasNext()){
                        sockets.next().close();
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * Connects to host on the given port, writes one APPLET_SEND line through an auto-flushing
     * writer and closes; failures are only logged, so the page gets no status call.
     */
    public void sendTCPPacket(int port){
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run(){
                try{
                    Socket socket = new Socket(host, port);
                    PrintWriter toServer = new PrintWriter(socket.getOutputStream(),true);
                    toServer.println("APPLET_SEND");
                    socket.close();
                }catch(UnknownHostException e){
                    window.eval("console.log('applet: "+ e.getMessage() +"')");
                }catch(IOException e){
                    window.eval("console.log('applet: "+ e.getMessage() +"')");
                }
                return null;
            }
        });
    }
    
    /**
     * Sends APLT to host once without waiting for a reply; through updateAppletSendStatus the page
     * learns only whether the send itself succeeded.
     */
    public void sendUDPPacket(int port){
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run(){
                DatagramSocket dsoc = null;
                
                try{
                    dsoc = new DatagramSocket();
                    dsoc.send(new DatagramPacket(message.getBytes(),message.getBytes().length, InetAddress.getByName(host),port));
                    
                    // Resolves host a second time just for the log message.
                    window.eval("console.log('applet: UDP packet["+ message +"] sent to "+ InetAddress.getByName(host).toString()+":"+port+"')");
                    window.eval("updateAppletSendStatus("+ port +", true)");
                    dsoc.close();
                }catch(Exception ex){
                    if(dsoc!=null){
                        dsoc.close();
                    }
                    window.eval("console.log('applet: failed to send UDP packet["+ message +"]')");
                    window.eval("console.log('applet: because "+ ex.getMessage() +"')");
                    window.eval("updateAppletSendStatus("+ port +", false)");
                }
                
                
                return null;
            }
        });
    }
    
}
