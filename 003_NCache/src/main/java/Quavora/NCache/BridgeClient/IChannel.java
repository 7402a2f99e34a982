package Quavora.NCache.BridgeClient;

/**
 * Sends messages to the other end of channel.
 */
public interface IChannel
{

	/**
	 * Sends message to the other end of channel.
	 * 
	 * @return Message returned by the reciever.
	 */
	double SendMessage();
}
