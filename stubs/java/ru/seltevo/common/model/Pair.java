/* Stand-in of the host billing server: two values, equal when both values are equal. */
package ru.seltevo.common.model;

import java.util.Objects;

public class Pair<A, B>
{
	private final A first;
	private B second;

	public Pair( A first, B second )
	{
		this.first = first;
		this.second = second;
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}

	public void setSecond( B second )
	{
		this.second = second;
	}

	@Override
	public boolean equals( Object o )
	{
		return o instanceof Pair && Objects.equals( first, ((Pair<?, ?>)o).first ) && Objects.equals( second, ((Pair<?, ?>)o).second );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( first, second );
	}
}
