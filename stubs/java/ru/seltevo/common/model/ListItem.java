/* Stand-in of the host billing server: an item of a selection list. */
package ru.seltevo.common.model;

public interface ListItem
{
	int getId();

	String getTitle();
}
