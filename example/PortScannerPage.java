// Plays the browser and the page that embeds the applet: the page window prints what the applet
// evaluates and answers, as the page's script does, by asking the test server for its side.
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * Subclasses JSObject so that the applet's eval and setMember calls land here; in the tests, the
 * page made most recently is the one that receives the calls of an applet initialised after it.
 */
public class PortScannerPage extends JSObject {
    
    /**
     * Every evaluated script is kept in arrival order and never removed, so waitFor also finds
     * scripts from earlier steps; all access goes through this list's own monitor.
     */
    public final List<String> scripts=new ArrayList<String>();
    /**
     * Plain HashMap written by setMember; a second call with the same name replaces the earlier
     * value.
     */
    public final Map<String, Object> members=new HashMap<String, Object>();
    
    private SipTestServer server;
    
    public PortScannerPage(SipTestServer server){
        this.server=server;
    }
    
    @Override
    public void eval(String script){
        System.out.println("eval "+ script);
        if(script.startsWith("udpServerRequestTest(")){
            // Stripping every non-digit leaves only the port, e.g. "udpServerRequestTest(10001)"
            // gives "10001", so the port must be the only number in the script.
            server.requestUdpTest(Integer.parseInt(script.replaceAll("\\D", "")));
        }else if(script.matches("sipServerCreated\\(\\d+, true\\)")){
            server.requestSipTest(Integer.parseInt(script.replaceAll("\\D", "")));
        }
        // Recording happens after the server request is started, and notifyAll wakes any waitFor
        // blocked on this list.
        synchronized(scripts){
            scripts.add(script);
            scripts.notifyAll();
        }
    }
    
    @Override
    public void setMember(String name, Object value){
        System.out.println("setMember "+ name +" = "+ value);
        members.put(name, value);
    }
    
    // Waits at most millis for an entry of list that starts with prefix, and returns it, or null.
    public static String waitFor(List<String> list, String prefix, long millis) throws InterruptedException{
        // The deadline is fixed once, so spurious wakeups and repeated waits never stretch the
        // total beyond millis.
        long end=System.currentTimeMillis()+millis;
        synchronized(list){
            while(true){
                // Each wakeup rescans the whole list and returns the earliest match, so an old
                // entry with the same prefix satisfies a later wait.
                for(String s : list){
                    if(s.startsWith(prefix)){
                        return s;
                    }
                }
                long left=end-System.currentTimeMillis();
                if(left<=0){
                    return null;
                }
                // wait releases the monitor so that eval or the server can add entries, and it
                // returns early on their notifyAll.
                list.wait(left);
            }
        }
    }
    
    /**
     * Gives up after 5 seconds and only prints the miss, so main carries on with its next step
     * either way.
     */
    private static boolean result(List<String> list, String prefix) throws InterruptedException{
        String s=waitFor(list, prefix, 5000);
        System.out.println(s!=null ? "result "+ s : "no result "+ prefix);
        return s!=null;
    }
    
    public static void main(String[] args) throws Exception{
        // With no arguments only port 10000 is tested; a non-numeric argument throws
        // NumberFormatException.
        int[] ports=args.length>0 ? new int[args.length] : new int[]{10000};
        for(int i=0; i<args.length; i++){
            ports[i]=Integer.parseInt(args[i]);
        }
        SipTestServer server=new SipTestServer("127.0.0.2", ports);
        PortScanner applet=new PortScanner();
        applet.host="127.0.0.2";
        // The page is made before init, so the applet reports to this page from its first call.
        PortScannerPage page=new PortScannerPage(server);
        applet.init();
        for(int port : ports){
            applet.beginRTPPortTest(port);
            result(page.scripts, "setPortStatus("+ port +",");
            applet.createRTPServer(port);
            result(page.scripts, "udpServerCreated("+ port +",");
            applet.sendUDPPacket(port);
            result(page.scripts, "updateAppletSendStatus("+ port +",");
            applet.sendTCPPacket(port);
            // The TCP send is checked in what the server kept, not in the page's scripts.
            result(server.received, "tcp "+ port +" APPLET_SEND");
        }
        applet.Tcp5060Server();
        // The SIP server on 5060 is closed here only when no result arrived in time.
        if(!result(page.scripts, "appletSendResult(5060,")){
            applet.closePort0();
        }
        applet.Tcp5061Server();
        if(!result(page.scripts, "appletSendResult(5061,")){
            applet.closePort1();
        }
        applet.closePort();
        System.out.println("server kept "+ server.received);
        server.close();
        // exit ends the JVM even if threads started by the applet or the server are still running.
        System.exit(0);
    }
    
}
