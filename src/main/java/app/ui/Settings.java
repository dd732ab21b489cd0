/*
 * Holds process-wide settings as static fields with no instance state; most are volatile, so a
 * write from one thread is seen by reads in others.
 */
package app.ui;

public final class Settings {
   //============================================================
    // SETTINGS
    //============================================================
    
    private static volatile boolean initialized = false;
    
    public static volatile boolean enabled = true;
    
    public static volatile boolean verbose = false;
    
    public static volatile int solverMode = 0;
    
    public static volatile HandGrouping grouping;
    
    private static volatile int stage = 0;
    
    static volatile int rakeCap = 1000;
    
    static volatile double rakeRate = 0.0;
    
    static volatile int depth = 0;
    
    static volatile double tolerance = 1e-4;
    
    static volatile double epsilon = 1e-7;
    
    static volatile double learningRate = 0.01;
    
    static volatile boolean useCache = true;
    
    /**
     * logPath, name and flag are not volatile, so they lack the cross-thread visibility the other
     * fields have.
     */
    public static String logPath;
    
    public static String name = FrequencyCounter.unshift1(new char[] {});
    
    public static boolean flag =false;
    
    private static volatile boolean locked = false;
}
