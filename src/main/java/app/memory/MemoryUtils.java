/*
 * Estimates whether the app process has memory headroom by comparing its total PSS, read through
 * ActivityManager, with the runtime's maximum heap in kilobytes. Each check requests a garbage
 * collection first and logs the sampled values.
 */
package app.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug.MemoryInfo;
import android.os.Process;
import android.util.Log;

public class MemoryUtils {
  
  // Returns true while the process PSS stays below 80% of the max heap.
  public static boolean hasEnoughMemory(Context context) {
     System.gc();
     ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
     // The pid array holds only this process, so entry 0 describes it; getTotalPss reports
     // kilobytes, the same unit as getMaxHeapKb.
     MemoryInfo mi = mActivityManager.getProcessMemoryInfo(new int[] {Process.myPid()})[0];
     float remainingSys = mi.getTotalPss();
     float maxheap = getMaxHeapKb();
     Log.d("CacheManager", "PSS: " + remainingSys + ", max heap:" + maxheap);
     // Example: a 262144 KB max heap gives a limit of 209715.2 KB, so a PSS of 220000 KB returns
     // false.
     if(remainingSys >= 0.8f * getMaxHeapKb()) { 
         Log.d("CacheManager", "not enough memory");
         return false;
     }else {
         Log.d("CacheManager", "enough memory");
         return true;
     }
  }

  public static final float getMaxHeapKb() {
      System.gc();
      return (float)Runtime.getRuntime().maxMemory() / 1024f;
   }
  
  // True if sizeKb fits into 80% of the heap not yet used by the process.
  public static boolean canAllocate(Context context, float sizeKb) {
     System.gc();
     ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
     MemoryInfo mi = mActivityManager.getProcessMemoryInfo(new int[] {Process.myPid()})[0];
     float heapUsedKb = mi.getTotalPss();
     float maxheap = getMaxHeapKb();    
     Log.d("MemoryGovernor", "Used memory: " + heapUsedKb + "KB; Max heap:" + maxheap +"KB");
     // Example: a 262144 KB heap with 200000 KB used leaves 62144 KB, 80% of which is 49715.2 KB,
     // so a 50000 KB request returns false.
     if((maxheap - heapUsedKb) * 0.8f <= sizeKb) 
       return false;
     else
       return true;
  }

}
