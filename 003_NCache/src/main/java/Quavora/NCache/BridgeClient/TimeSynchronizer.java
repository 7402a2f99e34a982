/*
 * Estimates the offset between local and remote time: it times a round trip through the channel
 * set by Iniatialize, takes half of it as one-way latency, and stores server time minus local time
 * plus that latency as the base time of the given HPTime. GetServerTime takes the single-request
 * path; the repeated path sorts several latencies and averages those near the median. Iniatialize
 * must run first, as the channel starts null.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Common.Stats.HPTime;

import java.util.Arrays;

/**
 * Provides time synchronization between two nodes.
 */

public final class TimeSynchronizer implements ITimeSynchronizer
{

	private IChannel _channel;
	/**
	 * Round trips made by the repeated path and the length of its latency array.
	 */
	private int _numOfServerTimeRequest = 5;

	private HPTime GetTime(HPTime currentLocalTime, boolean applyRepeatedAlgo)
	{
		double serverLatencies[] = new double[_numOfServerTimeRequest];
		double localTicksBeforeSent;
		double serverTicks = 0.0;
		double localTicksAfterReceive;
		double latency;
		int median = 0;
		// Zero-based index of the middle element of the sorted latencies; with 5 requests,
		// ceil(2.5) - 1 = 2.
		median = (int) Math.ceil(_numOfServerTimeRequest / 2.0);
		median--;

		if (applyRepeatedAlgo)
		{
			for (int i = 0; i < _numOfServerTimeRequest; i++)
			{
				localTicksBeforeSent = currentLocalTime.getCurrentTime()
                                                .getBaseTime();
				// Only the server time from the last round trip reaches CalculateDelta; earlier
				// ones only contribute latencies.
				serverTicks = _channel.SendMessage();
				localTicksAfterReceive = currentLocalTime.getCurrentTime()
                                                .getBaseTime();
				serverLatencies[i] = CalculateLatency(localTicksBeforeSent, localTicksAfterReceive);
			}
			// sort array.
			Arrays.sort(serverLatencies);
			// Calculating Latency Average.
			latency = CalculateLatencyAverage(serverLatencies, median);
			// get local time.
			localTicksAfterReceive = currentLocalTime.getCurrentTime()
                                        .getBaseTime();
			// A fresh local reading, taken after sorting and averaging, is paired with the last
			// server time.
			currentLocalTime.setBaseTime(CalculateDelta(localTicksAfterReceive, serverTicks, latency));
		}
		else
		{
			localTicksBeforeSent = currentLocalTime.getCurrentTime().getBaseTime();
			serverTicks = _channel.SendMessage();
			localTicksAfterReceive = currentLocalTime.getCurrentTime().getBaseTime();
			latency = CalculateLatency(localTicksBeforeSent, localTicksAfterReceive);
			currentLocalTime.setBaseTime(CalculateDelta(localTicksAfterReceive, serverTicks, latency));
		}

		return currentLocalTime;
	}

	private double CalculateLatency(double localTicksBeforeSent, double localTicksAfterReceive)
	{
		double latency = 0;
		// Half the round trip; sent at 100 and received at 140 gives 20.
		latency = (localTicksAfterReceive - localTicksBeforeSent) / 2;
		return latency;
	}

	private double CalculateDelta(double localTicksAfterReceive, double serverTicks, double latency)
	{
		double delta = 0;
		// With server 1000, local 140 and latency 20, the delta is 880.
		delta = (serverTicks - localTicksAfterReceive) + latency;
		return delta;
	}

	private double CalculateLatencyAverage(double serverLatencies[], int median)
	{
		double standardDeviation = 0;
		double sumOfLatencies = 0;
		double mean = 0;
		double tempSum = 0;
		int count = 0;
		/// get Median.
		double medianValue = serverLatencies[median];

		// Mean.
		for (int i = 0; i < serverLatencies.length; i++)
		{
			sumOfLatencies += serverLatencies[i];
		}
		mean = sumOfLatencies / serverLatencies.length;
		sumOfLatencies = 0;

		// Standard Deviation.
		for (int i = 0; i < serverLatencies.length; i++)
		{
			tempSum += Math.pow(mean - serverLatencies[i], 2.0);
		}
		// Sample standard deviation, divided by n - 1.
		standardDeviation = Math.sqrt(tempSum / (serverLatencies.length - 1));

		// Calculate latencies within (medianValue - serverLatencies[i] < SD)
		for (int i = 0; i < serverLatencies.length; i++)
		{
			// Latencies above the median always pass, since the difference is negative; lower ones
			// pass only within one standard deviation of the median.
			if (medianValue - serverLatencies[i] < standardDeviation)
			{
				sumOfLatencies += serverLatencies[i];
				count++;
			}
		}
		return sumOfLatencies / count;
	}

	/**
	 * Intializes the TimeSynchronizer with required channel.
	 * 
	 * @param channel
	 *            Channel through which time is gotten.
	 */
	@Override
        public void Iniatialize(IChannel channel)
	{
		_channel = channel;
	}

	/**
	 * Gets the remote/server time and synchronizes with current time.
	 * 
	 * @return Synchronized time.
	 */
	@Override
        public HPTime GetServerTime(HPTime currentLocalTime)
	{
		return GetTime(currentLocalTime, false);
	}
}
