// Stand-in for the Java Plug-in's bridge from an applet to the JavaScript of the page that holds it.
// Whoever plays the page subclasses it; the window made last is the one getWindow hands to the applet.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    
    private static JSObject window=null;
    
    protected JSObject(){
        window=this;
    }
    
    /**
     * Ignores applet, unlike the plug-in, which returns that applet's page window.
     */
    public static JSObject getWindow(Applet applet){
        return window;
    }
    
    public abstract void eval(String script);
    
    public abstract void setMember(String name, Object value);
    
}
