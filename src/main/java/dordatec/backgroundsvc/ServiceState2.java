package dordatec.backgroundsvc;

/**
 * State kept for the background service
 */
public class ServiceState2 {
    // Set once a profile was saved on the server
    public static volatile boolean panicMode;
}
