/*
 * Wraps one HPTime clock. Initialize must run first, since SetServerTime and GetTime dereference
 * the clock it creates; SetServerTime rebases it from another time's server ticks.
 */
package Quavora.NCache.Bridging;

import Quavora.NCache.Common.Stats.HPTime;

public class TimeServer
{
    private HPTime _time;


    public final void Initialize()
    {
        _time = new HPTime();
    }
    //* 	Synchronize server time.
    public final void SetServerTime(HPTime timeToSet)
    {
        _time.setBaseTime(timeToSet.getServerTicks());
    }

    public final HPTime GetTime()
    {
        return _time.getCurrentTime();
    }
}
