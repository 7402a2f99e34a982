package Quavora.NCache.BridgeClient;

import Quavora.NCache.Common.Stats.HPTime;

/**
 * Provides time synchronization between two nodes.
 */
public interface ITimeSynchronizer
{

	/**
	 * Intializes the TimeSynchronizer with required channel.
	 * 
	 * @param channel
	 *            Channel through which time is gotten.
	 */
	void Iniatialize(IChannel channel);

	/**
	 * Gets the remote/server time and synchronizes with current time.
	 * 
	 * @return Synchronized time.
	 */
	HPTime GetServerTime(HPTime currentLocalTime);
}
