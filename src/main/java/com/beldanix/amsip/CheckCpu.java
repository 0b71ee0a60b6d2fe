package com.beldanix.amsip;

/**
 * Its static initializer loads checkcpu before any native call.
 */
public class CheckCpu {
    /* Native methods reporting the CPU family and its feature flags.
     */
    public native int  getcpufamily();
    public native int  getcpufeatures();


    /* Loads the 'checkcpu' library on class initialization.
     */
    static {
        System.loadLibrary("checkcpu");
    }

}
