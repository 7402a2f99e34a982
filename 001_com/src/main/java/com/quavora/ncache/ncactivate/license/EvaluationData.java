package com.quavora.ncache.ncactivate.license;

import java.util.ArrayList;

/// <summary>
/// It contains the extra information related to evaluations that users need
/// To know and see.
/// </summary>
public class EvaluationData {
    public short Year;
    public short Month;
    public short Days;
    public short ExtensionVal;
    public short Extensions;
    public short Period;
    public short ActivationStatus;
    public short Res3;
    
    /// <summary>
    /// Get the number of processors on the machine.
    /// </summary>
  public static int GetNumProcessors()
  {
    int numprocs = 0;
    numprocs = NCCpuInfo.GetNumProcessors();
    return numprocs;
  }

    
    /// <summary>
    /// Get the mac address of the network interfaces installed on the machine. 
    /// All intefaces are taken into account, the one currently in use as well
    /// as all the others.
    /// </summary>
    public static ArrayList GetAdaptersAddressList() throws java.io.IOException
    {
        ArrayList macAddress = NetworkInfo.getMacAddress();
        return macAddress;
    }

    /// <summary>
    /// Read NCache installation data from the stub file. 
    /// The installation data is composed of the date at which NCache was
    /// installed and the status of activation.
    /// </summary>
    public static int ReadEvaluationData(int index, EvaluationData evalData)
    {
        SystemTime systemTime = new SystemTime();
        int status = NCMisc.ReadEvaluationData(index, systemTime);
        convertToEvalData(systemTime, evalData);      
        return status;
    }
    
    
    public static int ReadEvaluationData(byte[] data, int index, EvaluationData evalData)
    {
        SystemTime systemTime = new SystemTime();
        int status = NCMisc.ReadEvaluationData(data, index, systemTime);
        convertToEvalData(systemTime, evalData);      
        return status;
    }
    
    private static void convertToEvalData(SystemTime sTime, EvaluationData evalData){
        evalData.Year = sTime.wYear;
        evalData.Month = sTime.wMonth;
        evalData.Days = sTime.wDayOfWeek;
        evalData.ExtensionVal = sTime.wDay;
        evalData.Extensions = sTime.wHour;
        evalData.Period = sTime.wMinute;
        evalData.ActivationStatus = sTime.wSecond;
        evalData.Res3 = sTime.wMilliseconds;
    }

}
