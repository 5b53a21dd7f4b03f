import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PortScannerTest {
    
    private static SipTestServer server;
    private PortScannerPage page;
    private PortScanner applet;
    
    @BeforeClass
    public static void startServer() throws Exception{
        // Ports 10000 and 10002 are served; 10001 between them is not, which the failure cases
        // rely on.
        server=new SipTestServer("127.0.0.2", 10000, 10002);
    }
    
    @AfterClass
    public static void stopServer() throws Exception{
        server.close();
    }
    
    @Before
    public void start() throws Exception{
        page=new PortScannerPage(server);
        applet=new PortScanner();
        applet.host="127.0.0.2";
        applet.init();
    }
    
    /**
     * Returns null on timeout, so a missing script makes assertEquals fail showing null.
     */
    private String result(String prefix) throws InterruptedException{
        return PortScannerPage.waitFor(page.scripts, prefix, 5000);
    }
    
    // An applet left with the default host, which does not resolve here.
    private PortScanner unresolved(){
        // Made after the test's page, so its calls go to the most recent page unless a newer one
        // is created first.
        PortScanner unresolved=new PortScanner();
        unresolved.init();
        return unresolved;
    }
    
    @Test
    public void initReportsLocalAddressOrRetries(){
        assertTrue(page.scripts.contains("javaLoaded()"));
        // assertEquals compares with String.equals, so the member must be this exact String, not
        // an InetAddress.
        assertEquals("/127.0.0.1", page.members.get("local_address"));
        // Created before the unresolved applet so its calls go to other; exactly three error logs
        // and no local_address are expected there.
        PortScannerPage other=new PortScannerPage(server);
        unresolved();
        assertEquals(3, Collections.frequency(other.scripts, "console.log('error')"));
        assertFalse(other.members.containsKey("local_address"));
    }
    
    @Test
    public void beginRTPPortTestReportsReplyOrFailure() throws Exception{
        applet.beginRTPPortTest(10000);
        // Both tests run before either result is read; waitFor matches by prefix, so their order
        // does not matter.
        applet.beginRTPPortTest(10002);
        assertEquals("setPortStatus(10000, true)", result("setPortStatus(10000,"));
        assertEquals("setPortStatus(10002, true)", result("setPortStatus(10002,"));
        // Checked without waiting, so setReceiveStatus(10000) must be evaluated no later than
        // setPortStatus(10000, true).
        assertTrue(page.scripts.contains("setReceiveStatus(10000)"));
        applet.beginRTPPortTest(10001);
        assertEquals("setPortStatus(10001, false)", result("setPortStatus(10001,"));
        unresolved().beginRTPPortTest(10000);
        // The prefix "setPortStatus(10000, 0" cannot match the earlier "setPortStatus(10000,
        // true)" of the same port.
        assertEquals("setPortStatus(10000, 0)", result("setPortStatus(10000, 0"));
    }
    
    @Test
    public void createRTPServerReportsProbeSilenceOrTakenPort() throws Exception{
        // Started first so that its wait for a probe on the unserved port runs while 10000 is
        // checked; 10001 is then expected to end as true, false.
        applet.createRTPServer(10001);
        assertNotNull(result("udpServerRequestTest(10001)"));
        applet.createRTPServer(10000);
        assertEquals("udpServerCreated(10000, true, true)", result("udpServerCreated(10000,"));
        assertTrue(page.scripts.contains("updateAppletReceiveStatus(10000, true)"));
        // The applet's "OK" answer to the server's probe on 10000.
        assertNotNull(PortScannerPage.waitFor(server.received, "udp 10000 OK", 5000));
        assertEquals("udpServerCreated(10001, true, false)", result("udpServerCreated(10001,"));
        try(DatagramSocket held=new DatagramSocket(new InetSocketAddress("127.0.0.1", 10003))){
            applet.createRTPServer(10003);
            assertEquals("udpServerCreated(10003, false, false)", result("udpServerCreated(10003,"));
        }
    }
    
    @Test
    public void sipServersAnswerUntilDoneAndClose() throws Exception{
        InetAddress local=InetAddress.getByName("127.0.0.1");
        // Holding 5060 and 5061 makes both SIP servers fail; the sockets are released when the try
        // block ends, before the retries.
        try(ServerSocket held0=new ServerSocket(5060, 50, local); ServerSocket held1=new ServerSocket(5061, 50, local)){
            applet.Tcp5060Server();
            assertEquals("sipServerCreated(5060, false)", result("sipServerCreated(5060,"));
            applet.Tcp5061Server();
            assertEquals("sipServerCreated(5061, false)", result("sipServerCreated(5061,"));
        }
        applet.Tcp5060Server();
        assertEquals("appletSendResult(5060, true)", result("appletSendResult(5060,"));
        // Checked without waiting, so the server's entry is expected by the time
        // appletSendResult(5060, true) appears.
        assertTrue(server.received.contains("tcp 5060 RCV"));
        applet.closePort0();
        // closePort0 is expected to report false for 5060 before it returns.
        assertTrue(page.scripts.contains("appletSendResult(5060, false)"));
        applet.Tcp5061Server();
        assertEquals("appletSendResult(5061, true)", result("appletSendResult(5061,"));
        applet.closePort1();
        assertTrue(page.scripts.contains("appletSendResult(5061, false)"));
    }
    
    @Test
    public void sendTCPPacketReachesServer() throws Exception{
        applet.sendTCPPacket(10000);
        assertNotNull(PortScannerPage.waitFor(server.received, "tcp 10000 APPLET_SEND", 5000));
    }
    
    @Test
    public void sendUDPPacketReportsSendStatus() throws Exception{
        applet.sendUDPPacket(10002);
        // Checked without waiting, so the send status must be evaluated before sendUDPPacket
        // returns.
        assertTrue(page.scripts.contains("updateAppletSendStatus(10002, true)"));
        assertNotNull(PortScannerPage.waitFor(server.received, "udp 10002 APLT", 5000));
        // No new page is made here, so the unresolved applet's false status lands on the same page
        // as the earlier true.
        unresolved().sendUDPPacket(10002);
        assertTrue(page.scripts.contains("updateAppletSendStatus(10002, false)"));
    }
    
    @Test
    public void closePortEndsWaitForReply() throws Exception{
        // With timeout at 0 and no server on 10001, the test expects the wait for a reply to end
        // only through closePort.
        applet.timeout=0;
        applet.beginRTPPortTest(10001);
        // Waiting for this log ensures the packet was sent before closePort is called.
        assertNotNull(result("console.log('applet: UDP packet sent to 10001')"));
        applet.closePort();
        assertNotNull(result("console.log('failed to receive')"));
    }
    
}
