/* Stand-in of the host billing server: an event that goes through the server's event queue. */
package ru.seltevo.bgbilling.kernel.event;

public class QueueEvent extends Event
{
	protected QueueEvent()
	{
	}

	public QueueEvent( int mid, int cid, int userId )
	{
		super( mid, cid, userId );
	}
}
