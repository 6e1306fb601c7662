/*
 * Maps a Samsung model name to a series letter and sorts the series into three protocol groups: H
 * and J need pairing, A to F are legacy, and any other known series counts as Tizen. Each String
 * overload parses the name with series and then calls the enum overload. isTizen is defined by
 * exclusion from the other two groups and from UNKNOWN_SERIES.
 */
package com.connectsdk.service.samsung;

public enum SamsungDeviceSeries{
    UNKNOWN_SERIES,
    A_SERIES,
    B_SERIES,
    C_SERIES,
    D_SERIES,
    E_SERIES,
    F_SERIES,
    H_SERIES, /* Pairing required */
    J_SERIES, /* Pairing required */
    K_SERIES, 
    M_SERIES,
    Q_SERIES;
    
    /**
     * Takes the first non-digit char after the first two chars once hyphens are removed. For
     * example "AB-40H5000" becomes "AB40H5000", then "40H5000", then "H" once digits are dropped,
     * giving H_SERIES. A letter not listed below leaves UNKNOWN_SERIES.
     */
    public static SamsungDeviceSeries series(String modelName){
        SamsungDeviceSeries series = UNKNOWN_SERIES;
        // Throws StringIndexOutOfBoundsException unless at least one non-digit char follows the
        // first two, and throws NullPointerException on a null name.
        String deviceYear = modelName.replaceAll("-", "").substring(2).replaceAll("[0-9]", "").substring(0, 1);
        
        if (deviceYear.equalsIgnoreCase("a")) {
            series = A_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("b")) {
            series = B_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("c")) {
            series = C_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("d")) {
            series = D_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("e")) {
            series = E_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("f")) {
            series = F_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("h")) {
            series = H_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("j")) {
            series = J_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("k")) {
            series = K_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("m")) {
            series = M_SERIES;
        }
        else if (deviceYear.equalsIgnoreCase("q")) {
            series = Q_SERIES;
        }
        
        return series;
    }
    
    public static Boolean requiresPairing(String modelName){
        SamsungDeviceSeries series = series(modelName);
        return requiresPairing(series);
    }
    
    public static Boolean requiresPairing(SamsungDeviceSeries series){
        return series == H_SERIES || series == J_SERIES;
    }
    
    public static Boolean isLegacy(String modelName){
        SamsungDeviceSeries series = series(modelName);
        return isLegacy(series);
    }
    
    public static Boolean isLegacy(SamsungDeviceSeries series){
        return series == A_SERIES || series == B_SERIES || series == C_SERIES || series == D_SERIES || series == E_SERIES || series == F_SERIES;
    }
    
    public static Boolean isTizen(String modelName){
        SamsungDeviceSeries series = series(modelName);
        return isTizen(series);
    }
    
    public static Boolean isTizen(SamsungDeviceSeries series){
        // Excluding UNKNOWN_SERIES means only K, M and Q return true.
        return !requiresPairing(series) && !isLegacy(series) && series != UNKNOWN_SERIES;
    }
}
