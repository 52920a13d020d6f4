/*
 * Collects per-call timings in public static counters and writes them as tab-separated lines to
 * pw, which must be assigned before init or either save method runs.
 */
package lv.tele2.manazz.util;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    public static File logFile;
    public static PrintWriter pw; 

    public static long getOfferedPricePlanList;
    public static long getPricePlanList;
    public static long getSummaryInfo;
    public static long isBalanceProlongable;
    public static long returnBalanceThresholds;
    public static long getBalanceBucketsInfo;
    
    public static long loadSummaryInfo;
    public static long loadTariffInfo;
    

    /**
     * Writes two header lines naming the column order that saveSummary and saveTariffs follow.
     */
    public static void init() {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        pw.println(timeStamp + " | summary loadSummaryInfo:  getSummaryInfo isBalanceProlongable returnBalanceThresholds");
        pw.println(timeStamp + " | tariffs loadTariffInfo: getPricePlanList getOfferedPricePlanList");
    }
    
    public static void saveSummary() {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
       
        // Leaves the load time minus the three call times, e.g. 900 - 300 - 100 - 200 = 300; the
        // field is overwritten, so it must be reset before the next save.
        loadSummaryInfo = loadSummaryInfo - getSummaryInfo - isBalanceProlongable -  returnBalanceThresholds;
       
        pw.println(timeStamp + " | summary " + loadSummaryInfo + "\t" + getSummaryInfo + "\t" + isBalanceProlongable + "\t" +  returnBalanceThresholds);
        pw.flush();
    }
    
    public static void saveTariffs() {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
       
        // Same subtraction as saveSummary for the two tariff calls, and the field must be reset
        // likewise.
        loadTariffInfo = loadTariffInfo - getPricePlanList - getOfferedPricePlanList;
        
        pw.println(timeStamp + " | tariffs " + loadTariffInfo + "\t" + getPricePlanList + "\t" + getOfferedPricePlanList);
    }
    

}
