/*
 * Two-state command result that converts to and from its ordinal.
 */
package Quavora.NCache.SocketServer.Command;

public enum OperationResult
{
	Success,
	Failure;

	public int getValue()
	{
		return this.ordinal();
	}

	public static OperationResult forValue(int value)
	{
		return values()[value];
	}

}
