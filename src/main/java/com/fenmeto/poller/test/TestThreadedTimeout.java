/*
 * Replays the loop and timeout check of ThreadedPoller.waitForProcessCompletion without threads or
 * waiting, printing the state on each pass. The job count drops by one per pass, and only the
 * elapsed milliseconds are added to the total.
 */
package com.fenmeto.poller.test;

public class TestThreadedTimeout {

    public static void main(String[] args) {
        boolean isRunning = true;
        int jobs = 1000;
        long timeout = 5000000;
        long incrementalTime = timeout;
        long totalTime = 0;
        long time = 0;
        int loops = 10;
        
        // 5000000 / 10 gives slices of 500000 ms, which are printed but never waited on.
        incrementalTime= timeout / loops;
        
        while(jobs > 0 && (timeout == 0 || totalTime < timeout) && isRunning) {
            System.out.println("waitForProcessCompletion: \n" +
                    "jobs: "+ jobs+"\n" +
                    "timeout: "+ timeout +"\n" +
                    "totalTime: "+ totalTime+"\n" +
                    "isRunning: "+ isRunning +"\n" +
                    "incrementalTime: "+ incrementalTime
            );
            try {
                time = System.currentTimeMillis();
                jobs--;
                if(jobs > 0) {
                    System.out.println("Waiting: "+incrementalTime);
                }
                totalTime += (System.currentTimeMillis() - time);
            } catch(Exception ie) {
                System.out.println("Excention...??");
            }
            System.out.println("Finished waiting: \n" +
                    "totalTime: "+totalTime+"\n" +
                    "time: "+ time);
        }
        
        // Each pass adds only the few milliseconds it took, so the loop normally ends with jobs at
        // 0 after 1000 passes, and this message is not printed.
        if(timeout > 0 && totalTime >= timeout) {
            if(jobs > 0) {
                System.out.println("Timeout ["+timeout+"] waiting for poller jobs to complete in [" +
                        "here"+"]."+
                        "  ["+jobs+"] jobs remain");
            }
        }
    }
}
