/* Stand-in of the host billing server: stream helpers. */
package ru.seltevo.common.io;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils
{
	/** The stream URL-decoded on the fly: "%xx" gives the byte xx and "+" a space. */
	public static InputStream urlDecode( final InputStream in )
	{
		return new InputStream()
		{
			@Override
			public int read()
				throws IOException
			{
				int c = in.read();
				if( c == '+' )
				{
					return ' ';
				}
				if( c == '%' )
				{
					return Character.digit( in.read(), 16 ) * 16 + Character.digit( in.read(), 16 );
				}
				return c;
			}

			@Override
			public void close()
				throws IOException
			{
				in.close();
			}
		};
	}
}
