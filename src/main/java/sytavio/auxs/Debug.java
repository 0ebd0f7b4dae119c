/*
 * Static helpers that either throw a RuntimeException or return a neutral value (false, 0, null,
 * an empty string or nothing). Two private flags control this: one for the assertion methods and
 * one for the not-implemented placeholders. Neither flag is assigned anywhere in the class, so
 * every method returns its neutral value.
 */
package sytavio.auxs;

public class Debug {
    
    /**
     * When true, the AssertFalse methods throw instead of returning.
     */
    private static boolean s_DebugAssert = false;
    
    /**
     * When true, the notImplemented methods throw instead of returning.
     */
    private static boolean s_DebugUnimplemented = false;
    
    public static String AssertFalseString(){
        if(s_DebugAssert){
            throw new RuntimeException("ASSERT FAILED");
        }
        return "";
    }
    public static boolean AssertFalseBoolean(){
        if(s_DebugAssert){
            throw new RuntimeException("ASSERT FAILED");
        }
        return false;
    }
    public static Object AssertFalseNull(){
        // This method catches its own exception and prints the stack trace, so it returns null
        // whether or not the flag is set.
        try {
        if(s_DebugAssert){
            throw new RuntimeException("ASSERT FAILED");
        }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static void AssertFalseVoid(){
        if(s_DebugAssert){
            throw new RuntimeException("ASSERT FAILED");
        }
        return;
        
    }
    public static int AssertFalseInt(){
        if(s_DebugAssert){
            throw new RuntimeException("ASSERT FAILED");
        }
        return 0;
        
    }
    
    /*
     * Unimplemented Stuff
     */
    
    public static boolean notImplementedBoolean(){
        if(s_DebugUnimplemented){
            throw new RuntimeException("UNIMPLEMENTED");
        }
        return false;
    }
    public static int notImplementedInt(){
        if(s_DebugUnimplemented){
            throw new RuntimeException("UNIMPLEMENTED");
        }
        return 0;
    }


    public static void notImplementedVoid() {
        if(s_DebugUnimplemented){
            throw new RuntimeException("UNIMPLEMENTED");
        }        
    }


    public static Object notImplementedNull() {
        if(s_DebugUnimplemented){
            throw new RuntimeException("UNIMPLEMENTED");
        }
        return null;
    }   

}
