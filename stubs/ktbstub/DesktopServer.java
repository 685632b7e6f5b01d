package ktbstub;

import java.io.File;

/* SKELETON: issue 3 fills this in. */
public class DesktopServer {
    public DesktopServer(File media, File pan) {}
    /** port/cloudPort 0 = a free port; announce null = no UDP announce. */
    public DesktopServer start(int port, int cloudPort, String announce) throws Exception { return this; }
    public String base() { return ""; }
    public void stop() {}
    public static void main(String[] a) throws Exception {}
}
