/* Stand-in of the host billing server: the value of a contract's e-mail parameter (table contract_parameter_type_3). */
package seltevo.billing.server.contract.bean;

import java.util.Vector;

public class ContractEmailParamValue
{
	private final String email;

	public ContractEmailParamValue( String email )
	{
		this.email = email;
	}

	/** The whole value: one or more addresses separated by commas. */
	public String getEmail()
	{
		return email;
	}

	/** The addresses, one an element. */
	public Vector<String> getEmailVector()
	{
		Vector<String> result = new Vector<String>();
		for( String address : email.split( "," ) )
		{
			if( !address.trim().isEmpty() )
			{
				result.add( address.trim() );
			}
		}
		return result;
	}
}
