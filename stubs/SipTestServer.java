// Stand-in for the SIP test server that the applet's host field names: on one loopback address it
// answers the applet's TCP and UDP tests and, when the page asks, tests the applet's own servers.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipTestServer {
    
    public final List<String> received=new ArrayList<String>();
    private volatile InetAddress appletIP=null;
    
    private InetAddress address;
    private List<ServerSocket> tcp=new ArrayList<ServerSocket>();
    private Map<Integer, DatagramSocket> udp=new HashMap<Integer, DatagramSocket>();
    
    public SipTestServer(String host, int... ports) throws IOException{
        address=InetAddress.getByName(host);
        ServerSocket web=new ServerSocket(80, 50, address);
        tcp.add(web);
        start(() -> {
            while(true){
                try(Socket socket=web.accept()){
                    appletIP=socket.getInetAddress();
                }
            }
        });
        for(int port : ports){
            ServerSocket serverSocket=new ServerSocket(port, 50, address);
            DatagramSocket ds=new DatagramSocket(new InetSocketAddress(address, port));
            tcp.add(serverSocket);
            udp.put(port, ds);
            start(() -> {
                while(true){
                    try(Socket socket=serverSocket.accept()){
                        BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String c=null;
                        while((c=in.readLine())!=null){
                            keep("tcp "+port+" "+c);
                        }
                    }
                }
            });
            start(() -> {
                while(true){
                    DatagramPacket incoming=new DatagramPacket(new byte[512], 512);
                    ds.receive(incoming);
                    keep("udp "+port+" "+new String(incoming.getData(), 0, incoming.getLength()));
                    ds.send(new DatagramPacket("RCV".getBytes(), 3, incoming.getSocketAddress()));
                }
            });
        }
    }
    
    // Sends to the applet's UDP server from the same port; its "OK" reply is kept like any datagram.
    public void requestUdpTest(int port){
        start(() -> {
            DatagramSocket ds=udp.get(port);
            if(ds!=null){
                ds.send(new DatagramPacket("PING".getBytes(), 4, appletIP, port));
            }
        });
    }
    
    public void requestSipTest(int port){
        start(() -> {
            try(Socket socket=new Socket(appletIP, port, address, 0)){
                PrintWriter out=new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out.println("SERVER_SEND");
                keep("tcp "+port+" "+in.readLine());
                out.println("DONE");
            }
        });
    }
    
    public void close() throws IOException{
        for(ServerSocket serverSocket : tcp){
            serverSocket.close();
        }
        for(DatagramSocket ds : udp.values()){
            ds.close();
        }
    }
    
    private void keep(String s){
        synchronized(received){
            received.add(s);
            received.notifyAll();
        }
    }
    
    private interface Job {
        void run() throws IOException;
    }
    
    private static void start(Job job){
        new Thread(() -> {
            try{
                job.run();
            }catch(IOException e){
            }
        }).start();
    }
    
}
